/*
 * Asks the PackageManager about each package in GO_LAUNCHER_PKGS, in array order, and wraps the
 * installed ones as Result entries. isGoLauncher builds on that list, while the other helpers
 * start a chosen launcher or check its process. Further helpers keep an uninstalled flag in
 * ThemeUtils' preferences and hand a download URL to GoDownloadService.
 */
package com.tallalix.black;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed GO launchers, starts them and downloads GO Launcher EX.
 */
public class GoLauncherUtils {

	/** os, ARI and old GO launcher packages, in GetGOUidUtil's order. */
	private static final String[] GO_LAUNCHER_PKGS = {
			"com.gau.go.launcherex.os", "com.launcher", "com.gau.go.launcherex" };

	private static final String KEY_GO_LAUNCHER_UNINSTALLED = "go_launcher_uninstalled";

	/**
	 * Returns an empty list when none is installed. A missing package throws NameNotFoundException
	 * and is skipped, so the installed ones keep array order. componentName is null when the
	 * package has no launchable activity.
	 */
	public static ArrayList<Result> getAllGoLauncher(Context context) {
		ArrayList<Result> results = new ArrayList<Result>();
		PackageManager pm = context.getPackageManager();
		for (String pkg : GO_LAUNCHER_PKGS) {
			try {
				ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
				Result result = new Result();
				result.isExist = true;
				result.packageName = pkg;
				result.labelName = pm.getApplicationLabel(info).toString();
				Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
				result.componentName = launchIntent == null ? null : launchIntent.getComponent();
				results.add(result);
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return results;
	}

	/**
	 * Rebuilds the whole list on every call, so the answer reflects current installs; true only
	 * for a listed package that is installed.
	 */
	public static boolean isGoLauncher(Context context, String pkg) {
		for (Result result : getAllGoLauncher(context)) {
			if (result.packageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches pkg against process names, which equal the package name only for an app's default
	 * process. A null list from getRunningAppProcesses counts as not running.
	 */
	public static boolean isGoLauncherRunning(Context context, String pkg) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (pkg.equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts the component, or the package's launch intent when it is null. Throws when neither
	 * can be started, so that the callers show their toast.
	 */
	public static void startGoLauncher(Context context, String pkg, ComponentName component) {
		Intent intent;
		if (component != null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(component);
		} else {
			intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
			if (intent == null) {
				throw new IllegalStateException("No launchable activity in " + pkg);
			}
		}
		// NEW_TASK is required because context may be the application or a service rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Kept in the theme's shared preferences through ThemeUtils; isGoLauncherUninstalled reads it
	 * back with false as the default.
	 */
	public static void setGoLauncherUninstalled(Context context, boolean uninstalled) {
		ThemeUtils.putBoolean(context, KEY_GO_LAUNCHER_UNINSTALLED, uninstalled);
	}

	public static boolean isGoLauncherUninstalled(Context context) {
		return ThemeUtils.getPreferences(context).getBoolean(KEY_GO_LAUNCHER_UNINSTALLED, false);
	}

	/**
	 * Only queues the request; GoDownloadService does the download and file naming and opens the
	 * installer.
	 */
	public static void downloadGoLauncher(Context context, String url) {
		Intent intent = new Intent(context, GoDownloadService.class);
		intent.putExtra(GoDownloadService.EXTRA_URL, url);
		context.startService(intent);
	}
}
