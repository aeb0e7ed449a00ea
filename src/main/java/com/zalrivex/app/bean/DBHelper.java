/*
 * Opens the app's SQLite database "sms.db" and creates its five tables the first time the database
 * is opened. getInstance shares a single helper across the process.
 */
package com.zalrivex.app.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "sms.db";
	private static final int DB_VERSION = 1;
	private static DBHelper mInstance;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public DBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * The first caller's context is kept for the life of the process. Later calls return that same
	 * helper whatever context they pass.
	 */
	public synchronized static DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		return mInstance;
	}

	public void onCreate(SQLiteDatabase db) {
		// Every statement uses "if not exists", so running onCreate against an existing database
		// leaves the present tables and their rows as they are.
		String sql = "create table if not exists table_msg(msg_id integer primary key autoincrement,msg_from text,msg_to text,msg_type text," +
				"msg_content text,msg_iscoming integer,msg_date text,msg_isreaded text,msg_bak1 text,msg_bak2 text,msg_bak3 text," +
				"msg_bak4 text,msg_bak5 text,msg_bak6 text);";
		String sql_session = "create table if not exists table_session(session_id integer primary key AUTOINCREMENT,session_from text,session_type text,session_time text," +
				"session_to text,session_content text,session_isdispose text);";
		String sql_sys_notice = "create table if not exists table_sys_notice(sys_notice_id integer primary key AUTOINCREMENT," +
				"sys_notice_type text,sys_notice_from text,sys_notice_from_head text,sys_notice_content text,sys_notice_isdispose text);";
		String sms = "create table if not exists sms (" + "_id integer primary key autoincrement, "
				+ "from_account text, to_account text, time long, body text, path text, session_id text,type text"
				+ ")";
		String buddy = "create table if not exists buddy (_id integer primary key autoincrement, "
				+ "account text, name text, sort text,sign text" + ");";
		db.execSQL(sql);
		db.execSQL(sql_session);
		db.execSQL(sql_sys_notice);
		db.execSQL(sms);
		db.execSQL(buddy);
	}

	/**
	 * A version change runs no statements here, so the tables keep the layout that onCreate gave
	 * them.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
