/*
 * Exposes DBHelper's sms table through a content provider. insert and query go straight to that
 * table whatever Uri is passed. Each insert notifies observers of the fixed uri. delete and update
 * change nothing and return 0, and getType returns null.
 */
package com.zalrivex.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalrivex.app.bean.DBHelper;

/**
 * 文件/消息记录（DBHelper 的 sms 表）
 */
public class SmsProvider extends ContentProvider {

	public static final Uri uri = Uri.parse("content://com.zalrivex.app.provider.SmsProvider/sms");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri u, ContentValues values) {
		long id = DBHelper.getInstance(getContext()).getWritableDatabase().insert("sms", null, values);
		// The notification lets cursors observing uri know to re-query after each insert.
		getContext().getContentResolver().notifyChange(uri, null);
		// When the insert fails, SQLiteDatabase.insert returns -1 and the returned Uri ends in
		// "/-1".
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri u, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return DBHelper.getInstance(getContext()).getReadableDatabase()
				.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri u) {
		return null;
	}

	@Override
	public int delete(Uri u, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri u, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
