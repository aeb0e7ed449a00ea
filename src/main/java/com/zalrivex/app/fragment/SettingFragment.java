/*
 * Shows the current account and whether the connection is authenticated, and handles logout. When
 * logged in, logout blanks and saves the stored credentials and logs out of XMPP. In every case it
 * then opens LoginActivity.
 */
package com.zalrivex.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrivex.app.activity.LoginActivity;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

/**
 * 我：账号、在线状态、注销
 */
public class SettingFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine, container, false);
		TextView tv_account = (TextView) view.findViewById(R.id.tv_account);
		TextView tv_state = (TextView) view.findViewById(R.id.tv_state);
		String account = XmppConnectionManager.account;
		tv_account.setText(account != null ? account : "未登录");
		// The state is read once when the view is created and is not refreshed afterwards.
		boolean online = XmppConnectionManager.getInstance().getConnection().isAuthenticated();
		tv_state.setText(online ? "在线" : "离线");
		view.findViewById(R.id.login_out).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Credentials are cleared only when an account is logged in. The login screen
				// opens either way.
				if (XmppConnectionManager.account != null) {
					AppUserInfo.Instance.UserName = "";
					AppUserInfo.Instance.Password = "";
					AppUserInfo.Instance.SaveConfig(getActivity());
					XmppConnectionManager.getInstance().logout();
				}
				// The hosting activity is not finished, so the login screen stacks on top of it.
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
		return view;
	}
}
