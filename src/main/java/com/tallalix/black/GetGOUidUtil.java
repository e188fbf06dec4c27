package com.tallalix.black;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * <br>功能简述:获取GO uid的类
 * <br>功能详细描述:
 */
public final class GetGOUidUtil {

	/**
	 * 旧版go包名
	 */
	private static final String GO_PKG_NAME = "com.gau.go.launcherex";

	/**
	 * os版go包名
	 */
	private static final String VOS_GO_PKG_NAME = "com.gau.go.launcherex.os";

	/**
	 * ARI go包名
	 */
	private static final String ARI_PKG_NAME = "com.launcher";

	/**
	 * <br>功能简述:如果手机中有多个go桌面，则权重顺序是 os版go-->ARI go-->旧版go
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param context
	 * @return
	 */
	public static String getLauncherUid(Context context){
		//如果手机中有多个go桌面，则权重顺序是 os版go-->ARI go-->旧版go
	    String str = getUid(context, VOS_GO_PKG_NAME);
		// The first non-empty uid wins, in the order os, ARI, old. The result is null if none is
		// found.
		if (str == null || "".equals(str)) {
			str = getUid(context, ARI_PKG_NAME);
			if(str == null || "".equals(str)){
				str = getUid(context, GO_PKG_NAME);
			}
		}
	    return str;
	}

	/**
	 * <br>功能简述:读取指定包名应用中raw/uid资源里的uid
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static String getUid(Context context, String pkgName) {
		String str = null;
		Context remoteContext = createRemoteContext(context, pkgName);
		if (remoteContext == null)
			return null;
		// Looks up raw resource "uid" in the other package. A missing resource gives id 0, which
		// returns null.
		int id = getResourceIdByFileName(remoteContext, "uid", "raw", pkgName);
		if (id <= 0)
			return null;
		InputStream is = remoteContext.getResources().openRawResource(id);
		if(is != null)
			str = getUidFromFile(is);
		return str;
	}

	/**
	 * <br>功能简述:根据文件名获取资源ID（该ID是唯一标识）
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param context
	 * @param resourceName
	 * @param resourceType
	 * @param packageName
	 * @return
	 */
	public static int getResourceIdByFileName(Context context,
			String resourceName, String resourceType, String packageName) {
		int id = -1;
		if (context == null || resourceName == null
				|| "".equals(resourceName) || resourceType == null
				|| "".equals(resourceType) || packageName == null
				|| "".equals(packageName)) {
			return id;
		}
		Resources res = context.getResources();
		id = res.getIdentifier(resourceName, resourceType, packageName);
		return id;
	}

	/**
	 * <br>功能简述:创建远程上下文
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static Context createRemoteContext(Context context, String pkgName) {
		if (context == null || pkgName == null || "".equals(pkgName))
			return null;

		Context remoteContext = null;
		try {
			// A missing package is caught and yields null, and getUid then returns null.
			remoteContext = context.createPackageContext(pkgName,Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return remoteContext;
	}

	/**
	 * <br>功能简述:从输入流读取uid，读取后关闭流
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param is
	 * @return
	 */
	public static String getUidFromFile(InputStream is) {

		String str = "";
		try {
			// A single read of at most 64 bytes. Longer content is cut off, and the bytes are
			// decoded with the default charset and trimmed.
			byte[] buffer = new byte[64];
			int size = is.read(buffer);
			if (size > 0) {
				str = new String(buffer, 0, size).trim();
				return str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns "" rather than null for an empty stream or a read error, so callers that only
		// test for null treat it as a uid.
		return str;
	}

}
