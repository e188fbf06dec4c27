/*
 * Decides on each resume whether to hand the theme to an installed launcher or to show the theme
 * pages. Several launchers found by GoLauncherUtils get a pick list and one gets a confirm dialog;
 * either choice calls startGoLauncher, which starts the launcher off the UI thread behind a
 * progress dialog, then broadcasts the apply-theme request and finishes. With none, a pending
 * activation statistic may be sent, then ViewPageActivity opens at once, or, for an APK
 * attachment, after MergeUtil's merge task posts to mHandler. The two dialog fields are shared so
 * later resumes and onDestroy can dismiss them.
 */
package com.tallalix.black;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class Classic extends Activity {

	private boolean mApplyTheme = false;
	/**
	 * Holds whichever launcher dialog is showing so a later resume or onDestroy can dismiss it.
	 */
	private AlertDialog mConfirmDialog = null;
	/**
	 * Set in onPreExecute, dismissed in onPostExecute or in onDestroy, whichever runs first.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Filled only in the no-launcher branch of onResume, where just its isAttachApk result is
	 * read.
	 */
	AttachInfo mAi = null;

	/**
	 * Created with the main thread's looper, so this runs on the UI thread; the message contents
	 * are ignored and any message opens ViewPageActivity and closes this activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Intent i = new Intent();
			i.setClass(Classic.this, ViewPageActivity.class);
			startActivity(i);
			Classic.this.finish();
		}
	};
	
	public void onCreate(final android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		ArrayList<Result> allGoLauncher = GoLauncherUtils.getAllGoLauncher(this);
		final int count = allGoLauncher.size();
		boolean installed = count > 0;
		
		if (installed) {
			// Example: two launchers give count 2 and the pick list; exactly one skips the list
			// and only asks to confirm.
			if (count > 1) {
				displayChooseGoLauncherDialog(allGoLauncher);
			} else if (count == 1) {
				Result r = allGoLauncher.get(0);
				displayStartGoLauncherDialog(r);
			}
			setVisible(false);
		} else {
			// Install is "0" because no launcher was found; the send happens only while ThemeUtils
			// still reports the activation statistic as unsent.
			if (ThemeUtils.getIsStatisticsActivateUnsend(Classic.this)) {

				final StatisticBean sendDataObject = new StatisticBean();
				sendDataObject.setmImei(StatisticUtils.getImei(Classic.this));
				sendDataObject.setmCouontry(StatisticUtils.getCountry(Classic.this));
				sendDataObject.setmPackageName(StatisticUtils.getPackName(Classic.this));
				sendDataObject.setmInstall("0");
				sendDataObject.setmActivate("1");
				sendDataObject.setmDriveInstall("-1");

				sendDataObject.setmChannelNumber("-1");

				// A plain thread keeps sendData off the UI thread so onResume goes on without
				// waiting for it.
				new Thread(){
					@Override
					public void run() {
						StatisticUtils.sendData(Classic.this,"is_statistics_activate_unsend",sendDataObject);
					}
				}.start();

			}
			setVisible(false);
			// With an APK attachment ViewPageActivity opens only when the merge task posts to
			// mHandler; a null result or any other state opens it at once and finishes.
			mAi = MergeUtil.getAttachInfo(this);
			if (mAi != null && mAi.isAttachApk()) {
				MergeUtil.doMergeFileTask(mHandler, this);
				setVisible(false);
			} else {
				Intent i = new Intent();
				i.setClass(this, ViewPageActivity.class);
				startActivity(i);
				finish();
			}
		}
	}

	/**
	 * 在多个go桌面中选择进行主题设置
	 * @param launchers
	 */
	private void displayChooseGoLauncherDialog(final ArrayList<Result> launchers) {

		// A dialog left from an earlier resume is dismissed first so two lists do not stack.
		if (mConfirmDialog != null) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			mConfirmDialog = null;
		}
		
		// names[i] comes from launchers.get(i), so the index passed to onClick picks the same
		// launcher.
		String[] names = new String[launchers.size()];
		for (int i = 0; i < launchers.size(); i++) {
			names[i] = launchers.get(i).labelName;
		}
		
		String title = "Select a launcher to apply";
		if (Locale.getDefault().getLanguage().equals("zh")) {
			title = "\u00e8\u00af\u00b7\u00e9\u20ac\u2030\u00e6\u2039\u00a9\u00e5\u00ba\u201d\u00e7\u201d\u00a8\u00e6\u00a1\u0152\u00e9?\u00a2";
		}

		mConfirmDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Result r = launchers.get(which);
				startGoLauncher(r);
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back finishes the activity; returning false leaves the key unconsumed so the
				// dialog still gets its normal back handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Classic.this.finish();
				}
				return false;
			}
		})
		.show();
	}
	
	/**
	 * 提示执行go桌面的对话框
	 */
	private void displayStartGoLauncherDialog(final Result r) {

		String dialogtitle;
		String dialogmsg;
		String dialogok;
		String dialogcancel;

		// Language codes zh and ko get localized text and every other language the English
		// fallback.
		String language = Locale.getDefault().getLanguage();

		if (language.equals("zh")) {
			dialogtitle = "\u00e4\u00bf\u00a1\u00e6?\u00af";
			dialogmsg = "\u00e7\u201a\u00b9\u00e5\u2021\u00bb\u00e7\u00a1\u00ae\u00e5\u00ae\u0161\u00e7\u00ab\u2039\u00e5\u02c6\u00bb\u00e5?\u00af\u00e7\u201d\u00a8\u00e6\u00a1\u0152\u00e9?\u00a2\u00e6\u201d\u00af\u00e6\u0152?\u00e8\u00bd\u00af\u00e4\u00bb\u00b6";
			dialogok = "\u00e7\u00a1\u00ae\u00e5\u00ae\u0161";
			dialogcancel = "\u00e5?\u2013\u00e6\u00b6\u02c6";
		}  else if(language.equals("ko")) {
			dialogtitle="\u00ed\u2122\u2022\u00ec?\u00b8";
			dialogmsg="GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dcEX\u00eb\u00a5\u00bc \u00eb\u00b0\u201d\u00eb\u00a1\u0153 \u00ec\u2039\u00a4\u00ed\u2013\u2030\u00ed\u2022\u02dc\u00ec\u2039\u0153\u00ea\u00b2\u00a0\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00ea\u00b9\u0152?";
			dialogok="\u00ec\u02dc\u02c6";
			dialogcancel="\u00ec\u2022\u201e\u00eb\u2039\u02c6\u00ec\u0161\u201d";
		}else {
			dialogtitle = "Info";
			dialogmsg = "Press OK button to launch GO Launcher EX";
			dialogok = "OK";
			dialogcancel = "Cancel";
		}

		// Drops an earlier dialog, shown when onResume ran before.
		if (mConfirmDialog != null) {
			mConfirmDialog.dismiss();
		}
		mConfirmDialog = new AlertDialog.Builder(this)
		.setTitle(dialogtitle)
		.setMessage(dialogmsg)
		.setPositiveButton(dialogok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startGoLauncher(r);
			}
		})
		.setNegativeButton(dialogcancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Classic.this.finish();
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Classic.this.finish();
				}
				return false;
			}
		})
		.show();
	}
	
	/**
	 * 启动go桌面，执行主题
	 * @param r
	 */
	private void startGoLauncher(final Result r) {
		
		// A null package name falls back to the default package, so every later call gets a
		// non-null name.
		final String packageName = r.packageName == null ? "com.gau.go.launcherex" : r.packageName;

		// Install is "1" because a launcher exists; the channel number is the uid from that
		// launcher's raw uid resource, or "-1" if none.
		if (ThemeUtils.getIsStatisticsActivateUnsend(Classic.this)) {

			String goId = GetGOUidUtil.getUid(Classic.this, packageName);
			if(goId == null) goId = "-1";


			final StatisticBean sendDataObject = new StatisticBean();
			sendDataObject.setmImei(StatisticUtils.getImei(Classic.this));
			sendDataObject.setmCouontry(StatisticUtils.getCountry(Classic.this));
			sendDataObject.setmPackageName(StatisticUtils.getPackName(Classic.this));
			sendDataObject.setmInstall("1");
			sendDataObject.setmActivate("1");
			sendDataObject.setmDriveInstall("-1");
			sendDataObject.setmInstallTimestamp("-1");
			sendDataObject.setmPaySuccessTimestamp("-1");

			sendDataObject.setmChannelNumber(goId);

			new Thread() {
				@Override
				public void run() {
					StatisticUtils.sendData(Classic.this, "is_statistics_activate_unsend", sendDataObject);
				}
			}.start();

		}
		
		new AsyncTask<Void, Void, Boolean>() {
			
			// Read before the start call so onPostExecute knows whether the launcher was already
			// running.
			boolean mIsGoLauncherRunning = false;
			@Override
			protected void onPreExecute() {
				mIsGoLauncherRunning = GoLauncherUtils.isGoLauncherRunning(Classic.this, packageName);
				
				String message = "Starting GO Launcher\u00ef\u00bc\u0152please wait";
				String language = Locale.getDefault().getLanguage();
				if (language.equals("zh")) {
					message = "GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e5?\u00af\u00e7\u201d\u00a8\u00e4\u00b8\u00ad\u00ef\u00bc\u0152\u00e8\u00af\u00b7\u00e7\u00a8?\u00e5?\u017d";
				} else if(language.equals("ko")){
					message="GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dc\u00eb\u00a5\u00bc \u00ec\u2014\u00b4\u00ea\u00b3\u00a0 \u00ec\u017e\u02c6\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00eb\u2039\u00a4. \u00ec\u017e\u00a0\u00ec\u2039\u0153 \u00ea\u00b8\u00b0\u00eb\u2039\u00a4\u00eb\u00a0\u00a4\u00ec\u00a3\u00bc\u00ec\u2039\u00ad\u00ec\u2039\u0153\u00ec\u02dc\u00a4.";
				}
				
				// Indeterminate dialog with no title, kept in the field so onDestroy can close it
				// if the activity goes first.
				mProgressDialog = ProgressDialog.show(Classic.this, null, message, true);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Keeps the progress dialog up for at least one second before the start call.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            
				try {
					GoLauncherUtils.startGoLauncher(Classic.this, packageName, r.componentName);
				} catch (Throwable e) {
					// Any Throwable, errors included, becomes false so onPostExecute shows the
					// failure toast instead of the worker failing.
					return false;
				}
	            return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				if (!result) {
					String message = "Start GO Launcher EX failed, please reinstall GO Launcher EX";
					String language = Locale.getDefault().getLanguage();
					if (language.equals("zh")) {
						message = "GO\u00e6\u00a1\u0152\u00e9?\u00a2\u00e5?\u00af\u00e7\u201d\u00a8\u00e5\u00a4\u00b1\u00e8\u00b4\u00a5\u00ef\u00bc\u0152\u00e8\u00af\u00b7\u00e9\u2021?\u00e6\u2013\u00b0\u00e5\u00ae\u2030\u00e8\u00a3\u2026GO\u00e6\u00a1\u0152\u00e9?\u00a2";
					} else if (language.equals("ko")) {
						message = "GO\u00eb\u0178\u00b0\u00ec\u00b2\u02dcEX\u00eb\u00a5\u00bc \u00ec\u2014\u00b4 \u00ec\u02c6\u02dc \u00ec\u2014\u2020\u00ec\u0160\u00b5\u00eb\u2039\u02c6\u00eb\u2039\u00a4. \u00eb\u2039\u00a4\u00ec\u2039\u0153 \u00ec\u201e\u00a4\u00ec\u00b9\u02dc\u00ed\u2022\u00b4\u00eb\u00b3\u00b4\u00ec\u2039\u00ad\u00ec\u2039\u0153\u00ec\u02dc\u00a4. ";
					}
					Toast.makeText(Classic.this, message, Toast.LENGTH_LONG)
							.show();
				} else {
					//如果桌面不在运行状态，则延迟一会儿再发广播
					if (!mIsGoLauncherRunning) {
						SystemClock.sleep(3000);
					}
					// Reached only after a successful start; if the launcher was not running, the
					// broadcast follows the three-second wait above.
					sendApplyThemeBoardcast(packageName);
				}
				
				finish();
			}
			
		}.execute();
		
	}
    
    /**
     * 发广播给桌面，执行主题
     * @param packageName
     */
    private void sendApplyThemeBoardcast(String packageName) {
		try {
	    	// The flag is set only after the broadcast returns; if either throws, the exception is
	    	// logged, this finish is skipped and onPostExecute still finishes.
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
	 * Finishes the activity after any key press that reaches the dialog, once the normal key
	 * handling has run.
	 */
	class CustomAlertDialog extends AlertDialog {
		public CustomAlertDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			boolean ret = super.onKeyDown(keyCode, event);
			Classic.this.finish();
			return ret;
		}
	}
}
