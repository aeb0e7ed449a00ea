/*
 * Helpers that reach the application singleton for strings and the app storage path, delete whole
 * file trees, and save the server's link list into the config preferences.
 */
package com.zalrivex.app.utils;

import android.content.Context;

import com.zalrivex.app.activity.MainApplication;
import com.zalrivex.app.helper.MyConst;

import java.io.File;

public class UiUtils {

	/**
	 * 应用在存储卡上的目录
	 */
	public static String getSdcardPackagePath() {
		return MyConst.GetAppStoragePath(MainApplication.getInstance());
	}

	/**
	 * 删除文件或整个目录（连同目录本身）
	 */
	public static void deleteAllFiles(File file) {
		// listFiles returns null for a plain file or an unreadable directory, which ends the
		// recursion; children go first because a directory must be empty to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		file.delete();
	}

	public static String getString(int id) {
		return MainApplication.getInstance().getString(id);
	}

	/**
	 * 保存服务器下发的链接数组
	 */
	public static void setLinkArrayLoad(Context ctx, String linkArray) {
		// Stored under "LinkArray" exactly as received, without parsing.
		PreferenceUtils.putString(ctx, "LinkArray", linkArray);
	}
}
