/*
 * Plain holder for one found launcher: its component, label and package name, filled by the
 * launcher lookup.
 */
package com.tallalix.black;

import android.content.ComponentName;

public class Result {
	public boolean isExist;
	public ComponentName componentName;
	public String labelName;
	public String packageName;
}
