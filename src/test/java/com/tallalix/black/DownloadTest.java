/*
 * Robolectric tests that drive ViewPageActivity and NotificationActivity with attach.properties
 * and pieces supplied through TestSupport.overlayAssets. They check the services and activities
 * started through the application shadow. Downloads and merges run on background threads, so
 * installedApk waits for the installer intent. One test uses a TestSupport.LocalServer to serve
 * the download bytes. The tests cover a URL download with the running-service guard, the store
 * attach types with the built-in URL, and a merge that is not repeated.
 */
package com.tallalix.black;

import static com.tallalix.black.TestSupport.overlayAssets;
import static com.tallalix.black.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download of GO Launcher EX and the attach info that steers it; the attached APK's merge. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an asset map holding only attach.properties with the given text; the map is mutable,
	 * so a test can add pieces to it.
	 */
	private static Map<String, byte[]> attach(String properties) throws Exception {
		Map<String, byte[]> assets = new HashMap<String, byte[]>();
		assets.put("attach.properties", properties.getBytes("UTF-8"));
		return assets;
	}

	/** The installer's intent, once started, and the APK file that it opens. */
	private File installedApk() throws Exception {
		// Polls because the installer intent is started from a background thread; peek leaves the
		// intent queued for getNextStartedActivity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The data URI's path is the file on disk; its parent must be the external storage root,
		// where both download and merge write.
		File apk = new File(install.getData().getPath());
		assertEquals(Environment.getExternalStorageDirectory(), apk.getParentFile());
		return apk;
	}

	@Test
	public void previewTapDownloadsAttachUrlIntoExternalStorageAndOpensInstaller() throws Exception {
		// Serves these bytes so the downloaded file can be compared byte for byte.
		TestSupport.LocalServer files = new TestSupport.LocalServer(0, "APK BYTES".getBytes("UTF-8"));
		try {
			overlayAssets(attach("type=1\nurl=" + files.url("/go.apk")));
			Activity pages = Robolectric.buildActivity(ViewPageActivity.class).setup().get();
			// With type=1, the preview tap must queue GoDownloadService with the attach url rather
			// than a built-in one.
			pages.findViewById(R.id.preview).performClick();
			Intent download = shadowOf(app).getNextStartedService();
			assertEquals(files.url("/go.apk"), download.getStringExtra(GoDownloadService.EXTRA_URL));
			// The queued service does not run by itself here, so the test builds it from that
			// intent and calls onStartCommand with flags 0 and start id 1.
			GoDownloadService service = Robolectric.buildService(GoDownloadService.class, download).create()
					.startCommand(0, 1).get();
			File apk = installedApk();
			// go.apk comes from the URL's last path segment, as GoDownloadService.download names
			// the file.
			assertEquals("go.apk", apk.getName());
			assertArrayEquals("APK BYTES".getBytes("UTF-8"), Files.readAllBytes(apk.toPath()));
			// The thread calls stopSelf after opening the installer, so that is awaited
			// separately.
			waitFor(() -> shadowOf(service).isStoppedBySelf());

			// Reports GoDownloadService as running; the download button must then start no second
			// service.
			ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
			running.service = new ComponentName(app, GoDownloadService.class);
			shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
			pages.findViewById(R.id.download_button).performClick();
			// The earlier service intent was already taken from the queue, so null here means no
			// new start.
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			files.stop();
		}
	}

	@Test
	public void storeAttachTypesOpenTheirStoresAndNoneTheBuiltInUrl() throws Exception {
		// No attach overlay exists yet in this test, so the download button queues the URL
		// asserted below.
		Robolectric.buildActivity(ViewPageActivity.class).setup().get().findViewById(R.id.download_button).performClick();
		assertEquals("http://cache.3g.cn/gosoft/go_launcher/qudao/go_launcher_ex_373.apk",
				shadowOf(app).getNextStartedService().getStringExtra(GoDownloadService.EXTRA_URL));
		// Pairs of attach type code and the store package that the preview tap must target; these
		// types open an activity and queue no download.
		String[][] stores = { { "3", "com.kt.olleh.storefront" }, { "5", "com.skt.skaf.A000Z00040" },
				{ "6", "android.lgt.appstore" } };
		for (String[] store : stores) {
			// Each pass overlays a new attach.properties before building a fresh activity, so each
			// type is read anew.
			overlayAssets(attach("type=" + store[0]));
			Robolectric.buildActivity(ViewPageActivity.class).setup().get().findViewById(R.id.preview).performClick();
			assertEquals(store[1], shadowOf(app).getNextStartedActivity().getPackage());
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void attachedApkIsMergedInstalledThenRoutedAndNotMergedAgain() throws Exception {
		// Two pieces, attach/0 and attach/1; the merge concatenates them in index order, so the
		// file must read FIRST-SECOND.
		Map<String, byte[]> assets = attach("type=2");
		assets.put("attach/0", "FIRST-".getBytes("UTF-8"));
		assets.put("attach/1", "SECOND".getBytes("UTF-8"));
		overlayAssets(assets);
		Activity entry = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		// The entry finishes only later on this path, hence the wait.
		waitFor(entry::isFinishing);
		// the latest first: the pages, then the installer
		assertEquals(ViewPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		File apk = installedApk();
		assertArrayEquals("FIRST-SECOND".getBytes("UTF-8"), Files.readAllBytes(apk.toPath()));

		// Deleting the APK gives the last check meaning: a second merge would write the file
		// again.
		apk.delete();
		// The merge stored the merged flag, so getAttachInfo now reports state 0; this launch
		// finishes at once, routes to the pages and merges nothing.
		assertTrue(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
		assertEquals(ViewPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!apk.exists());
	}
}
