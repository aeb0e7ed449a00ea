/*
 * Runs a whole login and logout cycle through Robolectric activities, using other users' XMPP
 * connections from TestSupport.other. Setup has bob add alice to his roster, then closes bob's
 * connection and the app's own, so the app starts logged out. The test then reaches LoginActivity
 * by logging out and checks both error toasts. It logs bob in and checks the saved credentials and
 * alice's online row. Finally it logs out again and checks that the connection and the stored
 * credentials are cleared.
 */
package com.zalrivex.app.activity;

import static com.zalrivex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.dao.SqliteMaster;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.io.File;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks run synchronously here, so a toast from local checks can be read as soon as this
	 * returns; anything that waits on a server reply still needs waitFor.
	 */
	private static void submit(LoginActivity a, String name, String password) {
		((EditText) a.findViewById(R.id.et_account)).setText(name);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		a.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Idling the main looper after the settings click runs the posted work that brings up the
	 * settings page, so login_out can be found. The returned intent is null if the logout click
	 * started no activity.
	 */
	private static Intent logoutFrom(MainActivity main) {
		main.findViewById(R.id.buttom_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.login_out).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void loginListsFriendsAndLogoutClears() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		new File(MyConst.GetLocalPath(ctx, "database/")).mkdirs();
		SqliteMaster.ValidateDbInfo(ctx);
		// bob 的好友 alice 在线
		XMPPConnection alice = other("alice"), bob = other("bob");
		bob.getRoster().createEntry("alice@localhost", "alice", null);
		// Type to means bob's subscription to alice's presence is in place, so bob's roster lists
		// her when the app later logs in as bob.
		waitFor("alice on bob's roster", () -> bob.getRoster().getEntry("alice@localhost") != null
				&& bob.getRoster().getEntry("alice@localhost").getType() == ItemType.to);
		bob.disconnect();
		// Logging out the app's shared connection is what makes MainActivity start logged out, as
		// the 未登录 check below expects.
		XmppConnectionManager.getInstance().logout();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent toLogin = logoutFrom(main);
		assertEquals("未登录", text(main, R.id.tv_account));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		submit(login, "bob", "");
		assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());
		submit(login, "nobody", "x");
		// An unknown account is only refused after a server round trip, so this toast is awaited
		// rather than asserted at once.
		waitFor("refused", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		submit(login, "bob", "pw");
		waitFor("login", login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Blanking the in-memory name first proves that the values are read back from the stored
		// config, not left over from login.
		AppUserInfo.Instance.UserName = "";
		AppUserInfo.Instance.ReadConfig(ctx);
		assertEquals("bob pw", AppUserInfo.Instance.UserName + " " + AppUserInfo.Instance.Password);

		Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
		// Presence is awaited before MainActivity is built, so the first contact row can already
		// show alice as online.
		waitFor("alice's presence", () -> roster.getPresence("alice@localhost").isAvailable());
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.buttom_constact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = main.findViewById(R.id.lv_friend);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("alice@localhost 在线", ((TextView) row.findViewById(R.id.tv_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_state)).getText());

		Intent again = logoutFrom(main);
		// The page still shows bob's JID after this logout, while the first logout, made with
		// nobody logged in, showed 未登录.
		assertEquals("bob@localhost", text(main, R.id.tv_account));
		assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
		assertNull(XmppConnectionManager.account);
		assertFalse(XmppConnectionManager.getInstance().getConnection().isConnected());
		AppUserInfo.Instance.ReadConfig(ctx);
		// Passes only if both are empty strings; a null in either field would put the word null
		// into the concatenation.
		assertEquals("", AppUserInfo.Instance.UserName + AppUserInfo.Instance.Password);
		alice.disconnect();
	}
}
