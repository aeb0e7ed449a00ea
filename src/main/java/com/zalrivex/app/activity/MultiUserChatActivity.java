/*
 * Lets the user create a group chat room from a name and a theme typed into two fields, and
 * reports the outcome with a toast.
 */
package com.zalrivex.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

/**
 * 创建群
 * 
 */
public class MultiUserChatActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(R.layout.activity_nultiuserchat);
		findView();
	}
	
	private void findView(){
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		final EditText et_name = (EditText) findViewById(R.id.et_name);
		final EditText et_theme = (EditText) findViewById(R.id.et_theme);
		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_name.getText().toString().trim();
				String theme = et_theme.getText().toString().trim();
				// Both values are trimmed first, so input made only of spaces counts as empty and
				// no room request is made.
				if(TextUtils.isEmpty(name) || TextUtils.isEmpty(theme)){
					Toast.makeText(MultiUserChatActivity.this, "输入有误", Toast.LENGTH_SHORT).show();
				}else{
					// createRoom runs on the click thread, and its boolean result alone picks the
					// toast; the second argument is a fixed literal, not user input.
					if(XmppConnectionManager.getInstance().createRoom(name, "123", theme)){
						Toast.makeText(MultiUserChatActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(MultiUserChatActivity.this, "创建失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
}
