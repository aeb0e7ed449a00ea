/*
 * Chat-side helpers that strip the resource from JIDs, keep one session row per sender and
 * receiver pair, store messages in the local database and check connectivity. Both database
 * writers use the DBHelper singleton's writable database.
 */
package com.zalrivex.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrivex.app.bean.DBHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class ToolUtils {

	/**
	 * 完整 JID 转为 bare JID（去掉资源）
	 */
	public static String dealString(String jid) {
		// Example: "user@host/phone" becomes "user@host"; an address without a resource comes back
		// unchanged.
		return StringUtils.parseBareAddress(jid);
	}

	/**
	 * 更新会话：每对 (from, to) 一行，更新类型、内容和时间（毫秒）
	 */
	public static void updateSession(Context context, String from, String to, String type, String content) {
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("session_type", type);
		values.put("session_content", content);
		// The time is stored as a decimal string of epoch milliseconds, not as an integer column
		// value.
		values.put("session_time", String.valueOf(System.currentTimeMillis()));
		// The pair is matched in this order only, so (a, b) and (b, a) are separate sessions.
		String[] args = new String[] { from, to };
		Cursor cursor = db.query("table_session", new String[] { "session_id" },
				"session_from=? and session_to=?", args, null, null, null);
		// The cursor is only needed to know whether a row exists, so it is closed before the
		// update or insert.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		if (exists) {
			db.update("table_session", values, "session_from=? and session_to=?", args);
		} else {
			// from and to are added only on insert; on update the matching row already holds them
			// and they stay unchanged.
			values.put("session_from", from);
			values.put("session_to", to);
			db.insert("table_session", null, values);
		}
	}

	/**
	 * 保存消息；account 为对方账号，消息来自对方即为收到的消息
	 */
	public static void saveMessage(Context context, Message msg, String account) {
		String from = dealString(msg.getFrom());
		ContentValues values = new ContentValues();
		values.put("msg_from", from);
		values.put("msg_to", dealString(msg.getTo()));
		values.put("msg_type", msg.getType().toString());
		values.put("msg_content", msg.getBody());
		// Incoming means the bare sender equals the bare account, e.g. account "x@h/r" and sender
		// "x@h/s" both reduce to "x@h" and give 1.
		values.put("msg_iscoming", dealString(account).equals(from) ? 1 : 0);
		values.put("msg_date", String.valueOf(System.currentTimeMillis()));
		DBHelper.getInstance(context).getWritableDatabase().insert("table_msg", null, values);
	}

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkStatusOK(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which reads as not
		// connected.
		return info != null && info.isConnected();
	}
}
