/*
 * Reacts to broadcasts by toggling NotificationActivity through ComponentUtils and recording theme
 * and launcher state in ThemeUtils and GoLauncherUtils. A hide-icon request for this package
 * disables that component and marks the theme used, unless the installed com.gau.go.launcherex is
 * below version 154, which opens the upgrade screen instead; a removal that leaves no launcher
 * enables it again. An install may report a download-driven install statistic, and the check
 * action posts a download notification when no launcher is found.
 */
package com.tallalix.black;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Process;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles hide-icon requests, package add, replace and remove broadcasts and the check alarm that
 * ViewPageActivity sets. Each call ends by killing this process unless a statistic send is pending.
 */
public class ComponentControlReceiver extends BroadcastReceiver {


	/**
	 * Fixed id, so a later check replaces the notification already shown instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID_DOWNLOAD = 1;

	/**
	 * Cleared only when the install statistic send starts; that task then kills the process itself
	 * once sending returns.
	 */
	private boolean mIsAutoExit = true;
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.gau.go.launcherex.action.hide_theme_icon".equals(action)) {				//隐藏主题Icon
            String pkgName = intent.getStringExtra("pkgname");
			try {
				PackageManager pm = context.getPackageManager();
	        	// Throws when that package is absent; the catch then falls through to the normal
	        	// hide path.
	        	PackageInfo goexPackageInfo = pm.getPackageInfo("com.gau.go.launcherex", 0);
	        	if (goexPackageInfo.versionCode < 154) {	//GO桌面版本号低于154时的处理流程
	        		if (context.getPackageName().equals(pkgName)) {
		        		ComponentUtils.enableComponent(context, context.getPackageName(), NotificationActivity.class.getName());
		        		Intent i = new Intent(context, NotificationActivity.class);
		        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		i.putExtra("upgrade", true);
		        		context.startActivity(i);
		        		// Returning here skips clearing the apply-theme flag and the process kill
		        		// at the end.
		        		return;
		        	}
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (context.getPackageName().equals(pkgName)) {
				// 禁用组件，并记录主题已被使用过
				ComponentUtils.disableComponent(context, context.getPackageName(), NotificationActivity.class.getName());
				ThemeUtils.setEverUsed(context);
			}
			// 清除应用主题标记
			ThemeUtils.inactiveApplyThemeFlag(context);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {	//Go卸载主题Icon恢复
			// 没有GO桌面时，重新显示主题图标
			if (needShowThemeIcon(context, intent)) {
				ComponentUtils.enableComponent(context, context.getPackageName(), NotificationActivity.class.getName());
				GoLauncherUtils.setGoLauncherUninstalled(context, true);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {	//GO桌面更新
			// A replaced launcher hides the icon again only if the theme was used before, and
			// clears the uninstalled mark.
			if (isGoLauncher(context, intent)) {
				if (ThemeUtils.isEverUsed(context)) {
					ComponentUtils.disableComponent(context, context.getPackageName(), NotificationActivity.class.getName());
				}
				GoLauncherUtils.setGoLauncherUninstalled(context, false);
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {			//传递安装成功个消息
			if (isGoLauncher(context, intent)) {

				// Sent only while still unsent and when the install comes within 1200 seconds of
				// the stored click time, compared in seconds; e.g. a click at 1000 and install at
				// 2100 gives 1100 < 1200, so it sends.
				if(ThemeUtils.getIsStatisticsDriveInstallUnsend(context)){
				long oTime = ThemeUtils.getStatisticsClickDownloadTime(context);
				if(oTime>0){
					long nTime = new Date().getTime()/1000;
					if(nTime-oTime<(600*2)){

					final StatisticBean sendDataObject = new StatisticBean();
					sendDataObject.setmImei(StatisticUtils.getImei(context));
					sendDataObject.setmCouontry(StatisticUtils.getCountry(context));
					sendDataObject.setmPackageName(StatisticUtils.getPackName(context));
					
					sendDataObject.setmInstall("1");

					sendDataObject.setmActivate("-1");
					sendDataObject.setmDriveInstall("1");

					// Stops the kill at the end of onReceive from ending the process before the
					// send finishes.
					mIsAutoExit = false;

					new AsyncTask<Integer, Integer, String>(){
						@Override
						protected String doInBackground(Integer... aIntegers) {


							StatisticUtils.sendData(context,"is_statistics_drive_install_unsend",sendDataObject);

							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							Process.killProcess(Process.myPid());
						}
					}.execute(0);
					}
				}
				}

				GoLauncherUtils.setGoLauncherUninstalled(context, false);
			}
		} else if ("com.gau.go.launhcerex.action.check_golauncherex_exist".equals(action)) {	// ViewPageActivity's check alarm
			if (GoLauncherUtils.getAllGoLauncher(context).size() == 0) {
				showDownloadNotification(context);
			}
		}
		if (mIsAutoExit) {
			Process.killProcess(Process.myPid());
		}
	}

	/** Its tap opens the theme pages, which start the download of GO Launcher EX. */
	private void showDownloadNotification(Context context) {
		Intent i = new Intent(context, ViewPageActivity.class);
		i.putExtra("gotodownload", ViewPageActivity.DOWNLOAD_NOTIFICATION);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("GO Launcher EX is not installed. Tap to download it.")
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID_DOWNLOAD, notification);
	}

	private boolean isGoLauncher(Context context, Intent intent) {
		boolean isGoLauncher = false;
		String data = intent.getDataString();
		// The data string is "package:" plus the name; substring(8) drops that eight-character
		// prefix, e.g. "package:com.x" gives "com.x".
		if (data != null && data.length() > 8) {
			String pkg = data.substring(8);
			isGoLauncher = GoLauncherUtils.isGoLauncher(context, pkg);
		}
		return isGoLauncher;
	}
	
	private boolean needShowThemeIcon(Context context, Intent intent) {
		boolean needShow = false;
		String data = intent.getDataString();
		// Only checks that package data is present; the removed name is not compared, so any
		// removal enables the icon when no launcher remains.
		if (data != null && data.length() > 8) {
			ArrayList<Result> allGoLauncher = GoLauncherUtils.getAllGoLauncher(context);
			int count = allGoLauncher.size();
			if (count == 0) {
				needShow = true;
			}
		}
		return needShow;
	}

}
