/*
 * Exercises ViewPageActivity, the theme preview pager, with Robolectric. The tests cover its pages
 * and index points built from themecfg.xml, the fallback preview when no usable preview is
 * configured, and the automatic paging that stops once the user drags. The last test follows the
 * check alarm that leaving the pages sets after a download click. It fires the alarm to see the
 * notification, taps the notification to start GoDownloadService, and checks that the alarm posts
 * nothing once a GO launcher is installed.
 */
package com.tallalix.black;

import static com.tallalix.black.TestSupport.installLauncher;
import static com.tallalix.black.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/** The theme preview pages, and the check alarm set on leaving them. */
@RunWith(RobolectricTestRunner.class)
public class ViewPageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The previews of the pages that the pager holds now. */
	private static Set<Integer> shownPreviews(ViewPager pager) {
		// The pager holds only the pages it has attached, so this set covers the nearby pages, not
		// every item.
		Set<Integer> previews = new HashSet<Integer>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// getCreatedFromResId gives the drawable resource that each preview background was
			// loaded from.
			previews.add(shadowOf(pager.getChildAt(i).findViewById(R.id.preview).getBackground()).getCreatedFromResId());
		}
		return previews;
	}

	/**
	 * The disabled point marks the current preview. Item 16 disables point 0 and item 17 disables
	 * point 1, which fits the item index modulo the 2 previews.
	 */
	@Test
	public void previewsOfThemecfgCycleWithTheirPointUntilDragged() throws Exception {
		ViewPageActivity activity = Robolectric.buildActivity(ViewPageActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		ViewGroup points = (ViewGroup) activity.findViewById(R.id.point_layout);
		assertEquals(2, points.getChildCount());
		// waitFor idles the main looper between polls, which lets the activity's timed page change
		// run.
		waitFor(() -> pager.getCurrentItem() == 16);
		assertFalse(points.getChildAt(0).isEnabled());
		waitFor(() -> pager.getCurrentItem() == 17);
		assertTrue(points.getChildAt(0).isEnabled());
		assertFalse(points.getChildAt(1).isEnabled());

		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.preview, R.drawable.wallpaper_picker_preview)),
				shownPreviews(pager));

		// A 50 px drag interrupts the automatic paging. After 1.7 s the pager is still on item 17,
		// so no further advance happened.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(17, pager.getCurrentItem());
	}

	@Test
	public void withoutUsablePreviewsTheFallbackShows() throws Exception {
		// Overlays a themecfg.xml whose previews the test expects to be unusable. It then expects
		// a single point and the themepreview drawable.
		TestSupport.overlayAssets(Collections.singletonMap("themecfg.xml",
				"<theme><preview a=\"theme_preview\" b=\"tpreview\"/></theme>".getBytes("UTF-8")));
		ViewPageActivity activity = Robolectric.buildActivity(ViewPageActivity.class).setup().get();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.point_layout)).getChildCount());
		assertEquals(Collections.singleton(R.drawable.themepreview),
				shownPreviews((ViewPager) activity.findViewById(R.id.viewpager)));
	}

	@Test
	public void leavingAfterDownloadClickSetsCheckAlarmWhoseNotificationDownloads() throws Exception {
		// Built for Android 7 and on, as a newer build would be.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Reads the first-show flag that the first visit to the pages clears.
		PurchaseStateManager firstShow = new PurchaseStateManager(app, app.getPackageName());
		// Leaving the pages without a download click consumes the first show but schedules no
		// alarm.
		Robolectric.buildActivity(ViewPageActivity.class).setup().destroy();
		assertFalse(firstShow.isFirstShowViewPage());
		assertNull(alarms.peekNextScheduledAlarm());

		ActivityController<ViewPageActivity> pages = Robolectric.buildActivity(ViewPageActivity.class).setup();
		// Clicking a preview starts GoDownloadService and arms the alarm for when the pages are
		// left.
		pages.get().findViewById(R.id.preview).performClick();
		assertEquals(GoDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		long left = System.currentTimeMillis();
		pages.destroy();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm falls 30 minutes after leaving, with a 1000 ms tolerance for the time spent in
		// destroy.
		assertEquals(left + 30 * 60 * 1000, alarm.getTriggerAtMs(), 1000);

		// Firing the alarm by hand posts one notification. Its tap intent carries gotodownload =
		// DOWNLOAD_NOTIFICATION, and the activity that intent opens finishes at once after
		// starting the download service.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, notifications.size());
		Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		assertEquals(ViewPageActivity.DOWNLOAD_NOTIFICATION, tap.getIntExtra("gotodownload", -1));
		assertTrue(Robolectric.buildActivity(ViewPageActivity.class, tap).setup().get().isFinishing());
		assertEquals(GoDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		app.getSystemService(NotificationManager.class).cancelAll();
		// Once a GO launcher is installed, the same alarm finds nothing to download and posts no
		// notification.
		installLauncher("com.gau.go.launcherex", "GO Launcher EX", true, 200, null);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}
}
