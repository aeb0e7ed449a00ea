/*
 * Lists the sessions addressed to the logged-in account from table_session, newest first. Each row
 * shows the sender, the content and a formatted time.
 */
package com.zalrivex.app.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zalrivex.app.bean.DBHelper;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息：当前账号的会话，最新的在前
 */
public class NewsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		ListView lv_news = (ListView) view.findViewById(R.id.lv_news);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		String account = XmppConnectionManager.account;
		// With no logged-in account the query is skipped and the list stays empty.
		if (account != null) {
			// The pattern has no locale or time zone set, so the device defaults apply.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Cursor cursor = DBHelper.getInstance(getActivity()).getReadableDatabase().query("table_session",
					new String[] { "session_from", "session_content", "session_time" }, "session_to=?",
					new String[] { account }, null, null, "cast(session_time as integer) desc");
			while (cursor.moveToNext()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("from", cursor.getString(0));
				item.put("content", cursor.getString(1));
				// The stored text must parse as a long. A non-numeric value throws
				// NumberFormatException.
				item.put("time", format.format(new Date(Long.parseLong(cursor.getString(2)))));
				data.add(item);
			}
			cursor.close();
		}
		lv_news.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.fragment_news_item,
				new String[] { "from", "content", "time" },
				new int[] { R.id.user_name, R.id.content, R.id.tv_time }));
		return view;
	}
}
