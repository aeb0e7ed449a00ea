/*
 * Tests the friend and group screens against a live local XMPP server: user search by text and by
 * QR scan, matching phone contacts with roster entries, adding a buddy so both rosters change, and
 * creating a password-protected room. A packet interceptor on the app connection records which
 * threads send user-search requests, so the tests can also check that lookups stay off the main
 * thread. Each test that needs the server first logs the app in as its own account through
 * loginApp.
 */
package com.zalrivex.app.activity;

import static com.zalrivex.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smackx.search.UserSearch;
import org.jivesoftware.smackx.muc.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Builds a fresh search screen, types the text and presses search; any result arrives
	 * asynchronously.
	 */
	private SearchActivity search(String text) {
		SearchActivity a = Robolectric.setupActivity(SearchActivity.class);
		((EditText) a.findViewById(R.id.et_buddy_account)).setText(text);
		a.findViewById(R.id.btn_search).performClick();
		return a;
	}

	/** 发出用户搜索请求的线程：界面线程不做网络查询 */
	private final Set<Thread> searchThreads = ConcurrentHashMap.newKeySet();

	private void watchSearch() {
		// Fires only for UserSearch packets sent on the app's shared connection.
		XmppConnectionManager.getInstance().getConnection().addPacketInterceptor(p -> searchThreads.add(Thread.currentThread()),
				new PacketTypeFilter(UserSearch.class));
	}

	private void assertNotOnUiThread() {
		// Checked non-empty first, since with no recorded search the next assertion would pass
		// trivially.
		assertFalse(searchThreads.isEmpty());
		assertFalse("search on the UI thread", searchThreads.contains(Looper.getMainLooper().getThread()));
	}

	private void assertInfo(Activity a, String jid) {
		// 后台查询后才打开；先前的意图（扫码、权限请求）留在下面
		waitFor("buddy info", () -> shadowOf(a).peekNextStartedActivity() != null
				&& shadowOf(a).peekNextStartedActivity().hasExtra("account"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), i.getComponent().getClassName());
		// The account extra carries the found user's bare JID.
		assertEquals(jid, i.getStringExtra("account"));
	}

	@Test
	public void searchFriend() {
		loginApp("alice");
		watchSearch();
		// Empty input starts nothing and shows no toast, so it is rejected before any request.
		assertNull(shadowOf(search("")).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
		assertInfo(search("carol"), "carol@localhost");
		search("nobody");
		// An unknown user gets a toast instead of the info screen.
		waitFor("not found", () -> "没有此用户".equals(ShadowToast.getTextOfLatestToast()));
		assertNotOnUiThread();
	}

	@Test
	public void scanFriend() throws Exception {
		loginApp("alice");
		grantAll();
		SearchActivity s = Robolectric.setupActivity(SearchActivity.class);
		s.findViewById(R.id.tv_sweep).performClick();
		ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
		// 1200 is the request code the search screen uses for the scanner.
		assertEquals(1200, req.requestCode);
		ActivityForScan scan = Robolectric.buildActivity(ActivityForScan.class, req.intent).setup().get();
		SurfaceView sv = scan.findViewById(R.id.preview_view);
		// Robolectric's fake surface never reports itself ready, so surfaceCreated is called by
		// hand to let the scanner open its camera.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		// Private field read by name; its preview size gives the frame dimensions.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// YUV 4:2:0 frame size, w*h luminance bytes then half as many chroma bytes, e.g. 640x480
		// gives 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// An h-by-h code fits the shorter side; its set modules become black (0) in the luminance
		// plane and everything else white (255).
		BitMatrix qr = new QRCodeWriter().encode("gokIMID:bob", BarcodeFormat.QR_CODE, h, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Columns from h onward are white padding to the right of the code.
				frame[y * w + x] = (byte) (x < h && qr.get(x, y) ? 0 : 255);
			}
		}
		// One decoded frame finishes the scanner with RESULT_OK and a result intent.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		assertInfo(s, "bob@localhost");
		// A cancelled scan with no data shows the same not-found toast.
		shadowOf(s).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		assertEquals("没有此用户", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stub contacts provider: every query returns the same three rows, whatever the selection.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Values are placed by position, so the caller's projection must list four columns in
			// the order these rows use.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Ann", "13800000002", 0, 1 });
			c.addRow(new Object[] { "Ben", "13800000001", 0, 2 });
			c.addRow(new Object[] { "Cat", "13912345678", 0, 3 });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void phoneContacts() throws Exception {
		loginApp("dave");
		watchSearch();
		PhoneNumberActivity refused = Robolectric.setupActivity(PhoneNumberActivity.class);
		// A denial with request code 6 only shows the permission toast.
		refused.onRequestPermissionsResult(6, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("请开启读取手机联系人权限", ShadowToast.getTextOfLatestToast());

		Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
		// Only the first contact's number is put in the roster, so that row is the one shown as
		// already added.
		roster.createEntry("13800000002@localhost", "13800000002", null);
		waitFor("roster", () -> roster.getEntry("13800000002@localhost") != null);
		// Registered before the screen starts, so its contacts query reaches the stub.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		grantAll();
		PhoneNumberActivity a = Robolectric.setupActivity(PhoneNumberActivity.class);
		ListView lv = a.findViewById(R.id.lv_phone_contact);
		waitFor("contacts", () -> lv.getAdapter() != null);
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			// Rows are built straight from the adapter, independent of how the list lays out.
			rows[i] = lv.getAdapter().getView(i, null, lv);
		}
		// Row 0 is already in the roster, row 1 can be added, and row 2 gets an invite instead.
		assertEquals("已添加", ((TextView) rows[0].findViewById(R.id.tv_already_add)).getText());
		assertEquals(View.GONE, rows[0].findViewById(R.id.btn_add).getVisibility());
		Button add = rows[1].findViewById(R.id.btn_add), invite = rows[2].findViewById(R.id.btn_add);
		assertEquals("添加", add.getText());
		assertEquals("邀请", invite.getText());
		add.performClick();
		assertInfo(a, "13800000001@localhost");
		invite.performClick();
		waitFor("sms", () -> shadowOf(a).peekNextStartedActivity() != null
				&& Intent.ACTION_SENDTO.equals(shadowOf(a).peekNextStartedActivity().getAction()));
		// Matching the contacts went through user search on a worker thread.
		assertNotOnUiThread();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The invite is an SMS to the third contact's number carrying the shared invite text.
		assertEquals("smsto:13912345678", sms.getDataString());
		assertEquals(a.getString(R.string.im_friends_sms_share), sms.getStringExtra("sms_body"));
	}

	@Test
	public void addFriend() throws Exception {
		// A separate client for the other account, so the change to its roster can be observed.
		Roster frank = other("frank").getRoster();
		loginApp("erin");
		Intent i = new Intent().putExtra("account", "frank@localhost").putExtra("rt", "ra");
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class, i).setup().get();
		a.findViewById(R.id.btn_addbuddy).performClick();
		// Success is reported at once and the info screen closes; both rosters then gain the entry
		// asynchronously.
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Roster erin = XmppConnectionManager.getInstance().getConnection().getRoster();
		waitFor("both rosters", () -> erin.getEntry("frank@localhost") != null
				&& frank.getEntry("erin@localhost") != null);
	}

	@Test
	public void createGroup() throws Exception {
		MultiUserChatActivity a = Robolectric.setupActivity(MultiUserChatActivity.class);
		Button submit = a.findViewById(R.id.btn_submit);
		submit.performClick();
		// An empty name is rejected before any server call, even while logged out.
		assertEquals("输入有误", ShadowToast.getTextOfLatestToast());

		loginApp("carol");
		// A timestamped name keeps rooms unique across runs, since persistent rooms outlive the
		// test.
		String room = "grp" + System.currentTimeMillis();
		((EditText) a.findViewById(R.id.et_name)).setText(room);
		((EditText) a.findViewById(R.id.et_theme)).setText("周末爬山");
		submit.performClick();
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		// Room info is read through another client, showing the configuration reached the server.
		RoomInfo info = MultiUserChat.getRoomInfo(other("bob"), room + "@conference.localhost");
		assertEquals("周末爬山", info.getDescription());
		assertTrue(info.isPasswordProtected());

		// After logout, account is null, so creating another room reports failure.
		XmppConnectionManager.getInstance().logout();
		((EditText) a.findViewById(R.id.et_name)).setText(room + "b");
		submit.performClick();
		assertEquals("创建失败", ShadowToast.getTextOfLatestToast());
	}
}
