/*
 * Holds app settings in one shared instance and persists them as Name/Value rows. Both directions
 * use reflection: each entry in Names is looked up as a public String field of the same name.
 * ReadConfig copies matching rows into the fields, and SaveConfig writes every listed field back
 * with replace.
 */
package com.zalrivex.app.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.helper.MyConst;

import java.io.File;
import java.util.Arrays;

/**
 * 应用配置，按 Name/Value 存在应用数据库的 ConfigSet 表中
 */
public class ConfigSet {

	public static final ConfigSet Instance = new ConfigSet();

	/**
	 * Every entry must exactly match a public String field below, because getField only finds
	 * public fields. A name with no field throws NoSuchFieldException, which surfaces as
	 * IllegalStateException.
	 */
	private static final String[] Names = {"link1", "link2", "link3", "link4", "link5", "link6", "testFlag",
			"AppLoginLink", "TermInfoUpdateLink", "SplashImageUrl", "SplashImageSize", "VersionCode", "VersionUrl",
			"CurrentSplashImageName", "AppStorePath"};

	public String link1 = "";
	public String link2 = "";
	public String link3 = "";
	public String link4 = "";
	public String link5 = "";
	public String link6 = "";
	public String testFlag = "";
	public String AppLoginLink = "";
	public String TermInfoUpdateLink = "";
	public String SplashImageUrl = "";
	public String SplashImageSize = "";
	public String VersionCode = "";
	public String VersionUrl = "";
	public String CurrentSplashImageName = "";
	public String AppStorePath = "";

	/**
	 * 启动配置的地址
	 */
	public String getUrlForSplash(Context ctx) {
		return MyConst.AppServerUrl + "AppConfig/splash.json";
	}

	/**
	 * 从数据库读取配置；数据库还不存在时保持原值
	 */
	public void ReadConfig(Context ctx) {
		File file = new File(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"));
		if (!file.exists()) {
			return;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.query("ConfigSet", new String[]{"Name", "Value"}, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				// Rows whose Name is not listed are skipped, so extra rows in the table do not
				// break reading.
				if (Arrays.asList(Names).contains(name)) {
					// A NULL Value sets the field to null rather than an empty string.
					ConfigSet.class.getField(name).set(this, cursor.getString(1));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
			db.close();
		}
	}

	/**
	 * 保存配置到数据库
	 */
	public void SaveConfig(Context ctx) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(MyConst.GetLocalPath(ctx, "database/", "db.sqlite"), null);
		try {
			for (String name : Names) {
				ContentValues values = new ContentValues();
				values.put("Name", name);
				// All listed fields are written on each save, empty ones included. A null field is
				// stored as SQL NULL.
				values.put("Value", (String) ConfigSet.class.getField(name).get(this));
				db.replace("ConfigSet", null, values);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			db.close();
		}
	}
}
