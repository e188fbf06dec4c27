package com.tallalix.black;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The theme's attach description, assets/attach.properties (type=an AttachInfo type code, and
 * url= for type 1), and the merge of the attached APK, shipped in assets as the pieces attach/0,
 * attach/1, ... in order.
 */
public class MergeUtil {

	private static final String ATTACH_INFO_FILE = "attach.properties";
	private static final String ATTACH_PIECE_PREFIX = "attach/";
	private static final String KEY_ATTACH_APK_MERGED = "attach_apk_merged";

	/** Null when the theme ships no attach description. */
	public static AttachInfo getAttachInfo(Context context) {
		Properties properties = new Properties();
		try {
			InputStream is = context.getAssets().open(ATTACH_INFO_FILE);
			try {
				properties.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
		AttachInfo ai = new AttachInfo();
		// A missing type reads as 0. A value that is not a number throws NumberFormatException out
		// of this method.
		ai.mAttachState = Integer.parseInt(properties.getProperty("type", "0").trim());
		if (ai.mAttachState == AttachInfo.ATTACH_TYPE_URL) {
			ai.mApkUrl = properties.getProperty("url");
		}
		// Once merged, there is no APK left to merge.
		if (ai.isAttachApk() && ThemeUtils.getPreferences(context).getBoolean(KEY_ATTACH_APK_MERGED, false)) {
			ai.mAttachState = 0;
		}
		return ai;
	}

	/**
	 * Off the main thread: merges the pieces, hands the APK to the package installer, then sends the
	 * handler a message, also when the merge failed.
	 */
	public static void doMergeFileTask(final Handler handler, final Context context) {
		new Thread() {
			@Override
			public void run() {
				File apk = mergeFile(context);
				if (apk != null) {
					// The flag is set before the installer opens, so getAttachInfo never offers
					// the merge again, even if the install is cancelled.
					ThemeUtils.putBoolean(context, KEY_ATTACH_APK_MERGED, true);
					ViewPageActivity.installApplication(context, apk.getPath());
				}
				// Message 0 is sent whether or not an APK was made, so the handler cannot count on
				// one existing.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Pieces are appended in index order until the first missing one, so a gap ends the merge.
	 * With attach/0, attach/1 and attach/3, only the first two are written.
	 */
	private static File mergeFile(Context context) {
		// The same file name is used each time, so a new merge overwrites the last one.
		File apk = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "_attach.apk");
		int pieces = 0;
		try {
			OutputStream os = new FileOutputStream(apk);
			try {
				while (true) {
					InputStream is;
					try {
						is = context.getAssets().open(ATTACH_PIECE_PREFIX + pieces);
					} catch (FileNotFoundException e) {
						break;
					}
					FileUtil.copy(is, os);
					pieces++;
				}
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// With no attach/0, an empty file is left behind and null is returned.
		return pieces > 0 ? apk : null;
	}
}
