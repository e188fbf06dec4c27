/*
 * Robolectric tests of launch routing through NotificationActivity and Classic. With no listed
 * launcher installed, the entry opens ViewPageActivity. With one launcher, an OK dialog starts it
 * and broadcasts ACTION_APPLY_THEME to it; with several, a list of their labels appears; with the
 * upgrade extra, an update dialog. TestSupport.installLauncher registers launcher packages, and a
 * LocalServer collects the posted statistics records, whose fields several tests check along with
 * the activation flag kept in ThemeUtils.
 */
package com.tallalix.black;

import static com.tallalix.black.TestSupport.installLauncher;
import static com.tallalix.black.TestSupport.press;
import static com.tallalix.black.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The entry screens, NotificationActivity and Classic, as the launcher icon starts them. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	private static final String GO = "com.gau.go.launcherex";

	private final Application app = RuntimeEnvironment.getApplication();
	private TestSupport.LocalServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Filters all broadcasts the application shadow recorded, in send order, down to one action.
	 */
	static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	/**
	 * Takes the next started activity off the queue, so repeated calls walk through the starts in
	 * order.
	 */
	private String nextStartedClass() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void iconWithoutLauncherSendsActivationAndShortcutOnceThenOpensPages() throws Exception {
		// The server is up from the start, so the first activation post can succeed.
		server = new TestSupport.LocalServer();
		// With no listed launcher installed, the entry finishes at once and routes to the pages.
		assertTrue(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
		assertEquals(ViewPageActivity.class.getName(), nextStartedClass());
		// sendData clears this flag only after an HTTP 200, so polling it waits for the background
		// post.
		waitFor(() -> !ThemeUtils.getIsStatisticsActivateUnsend(app));
		// A second launch must post nothing and send no second shortcut, as the counts below
		// check.
		Robolectric.buildActivity(NotificationActivity.class).setup();
		assertEquals(ViewPageActivity.class.getName(), nextStartedClass());

		assertEquals(1, server.records.size());
		String record = server.records.get(0);
		// install=0 with no launcher and activate=1 for the icon launch; driveinstall and channel
		// are -1 here, unlike the GOUID7 channel when a launcher is installed.
		assertTrue(record, record.contains("install=0&activate=1&driveinstall=-1&channel=-1"));
		assertTrue(record, record.contains("pkgname=com.tallalix.black"));
		// The shortcut broadcast goes out once, named Black and targeting NotificationActivity.
		List<Intent> shortcuts = broadcasts("com.android.launcher.action.INSTALL_SHORTCUT");
		assertEquals(1, shortcuts.size());
		assertEquals("Black", shortcuts.get(0).getStringExtra("android.intent.extra.shortcut.NAME"));
		Intent target = shortcuts.get(0).getParcelableExtra("android.intent.extra.shortcut.INTENT");
		assertEquals(NotificationActivity.class.getName(), target.getComponent().getClassName());
	}

	@Test
	public void activationStaysUnsentWhileServerIsDownAndGoesWithNextOpen() throws Exception {
		// No server exists yet, so the post fails and the flag must stay true; the sleep gives the
		// background attempt time to end.
		Robolectric.buildActivity(NotificationActivity.class).setup();
		Thread.sleep(500);
		assertTrue(ThemeUtils.getIsStatisticsActivateUnsend(app));
		server = new TestSupport.LocalServer();
		// With a 500 reply the record still arrives, but sendData clears the flag only on 200, so
		// it stays unsent.
		server.status = 500;
		Robolectric.buildActivity(NotificationActivity.class).setup();
		waitFor(() -> server.records.size() == 1);
		// An extra pause so that a late preference write would still be caught by the next
		// assertion.
		Thread.sleep(300);
		assertTrue(ThemeUtils.getIsStatisticsActivateUnsend(app));
		server.status = 200;
		// This launch retries with status 200; there are two records in total because the first
		// attempt reached no server.
		Robolectric.buildActivity(NotificationActivity.class).setup();
		waitFor(() -> !ThemeUtils.getIsStatisticsActivateUnsend(app));
		assertEquals(2, server.records.size());
	}

	@Test
	public void oneLauncherOkStartsItAppliesThemeAndSendsItsUid() throws Exception {
		server = new TestSupport.LocalServer();
		// The record at the end carries GOUID7 as its channel, without the trailing newline given
		// here.
		installLauncher(GO, "GO Launcher EX", true, 200, "GOUID7\n");
		Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Press OK button to launch GO Launcher EX", shadowOf(dialog).getMessage());
		// press clicks a button of the latest dialog; OK must start the launcher, broadcast the
		// apply request and post a record.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);

		assertEquals(new ComponentName(GO, GO + ".Home"), shadowOf(app).getNextStartedActivity().getComponent());
		List<Intent> apply = broadcasts(ThemeUtils.ACTION_APPLY_THEME);
		// Exactly one apply request, limited to the launcher's package and carrying this theme's
		// package name.
		assertEquals(1, apply.size());
		assertEquals(GO, apply.get(0).getPackage());
		assertEquals(app.getPackageName(), apply.get(0).getStringExtra("pkgname"));
		waitFor(() -> server.records.size() == 1);
		// install=1 because a listed launcher is present, with the channel taken from its uid.
		assertTrue(server.records.get(0), server.records.get(0).contains("install=1&activate=1&driveinstall=-1&channel=GOUID7"));
	}

	@Test
	public void cancelOrBackCloses() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		Activity cancelled = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		// Cancel finishes the activity; pressing back on the dialog must do the same.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
		Activity backed = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(backed.isFinishing());
		// Neither path may start any activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void launcherThatCannotStartGivesToast() throws Exception {
		// A launcher that cannot be started: the OK press must end in the failure toast and send
		// no apply broadcast.
		installLauncher(GO + ".os", "GO Launcher EX OS", false, 200, null);
		Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);
		assertEquals("Start GO Launcher EX failed, please reinstall GO Launcher EX", ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts(ThemeUtils.ACTION_APPLY_THEME).isEmpty());
	}

	@Test
	public void severalLaunchersListTheirLabelsAndStartThePickedOne() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		installLauncher("com.launcher", "GO ARI", true, 200, null);
		Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// GO ARI is listed first although it was installed second, because com.launcher comes
		// before com.gau.go.launcherex in GoLauncherUtils' package order.
		assertArrayEquals(new CharSequence[] { "GO ARI", "GO Launcher EX" }, list.getItems());
		// Index 1 is the GO entry, so that package must be started and sent the apply request.
		list.clickOnItem(1);
		waitFor(activity::isFinishing);
		assertEquals(GO, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(GO, broadcasts(ThemeUtils.ACTION_APPLY_THEME).get(0).getPackage());
	}

	/**
	 * Opens the entry with the upgrade extra, checks the update message, presses OK, and returns
	 * the single activity that OK started.
	 */
	private Intent okOnUpgrade() {
		Intent upgrade = new Intent(app, NotificationActivity.class).putExtra("upgrade", true);
		Activity activity = Robolectric.buildActivity(NotificationActivity.class, upgrade).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GO LauncherEX is not the newest. Please update it.", shadowOf(dialog).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void upgradeOkOpensWebPageElseStoreAppElsePagesForCnUser() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 100, null);
		// With no store app installed, OK opens the web page sGOLAUNCHER_MARKET_HTTP_URL.
		assertEquals(NotificationActivity.sGOLAUNCHER_MARKET_HTTP_URL, okOnUpgrade().getDataString());

		// Once the store package is installed, OK targets it with a market details URI for GO
		// instead.
		installLauncher("com.android.vending", "Store", false, 1, null);
		Intent store = okOnUpgrade();
		assertEquals("market://details?id=" + GO, store.getDataString());
		assertEquals("com.android.vending", store.getPackage());

		// With this SIM operator set, OK goes to ViewPageActivity rather than a store or web page.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46001");
		assertEquals(ViewPageActivity.class.getName(), okOnUpgrade().getComponent().getClassName());
	}

	@Test
	public void classicRoutesLikeTheIconWithoutShortcut() throws Exception {
		server = new TestSupport.LocalServer();
		// Classic routes the same way as the icon, but the check below shows it sends no shortcut
		// broadcast; it still posts the activation record.
		assertTrue(Robolectric.buildActivity(Classic.class).setup().get().isFinishing());
		assertEquals(ViewPageActivity.class.getName(), nextStartedClass());
		assertTrue(broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").isEmpty());
		waitFor(() -> server.records.size() == 1);

		// Resets the activation flag so that the second Classic launch posts a second record.
		ThemeUtils.getPreferences(app).edit().putBoolean("is_statistics_activate_unsend", true).commit();
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		Activity activity = Robolectric.buildActivity(Classic.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Press OK button to launch GO Launcher EX", shadowOf(dialog).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(activity::isFinishing);
		assertEquals(GO, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertEquals(GO, broadcasts(ThemeUtils.ACTION_APPLY_THEME).get(0).getPackage());
		waitFor(() -> server.records.size() == 2);
		// The second post has install=1 now that a launcher is present; channel stays -1 here,
		// unlike the GOUID7 case.
		assertTrue(server.records.get(1), server.records.get(1).contains("install=1&activate=1&driveinstall=-1&channel=-1"));
	}
}
