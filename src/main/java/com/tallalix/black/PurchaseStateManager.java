/*
 * Stores whether the view pages are being shown for the first time, in a private SharedPreferences
 * file named after the given package name; isFirstShowViewPage reads the flag and
 * saveFirstShowViewPage writes it.
 */
package com.tallalix.black;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseStateManager {
	public static final String KEY_VIEW_PAGE_FIRST_SHOW = "key_view_page_first_show";
	
	private Context mContext;
	private String mPkgName = "";
	
	public PurchaseStateManager(Context context, String pkgName) {
		mContext = context;
		mPkgName = pkgName;
	}
	
	public boolean isFirstShowViewPage() {
	    SharedPreferences sharedPreferences = mContext.getSharedPreferences(mPkgName, Context.MODE_PRIVATE);
	    // With no saved value yet the answer is true.
	    boolean isFirst = sharedPreferences.getBoolean(KEY_VIEW_PAGE_FIRST_SHOW, true);
		return isFirst;
	}
	
	public void saveFirstShowViewPage(boolean isFirst) {
	    SharedPreferences sharedPreferences = mContext.getSharedPreferences(mPkgName, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putBoolean(KEY_VIEW_PAGE_FIRST_SHOW, isFirst);
	    // commit writes the value synchronously before returning.
	    editor.commit();
	}
}
