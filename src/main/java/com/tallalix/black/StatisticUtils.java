package com.tallalix.black;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Reads the device facts of a statistics record and posts records to the statistics server,
 * whose address is the string statistics_url.
 */
public class StatisticUtils {

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null device id is sent as the empty string.
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			// the phone refuses the device id
			return "";
		}
	}

	public static String getCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm.getSimCountryIso();
		// With no SIM country, the default locale's country is used, and that may be empty too.
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getCountry();
		}
		return country;
	}

	public static String getPackName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Posts the record, form-encoded, and sets the preference named by key to false only when the
	 * server accepted it. Runs on the caller's thread.
	 */
	public static void sendData(Context context, String key, StatisticBean bean) {
		HttpURLConnection conn = null;
		try {
			String body = "imei=" + encode(bean.mImei) + "&country=" + encode(bean.mCountry)
					+ "&pkgname=" + encode(bean.mPackageName) + "&install=" + encode(bean.mInstall)
					+ "&activate=" + encode(bean.mActivate) + "&driveinstall=" + encode(bean.mDriveInstall)
					+ "&channel=" + encode(bean.mChannelNumber)
					+ "&installtime=" + encode(bean.mInstallTimestamp)
					+ "&paysuccesstime=" + encode(bean.mPaySuccessTimestamp);
			URL url = new URL(context.getString(R.string.statistics_url));
			conn = (HttpURLConnection) url.openConnection();
			// Fifteen-second connect and read timeouts bound how long the calling thread blocks.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// Any other status, or an exception, leaves the preference as it was, so a caller that
			// checks it will send the record again.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ThemeUtils.putBoolean(context, key, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * A null value becomes an empty value, not the text "null".
	 */
	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
