/*
 * Collects an account and password and logs in to the IM server on a background thread. On success
 * it saves the credentials to AppUserInfo and opens MainActivity in a fresh task. On failure it
 * shows a toast and stays on the screen.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

/**
 * 登录
 */
public class LoginActivity extends Activity {

	private EditText et_account, et_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_account.getText().toString().trim();
				String password = et_password.getText().toString().trim();
				// Both values are trimmed before the check, so input made only of spaces counts as
				// empty.
				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, "账号或密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					login(name, password);
				}
			}
		});
	}

	/**
	 * 后台登录 IM：和启动页一样，前缀 + 账号 + 后缀 作为用户名和密码
	 */
	private void login(final String name, final String password) {
		final String username = getString(R.string.im_username_prefix) + name + getString(R.string.im_username_suffix);
		// The login call runs off the UI thread. Every view change is then posted back through
		// runOnUiThread, because the worker thread must not touch views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = XmppConnectionManager.getInstance().login(username, username);
				if (success) {
					// Credentials are stored only after a successful login, so a failed attempt
					// keeps whatever account was saved before.
					AppUserInfo.Instance.UserName = name;
					AppUserInfo.Instance.Password = password;
					AppUserInfo.Instance.SaveConfig(LoginActivity.this);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (success) {
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							// NEW_TASK together with CLEAR_TASK empties the back stack, so
							// pressing back in MainActivity does not return to the login screen.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
