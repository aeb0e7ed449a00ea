/*
 * Checks MainActivity's bottom tabs, its entries to other activities and how it registers presence
 * listeners on the shared connection. presenceListeners counts FriendsPacketListener keys in the
 * connection's private recvListeners map, read by reflection. The test compares that count before
 * setup, after setup and after destroy. tab and opens act on the main field, so it must be set
 * before either is called.
 */
package com.zalrivex.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrivex.app.listener.FriendsPacketListener;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	/**
	 * A clicked tab must change the title and become disabled, which marks it as the current tab,
	 * and the view for that tab must exist.
	 */
	private void tab(int button, String title, int list) {
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		assertFalse(main.findViewById(button).isEnabled());
		assertNotNull(main.findViewById(list));
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call sees the activity started by its
	 * own click; if the click started nothing, the result is null and this throws.
	 */
	private void opens(int view, Class<?> target) {
		main.findViewById(view).performClick();
		assertEquals(target.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private long presenceListeners() {
		// ReflectionHelpers.getField fails if the connection class has no field with this name.
		Map<?, ?> listeners = ReflectionHelpers.getField(XmppConnectionManager.getInstance().getConnection(), "recvListeners");
		return listeners.keySet().stream().filter(l -> l instanceof FriendsPacketListener).count();
	}

	@Test
	public void tabsAndEntries() {
		// The baseline is taken before setup, so the test measures only this activity: setup must
		// add exactly one listener and destroy must remove it.
		long listeners = presenceListeners();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		assertEquals(listeners + 1, presenceListeners());
		View news = main.findViewById(R.id.buttom_news);
		// The messages tab starts out disabled, that is, selected.
		assertFalse(news.isEnabled());
		tab(R.id.buttom_constact, "联系人", R.id.lv_friend);
		assertTrue(news.isEnabled());
		tab(R.id.buttom_setting, "我", R.id.login_out);
		assertTrue(main.findViewById(R.id.buttom_constact).isEnabled());
		tab(R.id.buttom_news, "消息", R.id.lv_news);
		opens(R.id.tv_add_contact, SearchActivity.class);
		opens(R.id.ll_01, SearchActivity.class);
		opens(R.id.ll_02, MultiUserChatActivity.class);
		main.findViewById(R.id.iv_back).performClick();
		assertTrue(main.isFinishing());
		controller.destroy();
		assertEquals(listeners, presenceListeners());
	}
}
