/*
 * Shows an account passed in the "account" extra and offers to add it to the XMPP roster. The add
 * button gets a listener only when the "rt" extra equals "ra"; for any other value, pressing it
 * does nothing. Both the add and cancel paths close the screen.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 好友信息
 * 
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_info);
		final String account = getIntent().getStringExtra("account");
		((TextView) findViewById(R.id.tv_account)).setText(account);
		Button btn_addbuddy = (Button) findViewById(R.id.btn_addbuddy);
		if ("ra".equals(getIntent().getStringExtra("rt"))) {
			btn_addbuddy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//发送订阅请求，加入花名册
					try {
						// The nickname is the local part of the account from
						// StringUtils.parseName, for example "bob@host/res" gives "bob". Passing
						// null puts the entry in no group. The activity finishes whether or not
						// the entry was created.
						XmppConnectionManager.getInstance().getConnection().getRoster()
								.createEntry(account, StringUtils.parseName(account), null);
						Toast.makeText(InfoActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
					} catch (XMPPException e) {
						Toast.makeText(InfoActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
					}
					finish();
				}
			});
		}
		findViewById(R.id.btn_cancelbuddy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
