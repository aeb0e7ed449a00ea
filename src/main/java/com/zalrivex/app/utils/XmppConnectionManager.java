/*
 * Keeps the app's single XMPP connection, built lazily from the IMAddress and IMPort preferences,
 * and records the logged-in bare JID in a static field. login and logout are synchronized on the
 * manager so they never interleave, and login reuses the same connection object, ending a previous
 * session before reconnecting. createRoom works on whatever connection and account are current and
 * turns any failure into false.
 */
package com.zalrivex.app.utils;

import android.util.Log;

import com.zalrivex.app.activity.MainApplication;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * IM 连接管理：整个应用共用一个 XMPPConnection
 */
public class XmppConnectionManager {

	/** 当前登录的账号（bare JID），未登录为 null */
	public static String account;

	private static XmppConnectionManager mInstance;
	private XMPPConnection connection;

	/**
	 * Created under the class lock, so concurrent first calls share one instance.
	 */
	public synchronized static XmppConnectionManager getInstance() {
		if (mInstance == null) {
			mInstance = new XmppConnectionManager();
		}
		return mInstance;
	}

	/**
	 * 取得连接（按 IMAddress / IMPort 配置创建，不连接）
	 */
	public synchronized XMPPConnection getConnection() {
		// Configuration is read only on first use, with localhost and 5222 when the preferences
		// are missing; later changes to IMAddress or IMPort do not reach an existing connection.
		if (connection == null) {
			MainApplication app = MainApplication.getInstance();
			String host = PreferenceUtils.getString(app, "IMAddress", "localhost");
			int port = PreferenceUtils.getInt(app, "IMPort", 5222);
			ConnectionConfiguration config = new ConnectionConfiguration(host, port);
			config.setSASLAuthenticationEnabled(true);
			config.setSecurityMode(SecurityMode.disabled);
			// With automatic reconnection off, a dropped or closed connection stays down until
			// login sees isConnected false and calls connect again.
			config.setReconnectionAllowed(false);
			connection = new XMPPConnection(config);
		}
		return connection;
	}

	/**
	 * 连接并登录，成功返回 true（在后台线程调用）
	 */
	public synchronized boolean login(String user, String password) {
		XMPPConnection conn = getConnection();
		try {
			// 换账号登录：先断开原来的登录
			if (conn.isAuthenticated()) {
				conn.disconnect();
			}
			if (!conn.isConnected()) {
				conn.connect();
			}
			conn.login(user, password);
			// getUser gives the full JID with resource; keeping the bare form lets callers compare
			// against values such as "name@localhost".
			account = StringUtils.parseBareAddress(conn.getUser());
			Log.i("zalrivex", "IM登录成功：" + account);
			return true;
		} catch (Exception e) {
			Log.e("zalrivex", "IM登录失败：" + user, e);
			// 认证失败后的流不能再登录，断开以便下次重新连接
			conn.disconnect();
			account = null;
			return false;
		}
	}

	/**
	 * 注销：断开连接
	 */
	public synchronized void logout() {
		getConnection().disconnect();
		account = null;
	}

	/**
	 * 创建群（房间 name@conference.服务器名），以账号名加入后提交配置
	 */
	public boolean createRoom(String name, String password, String theme) {
		try {
			XMPPConnection conn = getConnection();
			MultiUserChat muc = new MultiUserChat(conn, name + "@conference." + conn.getServiceName());
			// Needs a prior successful login, because the nickname is the local part of account.
			muc.join(StringUtils.parseName(account));
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_roomname", name);
			submitForm.setAnswer("muc#roomconfig_roomdesc", theme);
			// 有的服务器（如 Prosody）没有这个字段，设置了密码即受保护
			if (submitForm.getField("muc#roomconfig_passwordprotectedroom") != null) {
				submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);
			}
			// roomsecret carries the password, and persistentroom keeps the room alive after its
			// creator leaves.
			submitForm.setAnswer("muc#roomconfig_roomsecret", password);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			// Submitting the answer form is what unlocks a newly created room for other users.
			muc.sendConfigurationForm(submitForm);
			return true;
		} catch (Exception e) {
			Log.e("zalrivex", "创建群失败：" + name, e);
			return false;
		}
	}
}
