/*
 * Drives the theme's broadcast receivers through Robolectric and checks their visible effects.
 * Those effects are the enabled setting of NotificationActivity, the "apply_theme" preference, the
 * activities and services started, and the statistics records posted to a local server. The
 * helpers send a broadcast and then idle the main looper, so any work the receivers post has run
 * before the assertions. Launchers are installed with TestSupport.installLauncher before each
 * broadcast, so the receivers see the package manager in the state being tested.
 */
package com.tallalix.black;

import static com.tallalix.black.TestSupport.installLauncher;
import static com.tallalix.black.TestSupport.press;
import static com.tallalix.black.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's hide_theme_icon broadcast and the system's package broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	private static final String GO = "com.gau.go.launcherex";

	/**
	 * One application instance is shared by the helpers and the tests, so preferences and
	 * component settings persist across the steps of a test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs whatever the receiver posted to the main thread; without it, the assertions
		// would read the old state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric registers manifest receivers by action alone, so a broadcast with data goes to
	 * the receiver that the package manager resolves from the manifest.
	 */
	private void sendPackage(String action, String pkg) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match the package broadcast; a second match or a
		// missing filter fails here instead of silently picking a receiver.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void hideThemeIcon(String themePkg) {
		send(new Intent("com.gau.go.launcherex.action.hide_theme_icon").putExtra("pkgname", themePkg));
	}

	/**
	 * The tests treat the enabled setting of NotificationActivity as the theme's icon. DEFAULT
	 * means it was never touched, DISABLED means hidden, and ENABLED means it was explicitly
	 * turned back on.
	 */
	private int iconState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NotificationActivity.class));
	}

	private boolean applyFlag() {
		return ThemeUtils.getPreferences(app).getBoolean("apply_theme", false);
	}

	/**
	 * With versionCode 200 the theme's own icon gets hidden. After the launcher is reinstalled at
	 * versionCode 100, the same broadcast instead re-enables the icon and starts
	 * NotificationActivity with upgrade=true.
	 */
	@Test
	public void hideThemeIconHidesThisThemeFromVersion154AndAsksForUpgradeBelow() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		ThemeUtils.activeApplyThemeFlag(app);
		// A broadcast naming another theme leaves the icon untouched, but it still clears the
		// apply flag.
		hideThemeIcon("com.other.theme");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, iconState());
		assertFalse(applyFlag());

		ThemeUtils.activeApplyThemeFlag(app);
		hideThemeIcon(app.getPackageName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState());
		assertTrue(ThemeUtils.isEverUsed(app));
		assertFalse(applyFlag());

		// Installing the same package again replaces its PackageInfo, so only the version code
		// drops.
		installLauncher(GO, "GO Launcher EX", true, 100, null);
		hideThemeIcon(app.getPackageName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState());
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(upgrade.getBooleanExtra("upgrade", false));
	}

	/**
	 * While another GO launcher remains installed, the icon stays hidden. Once the last one is
	 * removed, the icon is enabled again and NotificationActivity offers to reinstall the launcher
	 * or uninstall the theme.
	 */
	@Test
	public void removingTheLastLauncherBringsIconBackAndTheUninstalledDialog() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		installLauncher("com.launcher", "GO ARI", true, 200, null);
		hideThemeIcon(app.getPackageName());
		// The package is removed before the broadcast so that the receiver's launcher lookup no
		// longer finds it.
		shadowOf(app.getPackageManager()).removePackage("com.launcher");
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.launcher");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState());
		shadowOf(app.getPackageManager()).removePackage(GO);
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, GO);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, iconState());

		Robolectric.buildActivity(NotificationActivity.class).setup();
		assertEquals("GO Launcher EX has been uninstalled. Would you like to install it again or uninstall this theme?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Showing the dialog alone starts nothing; only the buttons act.
		assertNull(shadowOf(app).getNextStartedActivity());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(GoDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A fresh activity is built because pressing the first dialog's button dismissed that
		// dialog.
		Robolectric.buildActivity(NotificationActivity.class).setup();
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
	}

	/**
	 * A launcher update re-hides the icon only after setEverUsed has been called. Before that, the
	 * setting stays DEFAULT.
	 */
	@Test
	public void replacedLauncherHidesIconAgainOnlyWhenThemeWasUsed() throws Exception {
		installLauncher(GO, "GO Launcher EX", true, 200, null);
		sendPackage(Intent.ACTION_PACKAGE_REPLACED, GO);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, iconState());
		ThemeUtils.setEverUsed(app);
		sendPackage(Intent.ACTION_PACKAGE_REPLACED, GO);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, iconState());
	}

	/**
	 * The click time is stored in seconds. It is set 1300 s back (outside the 1200 s window),
	 * which yields no record, and then 60 s back (inside the window), which yields exactly one
	 * record with driveinstall=1.
	 */
	@Test
	public void addedLauncherSendsDriveInstallOnlyWithin1200sOfDownloadClick() throws Exception {
		// The server listens on the port of the statistics_url setting, so the app's posts reach
		// its records list.
		TestSupport.LocalServer server = new TestSupport.LocalServer();
		try {
			installLauncher(GO, "GO Launcher EX", true, 200, null);
			long now = System.currentTimeMillis() / 1000;
			ThemeUtils.setStatisticsClickDownloadTime(app, now - 1300);
			sendPackage(Intent.ACTION_PACKAGE_ADDED, GO);
			// Gives a background send time to arrive, so the empty-records check would catch a
			// record that should not have been posted.
			Thread.sleep(300);
			assertTrue(server.records.isEmpty());

			ThemeUtils.setStatisticsClickDownloadTime(app, now - 60);
			sendPackage(Intent.ACTION_PACKAGE_ADDED, GO);
			// The unsend flag clears only after the server has answered, so waiting on it ensures
			// the record has been stored.
			waitFor(() -> !ThemeUtils.getIsStatisticsDriveInstallUnsend(app));
			assertEquals(1, server.records.size());
			// The record body is the assertion message, so a failure shows what was actually
			// posted.
			assertTrue(server.records.get(0), server.records.get(0).contains("install=1&activate=-1&driveinstall=1"));
		} finally {
			server.stop();
		}
	}
}
