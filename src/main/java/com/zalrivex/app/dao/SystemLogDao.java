/*
 * Appends one SystemLog row holding the current local time and the given text. The database is
 * opened and closed on each call.
 */
package com.zalrivex.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.helper.MyConst;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 系统日志（应用数据库的 SystemLog 表）
 */
public class SystemLogDao {

	public static void InsertSystemLog(Context ctx, String text) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"), null);
		try {
			ContentValues values = new ContentValues();
			// The time is stored as text in "yyyy-MM-dd HH:mm:ss" form, which sorts in time order
			// as a string. The autoincrement Id also records insertion order.
			values.put("LogTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			values.put("LogText", text);
			db.insert("SystemLog", null, values);
		} finally {
			db.close();
		}
	}
}
