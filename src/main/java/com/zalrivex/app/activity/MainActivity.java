/*
 * Hosts the main chat screen: three tab fragments (messages, contacts, settings) are swapped into
 * one container by the bottom buttons, and two XMPP listeners live as long as this activity.
 * onCreate must call findView before loadFragment, because loadFragment's setButton uses the
 * button fields. It must also fill menus first, since tab indexes 0, 1 and 2 map to the news,
 * buddy and setting fragments in that order, and the messages tab is shown first. Incoming file
 * offers are accepted, written under the external DCIM folder and recorded as message rows through
 * SmsProvider, while presence packets go to FriendsPacketListener. Both listeners are added in
 * onCreate and removed in onDestroy.
 */
package com.zalrivex.app.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrivex.app.fragment.BuddyFragment;
import com.zalrivex.app.fragment.NewsFragment;
import com.zalrivex.app.fragment.SettingFragment;
import com.zalrivex.app.listener.FriendsPacketListener;
import com.zalrivex.app.provider.SmsProvider;
import com.zalrivex.app.utils.ToolUtils;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class MainActivity extends FragmentActivity{
	public static final String TAG = "MainActivity";
	public static final String TAG_CONN = "MY_XMPP";
	/**
	 * Indexed by tab position; the order of the adds in onCreate fixes which fragment each click
	 * handler's index loads.
	 */
	private ArrayList<Fragment> menus = new ArrayList<Fragment>();
	/**
	 * The tab shown as selected; it is kept disabled, and setButton re-enables it when another tab
	 * is chosen.
	 */
	private View currentButton;//当前点击了的按钮
	//底部按钮
	private ImageButton mConstact , mNews , mSetting;
	private TextView tv_title ,tv_add_contact;//主页标题
	private XMPPConnection xmppConnection;
	private ImageView iv_back;
	private FriendsPacketListener friendsPacketListener;//上下线监听，界面销毁时移除
	private FileTransferManager fileTransferManager;
	private FileTransferListener fileTransferListener;//接收文件监听，界面销毁时移除
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		// Layouts and ids are found by name at runtime through getIdentifierByStr rather than
		// through generated constants.
		setContentView(getIdentifierByStr("activity_main_im", "layout"));//IM 聊天
		findView();

		//新消息
		NewsFragment newsFragment = new NewsFragment();
		menus.add(newsFragment);
		// 好友页面
		BuddyFragment buddyFragment = new BuddyFragment();
		menus.add(buddyFragment);
		// 设置页面
		SettingFragment settingFragment = new SettingFragment();
		menus.add(settingFragment);
		// 在内容区添加默认的fragment
		loadFragment(mNews, 0);
		initListener();
		receiverFile();//接收文件
		//监听上下线，更新数据库
		PacketFilter filter = new AndFilter(new PacketTypeFilter(Presence.class));
		xmppConnection = XmppConnectionManager.getInstance().getConnection();
		friendsPacketListener = new FriendsPacketListener(this);
		// The filter passes only Presence packets, so the friends listener sees online and offline
		// changes and nothing else.
		xmppConnection.addPacketListener(friendsPacketListener, filter);
	}

	/**
	 * Replaces whatever fragment is in the content container with menus[index], then moves the
	 * selected state to imageButton; the index and the button must belong to the same tab.
	 */
	private void loadFragment(ImageButton imageButton, int index) {
		FragmentManager fm = getSupportFragmentManager();
		// 开启Fragment事务
		FragmentTransaction ft = fm.beginTransaction();
		// 向容器内添加或替换Fragment
		ft.replace(getIdentifierByStr("fl_content", "id"), menus.get(index), "MainActivity");
		ft.commit();
		//设置按钮背景
		setButton(imageButton);
	}

	/**
	 * Returns the resource id for name in this app's package; Resources.getIdentifier gives 0 when
	 * no such resource exists.
	 */
	protected int getIdentifierByStr(String name , String defType){
		return getResources().getIdentifier(name, defType, getPackageName());
	}
	/**
	 * 寻找控键
	 */
	private void findView(){
		//底部标题
		mNews = (ImageButton)findViewById(getIdentifierByStr("buttom_news", "id"));
		mConstact = (ImageButton)findViewById(getIdentifierByStr("buttom_constact", "id"));
		mSetting = (ImageButton)findViewById(getIdentifierByStr("buttom_setting", "id"));
		tv_add_contact = (TextView) findViewById(getIdentifierByStr("tv_add_contact", "id"));
		tv_title = (TextView) findViewById(getIdentifierByStr("tv_title", "id"));
		iv_back = (ImageView) findViewById(getIdentifierByStr("iv_back", "id"));
	}
	
	/**
	 * 初始监听事件
	 */
	private void initListener(){
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mNews.setOnClickListener(newsOnClickListener);
		mConstact.setOnClickListener(constactOnClickListener);
		mSetting.setOnClickListener(settingOnClickListener);
		tv_add_contact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchActivity.class));
			}
		});
		// Both rows share addListener, which tells them apart by comparing the clicked view's id
		// with the ids looked up by name.
		findViewById(getIdentifierByStr("ll_01", "id")).setOnClickListener(addListener);
		findViewById(getIdentifierByStr("ll_02", "id")).setOnClickListener(addListener);
	}
	//消息
	private OnClickListener newsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_title.setText("消息");
			loadFragment(mNews, 0);
		}
	};
	//联系人
	private OnClickListener constactOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_title.setText("联系人");
			loadFragment(mConstact, 1);
		}
	};
	//设置
	private OnClickListener settingOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tv_title.setText("我");
			loadFragment(mSetting, 2);
		}
	};

	/**
	 * 添加好友・加入群的监听
	 */
	private OnClickListener addListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			//添加好友
			if(getIdentifierByStr("ll_01", "id") == id){
				startActivity(new Intent(MainActivity.this, SearchActivity.class));
			}
			// 加入群
			else if(getIdentifierByStr("ll_02", "id") == id){
				startActivity(new Intent(MainActivity.this, MultiUserChatActivity.class));
			}
		}
	};

	/**
	 * 设置按钮背景
	 * @param v
	 */
	private void setButton(View v){
		// Example: with mNews selected, tapping mConstact re-enables mNews and disables mConstact;
		// passing the button that is already selected just keeps it disabled. A disabled button
		// does not fire its click listener, so tapping the current tab again does not reload it.
		if(currentButton != null){
			if(currentButton.getId() != v.getId()){
				currentButton.setEnabled(true);
			}
		}
		v.setEnabled(false);
		currentButton = v;
	}
	/**
	 * 接受文件
	 */
	public void receiverFile() {
		fileTransferManager=new FileTransferManager(XmppConnectionManager.getInstance().getConnection());
		fileTransferListener = new FileTransferListener() {
			// 收到文件请求
			
			public void fileTransferRequest(FileTransferRequest request) {
					// The offer is accepted before the target file exists; the stream is then
					// written into the file created below.
					IncomingFileTransfer incomingFileTransfer=request.accept();
					try {
						String fileName = request.getFileName();
						if(fileName != null){
							// 只保留文件名，防止路径穿越
							fileName = new File(fileName).getName();
						}
						// The current time in milliseconds is put before the name so that repeated
						// names do not collide, e.g. time 12345 and name a.jpg give
						// .../DCIM/12345a.jpg.
						String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/"+System.currentTimeMillis()+fileName;
				        File file=new File(path);
				        if(!file.exists()){
				        	file.createNewFile();
				        }
				        incomingFileTransfer.recieveFile(file);
				        if(incomingFileTransfer.isDone()){//消息是否接受完成
				        	Log.i("info", "Done+"+"status:"+incomingFileTransfer.getStatus());
				        	Log.i("info", "Done+"+"process:"+incomingFileTransfer.getProgress());
				        }
				        // Only complete and error are handled here; any other status is left as it
				        // is, and the row below is still written.
				        if(incomingFileTransfer.getStatus().equals(FileTransfer.Status.complete)){
				        	Log.i(TAG,"接收完成");
				        }else if(incomingFileTransfer.getStatus().equals(FileTransfer.Status.error)){
				        	Log.i(TAG,"接收出错");
				        	incomingFileTransfer.cancel();
				        }
						// The row is inserted whatever the transfer status, with the saved file
						// path as its body and the request description as its type, so the chat
						// history points at the local file.
						ContentValues values = new ContentValues();
						values.put("body",path);
						values.put("from_account", ToolUtils.dealString(request.getRequestor()));
						values.put("time", System.currentTimeMillis());
						values.put("to_account", ToolUtils.dealString(XmppConnectionManager.account));
						values.put("session_id", ToolUtils.dealString(request.getRequestor()));
						values.put("type",request.getDescription());
						getContentResolver().insert(SmsProvider.uri, values);
						// Updates the conversation entry for this sender with the same description
						// and path as the inserted row.
						ToolUtils.updateSession(MainActivity.this, ToolUtils.dealString(request.getRequestor()), XmppConnectionManager.account, request.getDescription(), path);
					}catch(Exception e){
						// A failure before the insert, such as being unable to create the file, is
						// printed and dropped, so that offer leaves no message row.
						e.printStackTrace();
					}
			}
		};
		fileTransferManager.addFileTransferListener(fileTransferListener);
	}
	@Override
	protected void onDestroy() {
		// Removes the two listeners added in onCreate so that the shared connection and the
		// transfer manager stop calling back into a finished activity.
		super.onDestroy();
		xmppConnection.removePacketListener(friendsPacketListener);
		fileTransferManager.removeFileTransferListener(fileTransferListener);
	}
}
