/*
 * Entry screen that decides where a theme user goes next, based on what onResume finds. If the
 * attach info reports a bundled APK, a merge task runs with mHandler and the window hides; the
 * handler's message then calls checkGoLauncher, the same routine the other path calls directly.
 * checkGoLauncher counts installed launchers: with none it may post an activation statistic,
 * install a home shortcut once, then shows the uninstalled dialog or opens ViewPageActivity; with
 * some it shows an upgrade, chooser or start dialog. Starting a launcher runs in an AsyncTask that
 * waits, starts it, then broadcasts the theme to apply. All dialogs are held in mConfirmDialog,
 * which onDestroy dismisses.
 */
package com.tallalix.black;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationActivity extends Activity {

	/**
	 * Prefix for a market details URI; the update dialog appends the launcher package name to it.
	 */
	public final static String APP_DETAIL = "market://details?id="; //$NON-NLS-1$
    /**
     * Web page opened through gotoBrowser when the market package is not installed.
     */
    public static String sGOLAUNCHER_MARKET_HTTP_URL = "https://play.google.com/store/apps/details?id=com.gau.go.launcherex";
    /**
     * Package checked with isAppExist and pinned on the market intent, so the details view opens
     * in that store app.
     */
    public static String sMARKET_PACKAGE_NAME = "com.android.vending";
	
	private boolean mApplyTheme = false;
	
	/**
	 * Spinner shown while a launcher starts; dismissed in onPostExecute, and again in onDestroy if
	 * still set.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * The one confirmation or chooser dialog on screen; three of the four builders dismiss the
	 * previous one before replacing it, and onDestroy dismisses whatever is left.
	 */
	private AlertDialog mConfirmDialog = null;
	
	/**
	 * Attach info read on each resume; when null, downloadGoLauncher falls back to its built-in
	 * URL.
	 */
	private AttachInfo mAi = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume rather than once in onCreate, so the choice below reflects the
		// state each time the activity returns.
		mAi = MergeUtil.getAttachInfo(this);
		if (mAi != null && mAi.isAttachApk()) {
			// The merge task reports back through mHandler, whose handleMessage runs
			// checkGoLauncher; the window stays hidden meanwhile.
			MergeUtil.doMergeFileTask(mHandler, this);
			setVisible(false);
		} else {
			checkGoLauncher();
			mApplyTheme = false;
		}
	}
	
	/**
	 * Chooses the next step from the number of launchers getAllGoLauncher returns. Example: two
	 * results open the chooser list, one result opens the start dialog, none takes the shortcut
	 * and pages path; with the upgrade extra set, the upgrade dialog is shown whatever the count.
	 */
	private void checkGoLauncher() {
		ArrayList<Result> results = GoLauncherUtils.getAllGoLauncher(this);
		final boolean goLauncherExist = results.size() > 0;
		final int launcherCount = results.size();

		if (!goLauncherExist) {
			// The activation statistic is sent only while the unsent flag is set; with no launcher
			// the install field is "0" and the channel is "-1".
			if (ThemeUtils.getIsStatisticsActivateUnsend(this)) {
				String uid = "-1"; //$NON-NLS-1$
				final StatisticBean sendDataObject = new StatisticBean();
				sendDataObject.setmImei(StatisticUtils.getImei(this));
				sendDataObject.setmCouontry(StatisticUtils.getCountry(this));
				sendDataObject.setmPackageName(StatisticUtils.getPackName(this));
				sendDataObject.setmInstall("0"); //$NON-NLS-1$
				sendDataObject.setmActivate("1"); //$NON-NLS-1$
				sendDataObject.setmDriveInstall("-1"); //$NON-NLS-1$
				sendDataObject.setmInstallTimestamp("-1"); //$NON-NLS-1$
				sendDataObject.setmPaySuccessTimestamp("-1"); //$NON-NLS-1$
				sendDataObject.setmChannelNumber(uid);
				// The network send runs on its own thread so the main thread is not blocked.
				new Thread() {
					public void run() {
						StatisticUtils.sendData(NotificationActivity.this, "is_statistics_activate_unsend", sendDataObject); //$NON-NLS-1$
					}
				}.start();
			}
			// The shortcut broadcast is sent only on the first open; the flag is cleared right
			// after, so later resumes skip it.
			if (ThemeUtils.getIsFirstOpen(this)) {
				Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT"); //$NON-NLS-1$
				shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name)); //$NON-NLS-1$ //$NON-NLS-2$
				// Asks the home screen not to add a second copy of the shortcut.
				shortcutIntent.putExtra("duplicate", false); //$NON-NLS-1$ //$NON-NLS-2$
				// The shortcut targets this activity, so tapping it re-enters this same check.
				Intent intent2 = new Intent();
				intent2.setComponent(new ComponentName(
						getPackageName(), NotificationActivity.class.getName()));
				shortcutIntent.putExtra(
						"android.intent.extra.shortcut.INTENT", intent2); //$NON-NLS-1$
				shortcutIntent.putExtra(
						"android.intent.extra.shortcut.ICON_RESOURCE", //$NON-NLS-1$
						Intent.ShortcutIconResource.fromContext(this,
								R.drawable.icon));
				sendBroadcast(shortcutIntent);
				ThemeUtils.setIsFirstOpen(this, false);
			}
			// A recorded removal of the launcher shows its dialog in place of the pages.
			if (GoLauncherUtils.isGoLauncherUninstalled(this)) {
				displayGoLauncherUninstalledDialog();
				setVisible(false);
				// Returning here keeps the activity alive behind the dialog instead of finishing
				// into the pages.
				return;
			}
			final Intent showintent = new Intent();
			showintent.setClass(this, ViewPageActivity.class);
			startActivity(showintent);
			// finish removes this routing screen from the back stack once the pages open.
			finish();
		} else {
			// The upgrade extra takes priority over launching, whatever the launcher count.
			if (getIntent().getBooleanExtra("upgrade", false)) {
				displayUpDateGoLauncherDialog();
			} else {
				if (launcherCount > 1) {
					displayChooseGoLauncherDialog(results);
				} else if (launcherCount == 1) {
					displayStartGoLauncherDialog(results.get(0));
				}
				// In this branch the count is at least one, so one of the two dialogs is always
				// shown; the window is hidden so only the dialog is seen.
				setVisible(false);
			}
		}
	}
	
	/**
	 * Lists launchers by labelName; the item index maps straight back into launchers, so tapping
	 * position 1 starts the second result.
	 */
	private void displayChooseGoLauncherDialog(final ArrayList<Result> launchers) {
		if (null != mConfirmDialog) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}
		String[] items = new String[launchers.size()];
		for (int i = 0; i < launchers.size(); i++) {
			items[i] = launchers.get(i).labelName;
		}
		String title = "Select a launcher to apply";
		String language = Locale.getDefault().getLanguage();
		// A default language of "zh" swaps in the localized title; every other language keeps the
		// English one.
		if (language.equals("zh")) {
			title = "\u00e8\u00af\u00b7\u00e9\u20ac\u2030\u00e6\u2039\u00a9\u00e5\u00ba\u201d\u00e7\u201d\u00a8\u00e6\u00a1\u0152\u00e9?\u00a2";
		}
		mConfirmDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Result result = launchers.get(which);
						startGoLauncher(result);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back also finishes the activity, since the dialog is its only visible
						// content; returning false leaves the key to the dialog's own handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
						return false;
					}
				}).show();
	}
	
	
	/**
	 * Asks the user to update the launcher. OK sends users for whom isCnUser is true to the pages;
	 * others go to the market app if installed, else to the web page; every button ends by
	 * finishing.
	 */
	private void displayUpDateGoLauncherDialog() {
		String dialogtitle = null;
		String dialogmsg = null;
		String dialogok = null;
		String dialogcancel = null;
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			dialogtitle = "\u00e4\u00bf\u00a1\u00e6?\u00af";
			dialogmsg = "\u00e6\u201a\u00a8\u00e7\u0161\u201e\u00e6\u2030\u2039\u00e6\u0153\u00baGO\u00e6\u00a1\u0152\u00e9?\u00a2EX\u00e7\u2030\u02c6\u00e6\u0153\u00ac\u00e8\u00bf\u2021\u00e4\u00bd\u017d\u00ef\u00bc\u0152\u00e8\u00af\u00b7\u00e5\u2026\u02c6\u00e4\u00b8\u2039\u00e8\u00bd\u00bd\u00e6\u203a\u00b4\u00e6\u2013\u00b0\u00e3\u20ac\u201a";
			dialogok = "\u00e7\u00a1\u00ae\u00e5\u00ae\u0161";
			dialogcancel = "\u00e5?\u2013\u00e6\u00b6\u02c6";
		} else {
			dialogtitle = "Info";
			dialogmsg = "GO LauncherEX is not the newest. Please update it.";
			dialogok = "OK";
			dialogcancel = "Cancel";
		}
		if (null != mConfirmDialog) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}
		mConfirmDialog = new AlertDialog.Builder(this)
				.setTitle(dialogtitle)
				.setMessage(dialogmsg)
				.setPositiveButton(dialogok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ViewPageActivity.isCnUser(NotificationActivity.this)) {
							final Intent showintent = new Intent();
							showintent.setClass(NotificationActivity.this, ViewPageActivity.class);
							startActivity(showintent);
						} else {
							if (isAppExist(NotificationActivity.this,
									sMARKET_PACKAGE_NAME)) {
								String uriString = APP_DETAIL
										+ "com.gau.go.launcherex"; //$NON-NLS-1$
								Intent marketIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(uriString));
								// Pinning the package keeps the details view in the market app
								// checked just above.
								marketIntent.setPackage(sMARKET_PACKAGE_NAME);
								marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Launch failures are swallowed; finish still runs afterwards.
								try {
									startActivity(marketIntent);
								} catch (ActivityNotFoundException ex) {
								} catch (Exception e) {
								}
							} else {
								gotoBrowser(NotificationActivity.this,
										sGOLAUNCHER_MARKET_HTTP_URL);
							}
						}
						finish();
					}
					
				}).setNegativeButton(dialogcancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
					
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
						return false;
					}
				}).show();
	}
	
	/**
	 * Shown when a launcher removal was recorded: Reinstall downloads it and raises the
	 * apply-theme flag, Uninstall removes this theme. Unlike the other builders it does not
	 * dismiss an earlier dialog first.
	 */
	private void displayGoLauncherUninstalledDialog() {
		String dialogtitle = null;
		String dialogmsg = null;
		String dialogreinstall = null;
		String dialoguninstall = null;
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			dialogtitle = "\u00e4\u00bf\u00a1\u00e6?\u00af";
			dialogmsg = "GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e5\u00b7\u00b2\u00e7\u00bb?\u00e8\u00a2\u00ab\u00e5?\u00b8\u00e8\u00bd\u00bd\u00ef\u00bc\u0152\u00e9\u0153\u20ac\u00e8\u00a6?\u00e9\u2021?\u00e6\u2013\u00b0\u00e5\u00ae\u2030\u00e8\u00a3\u2026GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e6\u02c6\u2013\u00e5?\u00b8\u00e8\u00bd\u00bd\u00e6\u0153\u00ac\u00e4\u00b8\u00bb\u00e9\u00a2\u02dc\u00ef\u00bc\u0178";
			dialogreinstall = "\u00e9\u2021?\u00e6\u2013\u00b0\u00e5\u00ae\u2030\u00e8\u00a3\u2026";
			dialoguninstall = "\u00e5?\u00b8\u00e8\u00bd\u00bd";
		} else {
			dialogtitle = "Info";
			dialogmsg = "GO Launcher EX has been uninstalled. Would you like to install it again or uninstall this theme?";
			dialogreinstall = "Reinstall";
			dialoguninstall = "Uninstall";
		}
		mConfirmDialog = new AlertDialog.Builder(this)
				.setTitle(dialogtitle)
				.setMessage(dialogmsg)
				.setPositiveButton(dialogreinstall, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadGoLauncher();
						ThemeUtils.activeApplyThemeFlag(NotificationActivity.this);
						finish();
					}
					
				}).setNegativeButton(dialoguninstall, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ThemeUtils.uninstall(NotificationActivity.this);
						finish();
					}
					
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
						return false;
					}
				}).show();
	}
	
	/**
	 * Confirms before starting the single installed launcher; texts are picked for "zh", "ko" or
	 * any other language.
	 */
	private void displayStartGoLauncherDialog(final Result result) {
		String dialogtitle = null;
		String dialogmsg = null;
		String dialogok = null;
		String dialogcancel = null;
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			dialogtitle = "\u00e4\u00bf\u00a1\u00e6?\u00af";
			dialogmsg = "\u00e7\u201a\u00b9\u00e5\u2021\u00bb\u00e7\u00a1\u00ae\u00e5\u00ae\u0161\u00e7\u00ab\u2039\u00e5\u02c6\u00bb\u00e5?\u00af\u00e7\u201d\u00a8\u00e6\u00a1\u0152\u00e9?\u00a2\u00e6\u201d\u00af\u00e6\u0152?\u00e8\u00bd\u00af\u00e4\u00bb\u00b6";
			dialogok = "\u00e7\u00a1\u00ae\u00e5\u00ae\u0161";
			dialogcancel = "\u00e5?\u2013\u00e6\u00b6\u02c6";
		} else if (language.equals("ko")){
			dialogtitle = "\u00ed\u2122\u2022\u00ec?\u00b8";
			dialogmsg = "GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dcEX\u00eb\u00a5\u00bc \u00eb\u00b0\u201d\u00eb\u00a1\u0153 \u00ec\u2039\u00a4\u00ed\u2013\u2030\u00ed\u2022\u02dc\u00ec\u2039\u0153\u00ea\u00b2\u00a0\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00ea\u00b9\u0152?";
			dialogok = "\u00ec\u02dc\u02c6";
			dialogcancel = "\u00ec\u2022\u201e\u00eb\u2039\u02c6\u00ec\u0161\u201d";
		} else {
			dialogtitle = "Info";
			dialogmsg = "Press OK button to launch GO Launcher EX";
			dialogok = "OK";
			dialogcancel = "Cancel";
		}
		if (null != mConfirmDialog) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}
		mConfirmDialog = new AlertDialog.Builder(this)
				.setTitle(dialogtitle)
				.setMessage(dialogmsg)
				.setPositiveButton(dialogok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK does not finish here; the task started by startGoLauncher finishes
						// the activity when done.
						startGoLauncher(result);
					}
					
				}).setNegativeButton(dialogcancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
					
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
						return false;
					}
				}).show();
	}

	/**
	 * Picks a download route from the attach info in fixed order: the three store flags first,
	 * then its mApkUrl, and the built-in URL when mAi or mApkUrl is null.
	 */
	private void downloadGoLauncher() {
		if (mAi != null && mAi.isGotoKTOllehMarket()) {
			ThemeUtils.gotoKTOllehMarket(this);
		} else if (mAi != null && mAi.isGotoKOOZ()) {
			ThemeUtils.gotoOZPID(this);
		} else if (mAi != null && mAi.isGotoKOTS()) {
			ThemeUtils.gotoKOTS(this);
		} else {
			String url = null;
			if (mAi != null && mAi.mApkUrl != null) {
				url = mAi.mApkUrl;
				GoLauncherUtils.downloadGoLauncher(this, url);
			} else {
				url = "http://cache.3g.cn/gosoft/go_launcher/qudao/go_launcher_ex_373.apk";//$NON-NLS-1$
				GoLauncherUtils.downloadGoLauncher(this, url);
			}
		}
	}
	
	/**
	 * Starts the chosen launcher and applies the theme. A null packageName falls back to the
	 * default launcher package. The statistic here marks install "1" and uses the uid read from
	 * that launcher, or "-1" if none.
	 */
	private void startGoLauncher(final Result result) {
        String packageName = result.packageName == null ? "com.gau.go.launcherex" : result.packageName;
        if (ThemeUtils.getIsStatisticsActivateUnsend(this)) {
            String uid = GetGOUidUtil.getUid(this, packageName);
            if (uid == null) {
                uid = "-1"; //$NON-NLS-1$
            }
            final StatisticBean sendDataObject = new StatisticBean();
            sendDataObject.setmImei(StatisticUtils.getImei(this));
            sendDataObject.setmCouontry(StatisticUtils.getCountry(this));
            sendDataObject.setmPackageName(StatisticUtils.getPackName(this));
            sendDataObject.setmInstall("1"); //$NON-NLS-1$
            sendDataObject.setmActivate("1"); //$NON-NLS-1$
            sendDataObject.setmDriveInstall("-1"); //$NON-NLS-1$
            sendDataObject.setmInstallTimestamp("-1"); //$NON-NLS-1$
            sendDataObject.setmPaySuccessTimestamp("-1"); //$NON-NLS-1$
            sendDataObject.setmChannelNumber(uid);
            new Thread() {
                public void run() {
                    StatisticUtils.sendData(NotificationActivity.this, "is_statistics_activate_unsend", sendDataObject); //$NON-NLS-1$
                }
            }.start();
        }

		// onPreExecute records whether the launcher already runs and shows the spinner on the main
		// thread; doInBackground pauses one second and starts it; onPostExecute reports failure or
		// broadcasts the theme, then finishes.
		new AsyncTask<Void, Void, Boolean>() {
			boolean mIsGoLauncherRunning = false;
			@Override
			protected void onPreExecute() {
				// Checked before the start, so onPostExecute can tell whether the launcher had to
				// come up from cold.
				mIsGoLauncherRunning = GoLauncherUtils
						.isGoLauncherRunning(NotificationActivity.this, packageName);
				String msg = "Starting GO Launcher\u00ef\u00bc\u0152please wait";
				String language = Locale.getDefault().getLanguage();
				if (language.equals("zh")) {
					msg = "GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e5?\u00af\u00e7\u201d\u00a8\u00e4\u00b8\u00ad\u00ef\u00bc\u0152\u00e8\u00af\u00b7\u00e7\u00a8?\u00e5?\u017d";
				} else if (language.equals("ko")){
					msg = "GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dc\u00eb\u00a5\u00bc \u00ec\u2014\u00b4\u00ea\u00b3\u00a0 \u00ec\u017e\u02c6\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00eb\u2039\u00a4. \u00ec\u017e\u00a0\u00ec\u2039\u0153 \u00ea\u00b8\u00b0\u00eb\u2039\u00a4\u00eb\u00a0\u00a4\u00ec\u00a3\u00bc\u00ec\u2039\u00ad\u00ec\u2039\u0153\u00ec\u02dc\u00a4.";
				}

				mProgressDialog = ProgressDialog.show(NotificationActivity.this, null,
						msg, true);
			}

			@Override
			protected Boolean doInBackground(Void... v) {
				try {
					// An interruption only cuts the pause short; the start still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					// Any Throwable from the start becomes false, so the user gets the failure
					// toast instead of a crash.
					GoLauncherUtils.startGoLauncher(NotificationActivity.this, packageName,
							result.componentName);
				} catch (Throwable t) {
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				if (!success) {
					String msg = "Start GO Launcher EX failed, please reinstall GO Launcher EX";
					String language = Locale.getDefault().getLanguage();
					if (language.equals("zh")) {
						msg = "GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e5?\u00af\u00e7\u201d\u00a8\u00e5\u00a4\u00b1\u00e8\u00b4\u00a5\u00ef\u00bc\u0152\u00e8\u00af\u00b7\u00e9\u2021?\u00e6\u2013\u00b0\u00e5\u00ae\u2030\u00e8\u00a3\u2026GO\u00e6\u00a1\u0152\u00e9?\u00a2";
					} else if (language.equals("ko")){
						msg = "GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dcEX\u00eb\u00a5\u00bc \u00ec\u2014\u00b4 \u00ec\u02c6\u02dc \u00ec\u2014\u2020\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00eb\u2039\u00a4. \u00eb\u2039\u00a4\u00ec\u2039\u0153 \u00ec\u201e\u00a4\u00ec\u00b9\u02dc\u00ed\u2022\u00b4\u00eb\u00b3\u00b4\u00ec\u2039\u00ad\u00ec\u2039\u0153\u00ec\u02dc\u00a4. ";
					}
					Toast.makeText(NotificationActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					// A launcher that was not running gets three seconds before the broadcast; one
					// already running receives it at once.
					if (!mIsGoLauncherRunning) {
						SystemClock.sleep(3000);
					}
					sendApplyThemeBoardcast(packageName);
				}
				// Finishes on both outcomes; on success sendApplyThemeBoardcast may already have
				// called finish.
				finish();
			}

		}.execute();
	}
	
	/**
	 * Receives the merge task's completion and runs the normal launcher check; the message content
	 * is not read.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			checkGoLauncher();
		}
	};
	
	/**
	 * Sends the apply broadcast, then raises the apply-theme flag and finishes; if the broadcast
	 * throws, the flag stays unset and the exception is only printed.
	 */
	private void sendApplyThemeBoardcast(String packageName) {
		try {
			ThemeUtils.sendApplyThemeBroadcast(this, packageName);
			ThemeUtils.activeApplyThemeFlag(this);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mApplyTheme) {
			mApplyTheme = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed before super.onDestroy so none stays attached to the destroyed
		// window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mConfirmDialog != null) {
			mConfirmDialog.dismiss();
			mConfirmDialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 判断包名对应的应用程序是否安装
	 */
	public static boolean isAppExist(Context context, String pkg) {
		boolean ret = false;
		// A null context or package name gives false without querying the package manager.
		if (null == context || null == pkg) {
			ret = false;
		} else {
			// Installed means getPackageInfo returns normally; NameNotFoundException or any other
			// exception leaves the result false.
			try {
				context.getPackageManager()
						.getPackageInfo(pkg,
								PackageManager.GET_SHARED_LIBRARY_FILES);
				ret = true;
			} catch (PackageManager.NameNotFoundException e) {
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * 打开浏览器
	 */
	public static boolean gotoBrowser(Context context, String url) {
		boolean ret = false;
		// Returns true only once startActivity returns; a null URL, no handling activity or any
		// other exception gives false.
		if (null == url) {
			ret = false;
		} else {
			Uri uri = Uri.parse(url);
			if (uri != null) {
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK lets a context that is not an activity start the view.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(it);
					ret = true;
				} catch (ActivityNotFoundException e) {
					ret = false;
				} catch (Exception e) {
					ret = false;
				}
			}
		}
		return ret;
	}
}
