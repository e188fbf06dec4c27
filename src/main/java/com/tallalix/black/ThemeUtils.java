/*
 * Wraps one private SharedPreferences file through getPreferences and putBoolean, which
 * GoLauncherUtils, MergeUtil and StatisticUtils also use for their own keys. Every boolean and
 * long write here is committed synchronously. The remaining methods send fire-and-forget intents:
 * a package-targeted broadcast asking a launcher to apply this theme, VIEW intents aimed at one of
 * three store apps, and the system uninstall request for this package.
 */
package com.tallalix.black;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;

/**
 * The theme's flags, kept in its own SharedPreferences, and the requests it sends to the launcher,
 * the stores and the system.
 */
public class ThemeUtils {

	private static final String PREFS_NAME = "theme_config";
	private static final String KEY_APPLY_THEME = "apply_theme";
	private static final String KEY_EVER_USED = "ever_used";
	private static final String KEY_FIRST_OPEN = "first_open";
	/**
	 * Holds seconds, as setStatisticsClickDownloadTime documents; 0 means nothing was recorded
	 * yet.
	 */
	private static final String KEY_CLICK_DOWNLOAD_TIME = "statistics_click_download_time";

	/** Asks a GO launcher to apply the theme named by the "pkgname" extra. */
	public static final String ACTION_APPLY_THEME = "com.gau.go.launcherex.action.apply_theme";

	/**
	 * NotificationActivity.APP_DETAIL with the launcher package appended; every store jump opens
	 * this same URI.
	 */
	private static final String MARKET_DETAIL_URI = NotificationActivity.APP_DETAIL + "com.gau.go.launcherex";
	private static final String KT_OLLEH_MARKET_PKG = "com.kt.olleh.storefront";
	private static final String OZ_STORE_PKG = "android.lgt.appstore";
	private static final String T_STORE_PKG = "com.skt.skaf.A000Z00040";

	/**
	 * Package-private so the other utility classes share this one file; MODE_PRIVATE keeps it
	 * readable only by this app.
	 */
	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes synchronously and blocks the calling thread until done; MergeUtil's merge
	 * thread and sendData's callers also write through here.
	 */
	static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void sendApplyThemeBroadcast(Context context, String launcherPkg) {
		Intent intent = new Intent(ACTION_APPLY_THEME);
		// setPackage limits delivery to that one launcher package, so other installed launchers
		// never receive the request.
		intent.setPackage(launcherPkg);
		intent.putExtra("pkgname", context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void activeApplyThemeFlag(Context context) {
		putBoolean(context, KEY_APPLY_THEME, true);
	}

	public static void inactiveApplyThemeFlag(Context context) {
		putBoolean(context, KEY_APPLY_THEME, false);
	}

	public static void setEverUsed(Context context) {
		putBoolean(context, KEY_EVER_USED, true);
	}

	public static boolean isEverUsed(Context context) {
		return getPreferences(context).getBoolean(KEY_EVER_USED, false);
	}

	/**
	 * Defaults to true, so a fresh install reads as a first open until setIsFirstOpen(false)
	 * stores otherwise.
	 */
	public static boolean getIsFirstOpen(Context context) {
		return getPreferences(context).getBoolean(KEY_FIRST_OPEN, true);
	}

	public static void setIsFirstOpen(Context context, boolean isFirstOpen) {
		putBoolean(context, KEY_FIRST_OPEN, isFirstOpen);
	}

	/**
	 * Both statistics flags default to true, meaning not yet sent; StatisticUtils.sendData sets
	 * the key it is given to false after an HTTP 200.
	 */
	public static boolean getIsStatisticsActivateUnsend(Context context) {
		return getPreferences(context).getBoolean("is_statistics_activate_unsend", true);
	}

	public static boolean getIsStatisticsDriveInstallUnsend(Context context) {
		return getPreferences(context).getBoolean("is_statistics_drive_install_unsend", true);
	}

	/** @param time seconds */
	public static void setStatisticsClickDownloadTime(Context context, long time) {
		getPreferences(context).edit().putLong(KEY_CLICK_DOWNLOAD_TIME, time).commit();
	}

	public static long getStatisticsClickDownloadTime(Context context) {
		return getPreferences(context).getLong(KEY_CLICK_DOWNLOAD_TIME, 0);
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services. Only class names are compared, so the
		// package of the service is not checked.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static void gotoKTOllehMarket(Context context) {
		gotoStore(context, KT_OLLEH_MARKET_PKG);
	}

	public static void gotoOZPID(Context context) {
		gotoStore(context, OZ_STORE_PKG);
	}

	public static void gotoKOTS(Context context) {
		gotoStore(context, T_STORE_PKG);
	}

	/** Opens GO Launcher EX's page in the given store app. */
	private static void gotoStore(Context context, String storePkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAIL_URI));
		intent.setPackage(storePkg);
		// setFlags replaces any earlier flags; NEW_TASK is needed because context may not be an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If that store app is not installed, startActivity throws ActivityNotFoundException,
		// which is logged and ignored, so nothing opens.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Asks the system to uninstall this theme. */
	public static void uninstall(Context context) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + context.getPackageName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
