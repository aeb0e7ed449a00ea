package com.zalrivex.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrivex.o2o.community.yh.custom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	private void tab(int button, String title, int list) {
		main.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		assertFalse(main.findViewById(button).isEnabled());
		assertNotNull(main.findViewById(list));
	}

	private void opens(int view, Class<?> target) {
		main.findViewById(view).performClick();
		assertEquals(target.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabsAndEntries() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View news = main.findViewById(R.id.buttom_news);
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
	}
}
