/*
 * Each start request gets its own thread. That thread downloads to external storage, passes the
 * file to ViewPageActivity.installApplication, and stops the service for its own start id. Binding
 * is not supported, so onBind returns null.
 */
package com.tallalix.black;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at the "url" extra into external storage off the main thread, opens the
 * package installer on it, then stops.
 */
public class GoDownloadService extends Service {

	public static final String EXTRA_URL = "url";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra(EXTRA_URL);
		new Thread() {
			@Override
			public void run() {
				File apk = download(url);
				if (apk != null) {
					ViewPageActivity.installApplication(GoDownloadService.this, apk.getPath());
				}
				// stopSelf(startId) stops the service only if this was the latest start request,
				// so an earlier download finishing does not end a later one still running; it also
				// runs after a failed download.
				stopSelf(startId);
			}
		}.start();
		// Not sticky: if the process dies mid-download, the system does not restart the service
		// with a null intent.
		return START_NOT_STICKY;
	}

	private File download(String url) {
		HttpURLConnection conn = null;
		try {
			String name = Uri.parse(url).getLastPathSegment();
			// The file is named after the URL's last path segment, so .../go.apk gives go.apk; a
			// URL with no path segment falls back to the fixed name.
			File apk = new File(Environment.getExternalStorageDirectory(), name == null ? "GOLauncherEX.apk" : name);
			conn = (HttpURLConnection) new URL(url).openConnection();
			OutputStream os = new FileOutputStream(apk);
			try {
				FileUtil.copy(conn.getInputStream(), os);
			} finally {
				os.close();
			}
			return apk;
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure yields null, which makes the caller skip the installer.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
