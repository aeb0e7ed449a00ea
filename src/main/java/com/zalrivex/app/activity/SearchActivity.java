/*
 * Lets the user find another chat user by typed account, by a scanned code, or by phone contacts,
 * and opens that user's info screen. The typed or scanned account goes to searchBuddy on a worker
 * thread. searchBuddy asks the server's XMPP user search service and, on a hit, starts
 * InfoActivity with the found jid. getBuddyTag runs the same search for a phone number and checks
 * the roster. addContact fills three parallel lists from the phone contacts with that tag.
 */
package com.zalrivex.app.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.activity.base.BaseActivity;
import com.zalrivex.app.utils.XmppConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

public class SearchActivity extends BaseActivity {

	private EditText et_buddy_account;
	/**
	 * One listener serves all four views. It branches on view ids looked up by resource name at
	 * runtime, so each name must exist in the layout.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == getIdentifierByStr("btn_search", "id")) {
				String account = et_buddy_account.getText().toString().trim();
				if (!TextUtils.isEmpty(account)) {
					// The configured suffix turns a bare name into a full account, so typing
					// "alice" searches for "alice" followed by the suffix. An empty suffix leaves
					// the input as typed.
					int sid = getIdentifierByStr("im_username_suffix", "string");
					String suffix = getResources().getString(sid);
					if (!TextUtils.isEmpty(suffix)) {
						account = account + suffix;
					}
					//网络查询放到后台线程
					final String name = account;
					// The search is blocking network I/O, so it runs on a new thread rather than
					// the UI thread. Two quick taps start two searches.
					new Thread() {
						public void run() {
							searchBuddy(name, false);
						}
					}.start();
				}
			} else if (id == getIdentifierByStr("iv_back", "id")) {
				finish();
			} else if (id == getIdentifierByStr("tv_contact", "id")) {
				startActivity(new Intent(SearchActivity.this,
						PhoneNumberActivity.class));
			} else if (id == getIdentifierByStr("tv_sweep", "id")) {
				Intent intent = new Intent(SearchActivity.this,
						ActivityForScan.class);
				intent.putExtra("type", 1);
				intent.putExtra("title", "二维码");
				intent.putExtra("headerColor", "#f08030");
				// The scan result returns through onActivityResult with request code 1200.
				startActivityForResult(intent, 1200);
			}
		}
	};
	/**
	 * addContact fills mContactsName, mContactsNumber and mBuddyTags together, so index i in each
	 * list refers to the same phone entry.
	 */
	private ArrayList<String> mContactsName;
	private ArrayList<String> mContactsNumber;
	private ArrayList<String> mBuddyTags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIdentifierByStr("activity_search", "layout"));
		findView();
	}

	private void findView() {
		et_buddy_account = (EditText) findViewById(getIdentifierByStr(
				"et_buddy_account", "id"));
		Button btn_search = (Button) findViewById(getIdentifierByStr(
				"btn_search", "id"));
		btn_search.setOnClickListener(listener);
		ImageView iv_back = (ImageView) findViewById(getIdentifierByStr(
				"iv_back", "id"));
		iv_back.setOnClickListener(listener);
		TextView tv_contact = (TextView) findViewById(getIdentifierByStr(
				"tv_contact", "id"));
		tv_contact.setOnClickListener(listener);
		TextView tv_sweep = (TextView) findViewById(getIdentifierByStr(
				"tv_sweep", "id"));
		tv_sweep.setOnClickListener(listener);
	}

	/**
	 * Fetches the search form, fills it with the username and sends it to the search service. It
	 * prints each reported column, then uses only the first result row. With no rows it opens the
	 * SMS composer when isUserIsApply is true, or shows a toast otherwise. It runs off the UI
	 * thread, so the toast is posted through runOnUiThread.
	 */
	private void searchBuddy(String username,boolean isUserIsApply) {
		try {
			XMPPConnection connection = XmppConnectionManager.getInstance()
					.getConnection();
			UserSearchManager search = new UserSearchManager(connection);
			// The search service address is the connected server's service name prefixed with
			// "search.". The same address is used for the form request and for the query.
			Form searchform = search.getSearchForm("search."
					+ connection.getServiceName());
			Form forms = searchform.createAnswerForm();
			// Sets the search to match on the Username field, with the search text given in the
			// "search" field.
			forms.setAnswer("Username", true);
			forms.setAnswer("search", username);
			ReportedData data = search.getSearchResults(forms, "search."
					+ connection.getServiceName());
			Iterator<ReportedData.Column> it1 = data.getColumns();
			while (it1.hasNext()) {
				ReportedData.Column info = it1.next();
				System.out.println("label aaaaaaaaaa:" + info.getLabel());
				System.out.println("type:" + info.getType());
				System.out.println("var:" + info.getVariable());
			}
			Iterator<ReportedData.Row> it = data.getRows();
			if (it.hasNext()) {
				ReportedData.Row row = it.next();
				// Only the jid and name columns of the first row are read. If either column has no
				// value, next() throws and the catch below swallows it.
				String userName = row.getValues("jid").next().toString();
				String nickName = row.getValues("name").next().toString();
				System.out.println("string:"+nickName);
				if (!TextUtils.isEmpty(userName)) {
					Intent intent = new Intent(SearchActivity.this,
							InfoActivity.class);
					intent.putExtra("account", userName);
					intent.putExtra("rt", "ra");
					startActivity(intent);
				}
			} else if (isUserIsApply) {
				int sid = getIdentifierByStr("im_friends_sms_share", "string");
				String contentStr = getResources().getString(sid);
				if (!TextUtils.isEmpty(contentStr)) {
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", contentStr);
					startActivity(intent);
				}
			} else 
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "没有此用户", Toast.LENGTH_SHORT)
								.show();
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the same user search for a phone number, blocking the calling thread. It returns "已添加"
	 * if the found jid is already in the roster, "添加" if it is found but not in the roster, and
	 * "邀请" if there is no result. On any exception it returns the empty string.
	 */
	protected String getBuddyTag(String number){
		String buddyTag = "";
		try {
			XMPPConnection connection = XmppConnectionManager.getInstance()
					.getConnection();
			UserSearchManager search = new UserSearchManager(connection);
			Form searchform = search.getSearchForm("search."
					+ connection.getServiceName());
			Form forms = searchform.createAnswerForm();
			forms.setAnswer("Username", true);
			forms.setAnswer("search", number);
			ReportedData data = search.getSearchResults(forms, "search."
					+ connection.getServiceName());
			Iterator<ReportedData.Row> it = data.getRows();
			if (it.hasNext()) {
				String userName = it.next().getValues("jid").next().toString();
				System.out.println("userName"+userName);
				RosterEntry entry = XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(userName);
				if (entry != null) {
					buddyTag = "已添加";
				}else {
					buddyTag = "添加";
				}
			}else {
				buddyTag ="邀请";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buddyTag;
	}

	/**
	 * Reads every phone row from the contacts provider and does one network search per number
	 * through getBuddyTag. It therefore blocks for as many round trips as there are numbers, and
	 * must not run on the UI thread. It replaces the three lists each time it is called.
	 */
	protected void addContact() {
		final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME,
				Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };
		final int PHONES_DISPLAY_NAME_INDEX = 0;
		final int PHONES_NUMBER_INDEX = 1;
		mContactsName = new ArrayList<String>();
		mContactsNumber = new ArrayList<String>();
		mBuddyTags =  new ArrayList<String>();
		ContentResolver resolver = getContentResolver();
		@SuppressWarnings("deprecation")
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) { 
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Rows with no number are skipped before anything is added, which keeps the three
				// lists aligned by index.
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				mContactsName.add(contactName);
				mContactsNumber.add(phoneNumber);
				mBuddyTags .add(getBuddyTag(phoneNumber));
			}
			phoneCursor.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan returns no data
		String scanCode = data == null ? null : data.getStringExtra("scanCode");
		// The scanned text is reduced to an account id. A null or non-matching scan gives null,
		// and the else branch then shows the toast.
		final String parseIMID = scanCode == null ? null : parseIMID(scanCode);
		if (!TextUtils.isEmpty(parseIMID)) {
			new Thread() {
				public void run() {
					searchBuddy(parseIMID,false);
				}
			}.start();
		}else {
			Toast.makeText(this, "没有此用户", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finds the literal gokIMID with any non-word characters around it, then returns the run of
	 * word characters that follows. For example, "x:gokIMID=abc123" matches ":gokIMID=" and
	 * returns "abc123". Text without the literal returns null.
	 */
	public String parseIMID(String scanCode) {
		Pattern pattern = Pattern.compile("(\\W*gokIMID\\W*)+?(\\w*)");
		Matcher matcher = pattern.matcher(scanCode);
		boolean find = matcher.find();
		System.out.println(find);
		return find ? matcher.group(2) : null;
	}

}
