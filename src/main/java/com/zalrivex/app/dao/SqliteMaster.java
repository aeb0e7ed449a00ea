/*
 * Creates the tables the app database needs. Because of IF NOT EXISTS, repeated calls leave
 * existing tables and rows untouched. It has to run before AppUserInfo, ConfigSet or SystemLogDao
 * read or write.
 */
package com.zalrivex.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.helper.MyConst;

/**
 * 应用数据库的表结构
 */
public class SqliteMaster {

	/**
	 * 建立应用数据库缺少的表
	 */
	public static void ValidateDbInfo(Context ctx) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"), null);
		try {
			// Making Name the primary key is what lets replace keep one row per setting name.
			db.execSQL("CREATE TABLE IF NOT EXISTS ConfigSet(Name text primary key, Value text)");
			db.execSQL("CREATE TABLE IF NOT EXISTS AppUserInfo(Name text primary key, Value text)");
			db.execSQL("CREATE TABLE IF NOT EXISTS SystemLog(Id integer primary key autoincrement, LogTime text, LogText text)");
		} finally {
			db.close();
		}
	}
}
