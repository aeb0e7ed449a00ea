/*
 * Records friends' online state in the buddy table as presence packets arrive. Only available and
 * unavailable presences are used; group-chat presences and the account's own presence are ignored.
 * An existing row is updated, and an unknown sender gets a new row.
 */
package com.zalrivex.app.listener;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrivex.app.bean.DBHelper;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 监听好友上下线，把在线状态记到 buddy 表
 */
public class FriendsPacketListener implements PacketListener {

	/**
	 * The state is stored in the column named "sort", as the text "online" or "offline".
	 */
	private static final String STATE_COLUMN = "sort";
	private static final String ONLINE = "online";
	private static final String OFFLINE = "offline";

	private Context context;

	public FriendsPacketListener(Context context) {
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		// The listener must be registered only for Presence packets. Any other packet type throws
		// ClassCastException here.
		Presence presence = (Presence) packet;
		Presence.Type type = presence.getType();
		// 只处理上线、下线；群聊成员的出席不是好友
		if ((type != Presence.Type.available && type != Presence.Type.unavailable)
				|| presence.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
			return;
		}
		String from = ToolUtils.dealString(presence.getFrom());
		if (from == null || from.equals(XmppConnectionManager.account)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(STATE_COLUMN, type == Presence.Type.available ? ONLINE : OFFLINE);
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		String[] args = new String[] { from };
		Cursor cursor = db.query("buddy", new String[] { "_id" }, "account=?", args, null, null, null);
		// The existence check picks between update and insert, so each account keeps a single row.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		if (exists) {
			db.update("buddy", values, "account=?", args);
		} else {
			values.put("account", from);
			// A new row's name is the local part of the account, for example "bob@host" gives
			// "bob".
			values.put("name", StringUtils.parseName(from));
			db.insert("buddy", null, values);
		}
	}
}
