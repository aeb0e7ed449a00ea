/*
 * Reads the installed package's versionCode from the PackageManager, logging and returning 0 when
 * the package's own name cannot be resolved.
 */
package com.zalrivex.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppInfoUtils {

	/**
	 * 当前安装的版本号（清单里的 versionCode）
	 */
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("zalrivex", e.getMessage());
			return 0;
		}
	}
}
