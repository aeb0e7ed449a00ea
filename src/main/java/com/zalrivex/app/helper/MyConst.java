/*
 * Holds the app server base URL, folder names, and helpers for building paths under the app's
 * external storage folder. It also has a stream copy helper and a fire-and-forget IM login.
 */
package com.zalrivex.app.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyConst {

	// 应用服务器地址（启动配置、升级包）
	public static final String AppServerUrl = "http://app.example:9099/";
	public static final String MissingPath = "missing/";
	public static final String MissingPage = "missing.html";
	public static final String TempPath = "temp/";

	/**
	 * 应用在存储卡上的目录，以“/”结尾
	 */
	public static String GetAppStoragePath(Context ctx) {
		// The result is the external storage root, then a fixed folder, then the package name,
		// always ending in "/".
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/zalrivex/" + ctx.getPackageName() + "/";
	}

	/**
	 * 应用目录下的路径，各部分依次拼接
	 */
	public static String GetLocalPath(Context ctx, String... parts) {
		// Parts are joined with no separators added. For example, GetLocalPath(ctx, "database/",
		// "db.sqlite") gives the storage path plus "database/db.sqlite", so each folder part must
		// end in "/".
		StringBuilder path = new StringBuilder(GetAppStoragePath(ctx));
		for (String part : parts) {
			path.append(part);
		}
		return path.toString();
	}

	/**
	 * 复制流，完成后关闭两端
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Both streams are closed even if copying fails, so callers must not reuse them.
			in.close();
			out.close();
		}
	}

	/**
	 * 后台登录 IM
	 */
	public static void startLoginIM(Context ctx, final String user, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result is only logged, and nothing is reported back to the caller.
				boolean ok = XmppConnectionManager.getInstance().login(user, password);
				Log.i("zalrivex", "IM登录" + (ok ? "成功：" : "失败：") + user);
			}
		}).start();
	}
}
