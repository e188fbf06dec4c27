/*
 * Describes an attachment by a state code and a URL; each is... method compares mAttachState with
 * one ATTACH_TYPE constant. Classic gets it from MergeUtil.getAttachInfo and only branches on
 * isAttachApk.
 */
package com.tallalix.black;

public class AttachInfo {

	/** 下载文件URL*/
	public static final int ATTACH_TYPE_URL = 1;
	/**下载APK文件*/
	public static final int ATTACH_TYPE_APK = 2;
	/** 类型为跳转到OLLEH MARKET的下载对话框 */
	public static final int ATTACH_TYPE_KTOLLEHMARKET = 3;
	/** 类型为跳转到KOTS的下载对话框 */
	public static final int ATTACH_TYPE_GOTO_KOTS = 5;
	/** 类型为跳转到KOOZ的下载对话框 */
	public static final int ATTACH_TYPE_GOTO_KOOZ = 6;
	
	public String mApkUrl = null;
	/**
	 * Defaults to 0, which matches no ATTACH_TYPE constant, so every check returns false until the
	 * state is set.
	 */
	public int mAttachState = 0;
	
	public boolean isAttachApk() {
		return mAttachState == ATTACH_TYPE_APK;
	}
	
	public boolean isGotoKTOllehMarket() {
		return mAttachState == ATTACH_TYPE_KTOLLEHMARKET;
	}
	
	public boolean isGotoKOTS() {
		return mAttachState == ATTACH_TYPE_GOTO_KOTS;
	}
	
	public boolean isGotoKOOZ() {
		return mAttachState == ATTACH_TYPE_GOTO_KOOZ;
	}
}
