/*
 * Both public methods pass a fixed enabled state to one private helper. The helper builds the
 * ComponentName from the package and class name and asks the PackageManager to store that state
 * for it. The state stays in place until something sets it again.
 */
package com.tallalix.black;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns a component of a package on or off without killing the app.
 */
public class ComponentUtils {

	public static void enableComponent(Context context, String pkg, String className) {
		setComponentEnabled(context, pkg, className, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disableComponent(Context context, String pkg, String className) {
		setComponentEnabled(context, pkg, className, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setComponentEnabled(Context context, String pkg, String className, int state) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(pkg, className),
				state, PackageManager.DONT_KILL_APP);
	}
}
