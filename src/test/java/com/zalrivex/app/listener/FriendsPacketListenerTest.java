/*
 * Checks that the buddy table's sort column follows a friend's presence. carol adds FRIEND and
 * waits until the subscription has type to, then sets up a MainActivity, which registers a
 * FriendsPacketListener. The friend's account is then disconnected and reconnected, and the row
 * must read offline and then online. state reads that single column.
 */
package com.zalrivex.app.listener;

import static com.zalrivex.app.TestSupport.*;

import android.database.Cursor;

import com.zalrivex.app.activity.MainActivity;
import com.zalrivex.app.bean.DBHelper;
import com.zalrivex.app.utils.XmppConnectionManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FriendsPacketListenerTest {

	private static final String FRIEND = "13800000001@localhost";

	private static String state() {
		Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("buddy", new String[] { "sort" }, "account=?", new String[] { FRIEND }, null, null, null);
		// Gives null while no row exists for FRIEND, and "offline".equals(null) is false, so the
		// waits below keep going until the row appears.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void friendGoingOfflineAndOnlineUpdatesBuddyRow() throws Exception {
		loginApp("carol");
		XMPPConnection friend = other("13800000001");
		Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
		roster.createEntry(FRIEND, "13800000001", null);
		waitFor("subscribed", () -> roster.getEntry(FRIEND) != null && roster.getEntry(FRIEND).getType() == ItemType.to);
		// The activity is built only after the subscription is in place and is never destroyed, so
		// its listener stays registered for the rest of the test.
		Robolectric.buildActivity(MainActivity.class).setup();
		friend.disconnect();
		waitFor("offline", () -> "offline".equals(state()));
		// The variable is reused, so the final disconnect closes this second connection.
		friend = other("13800000001");
		waitFor("online", () -> "online".equals(state()));
		friend.disconnect();
	}
}
