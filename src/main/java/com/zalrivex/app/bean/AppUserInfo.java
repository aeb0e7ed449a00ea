/*
 * Holds the logged-in app account in one shared instance and persists it as Name/Value rows.
 * ReadConfig loads the rows when the database file exists, and SaveConfig writes both fields back.
 * Login fills the fields and then saves; logout blanks them and then saves.
 */
package com.zalrivex.app.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.helper.MyConst;

import java.io.File;

/**
 * 当前登录的应用账号，按 Name/Value 存在应用数据库的 AppUserInfo 表中
 */
public class AppUserInfo {

	public static final AppUserInfo Instance = new AppUserInfo();

	public String UserName = "";
	public String Password = "";

	/**
	 * 从数据库读取账号；数据库还不存在时保持原值
	 */
	public void ReadConfig(Context ctx) {
		File file = new File(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"));
		if (!file.exists()) {
			return;
		}
		// The database is opened read-only, so reading never creates it. The AppUserInfo table
		// must already exist, which SqliteMaster.ValidateDbInfo ensures, or query throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.query("AppUserInfo", new String[]{"Name", "Value"}, null, null, null, null, null);
			while (cursor.moveToNext()) {
				// A NULL Value is read as an empty string. Names other than UserName and Password
				// are ignored.
				String value = cursor.getString(1) == null ? "" : cursor.getString(1);
				if ("UserName".equals(cursor.getString(0))) {
					UserName = value;
				} else if ("Password".equals(cursor.getString(0))) {
					Password = value;
				}
			}
			cursor.close();
		} finally {
			db.close();
		}
	}

	/**
	 * 保存账号到数据库
	 */
	public void SaveConfig(Context ctx) {
		// openOrCreateDatabase creates the file but no tables. ValidateDbInfo must have run before
		// the first save.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"), null);
		try {
			save(db, "UserName", UserName);
			save(db, "Password", Password);
		} finally {
			db.close();
		}
	}

	private void save(SQLiteDatabase db, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Value", value);
		// replace relies on Name being the primary key. Each name therefore keeps exactly one row,
		// and saving again overwrites the old value.
		db.replace("AppUserInfo", null, values);
	}
}
