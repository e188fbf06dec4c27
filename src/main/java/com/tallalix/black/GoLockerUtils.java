/*
 * Reports whether the package GO_LOCKER_PKG is installed, by delegating to
 * NotificationActivity.isAppExist.
 */
package com.tallalix.black;

import android.content.Context;

public class GoLockerUtils {

	private static final String GO_LOCKER_PKG = "com.jiubang.goscreenlock";

	public static boolean isExistGoLocker(Context context) {
		return NotificationActivity.isAppExist(context, GO_LOCKER_PKG);
	}
}
