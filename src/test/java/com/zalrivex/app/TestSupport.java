/*
 * Shared helpers for the Robolectric tests: a polling wait that keeps the main looper drained, a
 * second XMPP client on localhost port 5222 for the far side of a chat, a bulk grant of the
 * runtime permissions the screens ask for, and a fresh login of the app's own connection.
 */
package com.zalrivex.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.zalrivex.app.utils.XmppConnectionManager;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.RuntimeEnvironment;

/** 测试共用：等待后台工作、另一端账号、权限、登录 */
public class TestSupport {

	/**
	 * Polls every 50 ms for up to 20 s, idling the main looper before each check so work posted to
	 * the UI thread becomes visible; the condition is tested once before any sleep.
	 */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop.
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static XMPPConnection other(String name) throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// The name doubles as password, with the fixed resource "other", matching how loginApp
		// signs in its own accounts.
		connection.login(name, name, "other");
		return connection;
	}

	public static void grantAll() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public static void loginApp(String name) {
		// Logging out first drops any earlier session, so each test holds a clean connection for
		// the given account.
		XmppConnectionManager.getInstance().logout();
		assertTrue("IM login as " + name, XmppConnectionManager.getInstance().login(name, name));
	}
}
