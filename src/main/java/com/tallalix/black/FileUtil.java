/*
 * Small static helpers: dp-to-pixel conversion, a check that external storage is mounted, and the
 * stream copy that GoDownloadService and MergeUtil use to write files.
 */
package com.tallalix.black;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static int dip2px(float dipValue, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives
		// 4.5, plus 0.5 is 5.0, so 5 rather than a truncated 4.
		return (int) (dipValue * scale + 0.5f);
	}

	public static boolean isSDCardAvaiable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Copies the whole of is to os, then closes is. */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int size;
			// Loops until read reports end of stream; os stays open, and closing it is the
			// caller's job.
			while ((size = is.read(buffer)) > 0) {
				os.write(buffer, 0, size);
			}
		} finally {
			is.close();
		}
	}
}
