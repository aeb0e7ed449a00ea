/*
 * Lists every roster entry of the current XMPP connection with an online or offline label, through
 * a two-column SimpleAdapter. The list is a snapshot taken when the view is created and does not
 * follow later presence changes.
 */
package com.zalrivex.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 联系人：花名册中的好友及在线状态
 */
public class BuddyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_buddy, container, false);
		ListView lv_friend = (ListView) view.findViewById(R.id.lv_friend);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
		for (RosterEntry entry : roster.getEntries()) {
			Map<String, String> item = new HashMap<String, String>();
			// The full user JID is shown as the name.
			item.put("name", entry.getUser());
			// Smack returns an unavailable presence when nothing is known about a user, so such
			// friends show as offline.
			item.put("state", roster.getPresence(entry.getUser()).isAvailable() ? "在线" : "离线");
			data.add(item);
		}
		lv_friend.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.item_buddy,
				new String[] { "name", "state" }, new int[] { R.id.tv_name, R.id.tv_state }));
		return view;
	}
}
