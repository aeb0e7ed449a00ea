/*
 * Lists the phone's address book numbers and shows, for each one, whether it matches a chat user
 * already in the roster, a user not yet added, or no user at all. Reading contacts needs
 * READ_CONTACTS: if it is already granted the load starts at once, otherwise it starts from
 * onRequestPermissionsResult once the user allows it. The load runs on a worker thread, where
 * addContact reads the contacts and calls getBuddyTag, one user search per number. It then posts
 * to handler, which hides the spinner and builds the adapter on the main thread. Tapping a row's
 * button searches that number again and opens either the user's info screen or an SMS invite.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ReportedData.Column;
import org.jivesoftware.smackx.ReportedData.Row;
import org.jivesoftware.smackx.search.UserSearchManager;

public class PhoneNumberActivity extends BaseActivity {
	/**
	 * These three lists run in parallel: addContact appends to all of them together, so index i of
	 * each describes the same contact row.
	 */
	private ArrayList<String> mBuddyTags;//联系人标签
	private ArrayList<String> mContactsName ;//联系人姓名
	private ArrayList<String> mContactsNumber;// 联系人号码
	private ListView lv_phone_contact;
	private ProgressBar pb_loading;
	/**
	 * Compared with the request code in onRequestPermissionsResult to tell this request apart from
	 * others.
	 */
	private static final int RequestCode_READ_CONTACTS = 6;//权限请求值
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
		setContentView(getIdentifierByStr("activity_phone_number", "layout"));
		((TextView)findViewById(getIdentifierByStr("tv_title", "id"))).setText("手机联系人");
		ImageView iv_back = (ImageView) findViewById(getIdentifierByStr("iv_back", "id"));
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_phone_contact = (ListView) findViewById(getIdentifierByStr("lv_phone_contact", "id"));
		pb_loading = (ProgressBar) findViewById(getIdentifierByStr("pb_loading", "id"));
		//获取手机联系人
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS},RequestCode_READ_CONTACTS);
		}else{
			new Thread(){
				public void run() {
					addContact();
					// The message content is ignored; any message makes handler show the list.
					handler.sendEmptyMessage(0);
				};
			}.start();
		}
		
	}
	//handler刷新数据
	private Handler handler = new Handler() {
		// Runs on the main thread, because handler was created there during construction, so it
		// may touch views even though a worker thread sends the message.
		public void handleMessage(Message msg) {
			pb_loading.setVisibility(View.GONE);
			// 设置手机联系人adapter
			MyAdapter adapter = new MyAdapter();
			lv_phone_contact.setAdapter(adapter);
		};
	};
	/**
	 * 获取手机联系人
	 */
	private void addContact() {
		// 得到手机号码
		String[] PHONES_PROJECTION = new String[] {
				Phone.DISPLAY_NAME, 
				Phone.NUMBER,
				Photo.PHOTO_ID, 
				Phone.CONTACT_ID };
		// These indexes follow the order of PHONES_PROJECTION: display name first, number second.
		int PHONES_DISPLAY_NAME_INDEX = 0;//设置联系人姓名索引
		int PHONES_NUMBER_INDEX = 1;//设置联系人号码索引
		//初始化集合
		mContactsName = new ArrayList<String>();
		// The lists are made anew on every call, so a second load replaces earlier results instead
		// of adding to them.
		mContactsNumber = new ArrayList<String>();
		mBuddyTags = new ArrayList<String>();
		// 得到手机通讯录联系人信息
		ContentResolver resolver = getContentResolver();
		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				//获得联系人号码
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Rows without a number never reach the lists, so every entry has a number to
				// search for and to tag.
				if(TextUtils.isEmpty(phoneNumber)){
					continue;
				}
				// 得到联系人名字
				String contactName =  phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				//添加到集合中
				mContactsName.add(contactName);
				mContactsNumber.add(phoneNumber);
				// Each number costs one user search on the server before the list appears, so the
				// load time grows with the size of the address book.
				mBuddyTags.add(getBuddyTag(phoneNumber));
			}
			phoneCursor.close();
		}
	}
	
	/**
	 * 手机联系人listview适配器
	 *
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// The number list sets the row count; the other two lists are the same size because
			// addContact fills them together.
			return mContactsNumber.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(PhoneNumberActivity.this, getIdentifierByStr("item_search", "layout"), null);
			}
			TextView tv_buddy = (TextView) convertView.findViewById(getIdentifierByStr("tv_buddy", "id"));
			//获取姓名
			tv_buddy.setText(mContactsName.get(position));
			TextView tv_already_add = (TextView) convertView.findViewById(getIdentifierByStr("tv_already_add", "id"));
			Button btn_add = (Button) convertView.findViewById(getIdentifierByStr("btn_add", "id"));
			// One listener serves all rows; the phone number stored as the button's tag tells it
			// which contact was tapped.
			btn_add.setOnClickListener(addListener);
			//获取号码
			btn_add.setTag(mContactsNumber.get(position));
			// Every branch below sets the visibility of both the button and the label, so a
			// recycled row never keeps the state of the contact it showed before.
			String buddyTag = mBuddyTags.get(position);
			//根据标签设置按钮状态
			//2未添加，设置添加
			if("2".equals(buddyTag)){
				btn_add.setText("添加");
				btn_add.setVisibility(View.VISIBLE);
				tv_already_add.setVisibility(View.GONE);
			}
			//3用户不存在，设置邀请
			else if("3".equals(buddyTag)){
				btn_add.setText("邀请");
				btn_add.setVisibility(View.VISIBLE);
				tv_already_add.setVisibility(View.GONE);
			}
			//1已添加，设置文字已经添加
			else if("1".equals(buddyTag)){
				btn_add.setVisibility(View.GONE);
				tv_already_add.setVisibility(View.VISIBLE);
				tv_already_add.setText("已添加");
			}
			//查询失败，不显示按钮和文字
			else{
				// Reached when getBuddyTag threw and returned its empty default.
				btn_add.setVisibility(View.GONE);
				tv_already_add.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}

	/**
	 * 点击按钮添加好友
	 */
	private OnClickListener addListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Example: a tag of 12345 with a three-character suffix abc gives the search name
			// 12345abc; an empty suffix leaves the number unchanged.
			String phone = v.getTag().toString();
			String suffix = getResources().getString(getIdentifierByStr("im_username_suffix", "string"));
			if(!TextUtils.isEmpty(suffix)){
				phone = phone+suffix;
			}
			//网络查询放到后台线程
			final String name = phone;
			// The search talks to the server, so it runs off the main thread.
			new Thread(){
				public void run() {
					searchBuddy(name, true);
				};
			}.start();
		}
	};

	/**
	 * 根据昵称获取标签
	 * @param name
	 * @return
	 */
	protected String getBuddyTag(String name) {
		// Gives "1" when the first search hit is in the roster, "2" when it is not, "3" when the
		// search finds nothing, and this empty default if any step throws; only the first row's
		// jid is checked.
		String remark = "";
		try {
			XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
			UserSearchManager search = new UserSearchManager(connection);
			// The search service address is search. followed by the connected server's service
			// name, and getSearchResults below uses the same address.
			Form searchForm = search.getSearchForm("search."+ connection.getServiceName());
			Form answerForm = searchForm.createAnswerForm();
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("search", name); //模糊查询name中任一包含name参数的值
			ReportedData data = search.getSearchResults(answerForm,"search." + connection.getServiceName());
			Iterator<Row> it = data.getRows();
			if (it.hasNext()) {
				String userName = it.next().getValues("jid").next().toString();
				System.out.println("userName"+userName);
				RosterEntry entry = XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(userName);
				if(entry != null){
					//已添加
					remark = "1";
				}else{
					//没有添加
					remark = "2";
				}
			}
			//搜索不到用户
			else{
				remark = "3";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remark;
	}

	/**
	 * 模糊查询用户昵称
	 * 
	 * @param name
	 */
	protected void searchBuddy(String name, boolean apply) {
		// Opens InfoActivity for the first matching user; when nothing matches, apply chooses
		// between an SMS invite to the number and a toast.
		try {
			XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
			UserSearchManager search = new UserSearchManager(connection);
			Form searchForm = search.getSearchForm("search."+ connection.getServiceName());
			Form answerForm = searchForm.createAnswerForm();
			answerForm.setAnswer("Username", true);
			answerForm.setAnswer("search", name); // 模糊查询name中任一包含name参数的值
			ReportedData data = search.getSearchResults(answerForm,"search." + connection.getServiceName());
			// The columns are only printed; nothing below depends on them.
			Iterator<Column> columns = data.getColumns();
			while(columns.hasNext()){
				Column col = columns.next();
				System.out.println("label aaaaaaaaaa:"+col.getLabel());
				System.out.println("type:"+col.getType());
				System.out.println("var:"+col.getVariable());
			}
			Iterator<Row> it = data.getRows();
			if (it.hasNext()) {
				Row row = it.next();
				String userName = row.getValues("jid").next().toString();
				String nickName = row.getValues("name").next().toString();
				System.out.println("string:"+nickName);
				if(!TextUtils.isEmpty(userName)){
					// The account extra carries the jid found by the search, and rt is set to ra
					// for InfoActivity.
					Intent intent = new Intent(this, InfoActivity.class);
					intent.putExtra("account", userName);
					intent.putExtra("rt", "ra");
					startActivity(intent);
				}
			}
			//搜索不到
			else{
				if(apply){
					//邀请
					String content = getResources().getString(getIdentifierByStr("im_friends_sms_share", "string"));
					// If the invite text resource is empty, nothing happens for a number with no
					// matching user.
					if(!TextUtils.isEmpty(content)){
						//短信发到手机号码：去掉查询时加上的账号后缀
						String suffix = getResources().getString(getIdentifierByStr("im_username_suffix", "string"));
						// Cuts as many trailing characters as the suffix has, which undoes the
						// append in addListener; e.g. a 14-character name with a 3-character
						// suffix keeps its first 11 characters, and an empty suffix keeps the
						// whole name.
						Uri uri = Uri.parse("smsto:"+name.substring(0, name.length() - suffix.length()));
						Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
						intent.putExtra("sms_body", content);// 短信内容
						startActivity(intent);
					}
				}
				else{
					Toast.makeText(getApplicationContext(), "没有此用户", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the first result is checked because exactly one permission was requested; a
		// cancelled request leaves the array empty and goes to the toast.
		if (requestCode == RequestCode_READ_CONTACTS) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new Thread() {
					public void run() {
						// Starts the same load as onCreate, here after the user has granted
						// access.
						addContact();
						handler.sendEmptyMessage(0);
					};
				}.start();
			} else {
				Toast.makeText(this, "请开启读取手机联系人权限", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
