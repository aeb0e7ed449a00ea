/*
 * Runs the launch screen. It prepares local storage, fetches a remote JSON config, optionally logs
 * the saved user in through a hidden WebView, then either offers an app update or opens the guide
 * or main screen. Work starts only once external storage write permission is held: directly in
 * onCreate, or in doNext after the permission result. A pool thread seeds files, reads the
 * ConfigSet and AppUserInfo singletons and sends a cache-busted GET. Every outcome posts message 2
 * to myHandler, which moves through stages 2, 0 and 1 on the main thread, sharing versionDesc,
 * versionFlag, updateVersionCode, timer and isTransferred.
 */
package com.zalrivex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.dao.SqliteMaster;
import com.zalrivex.app.dao.SystemLogDao;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.helper.UpdateAppVersion;
import com.zalrivex.app.helper.ZipHelper;
import com.zalrivex.app.manager.MyHttpUtilsManager;
import com.zalrivex.app.manager.MyPoolThreadManager;
import com.zalrivex.app.utils.AppInfoUtils;
import com.zalrivex.app.utils.CustomDialogUtils;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.UiUtils;
import com.zalrivex.o2o.community.yh.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends Activity  {

	private ImageView imageSplash;
	/**
	 * Login timeout timer for the current page load; onPageStarted replaces it, and page finish or
	 * error cancels it.
	 */
	private Timer timer;
	/**
	 * Set by whichever of timeout, load error or page finish comes first, so
	 * TransferToActivityMain runs once per login attempt even if all three fire.
	 */
	private boolean isTransferred = false;
	/**
	 * Milliseconds the login page may take after it starts loading before the splash moves on
	 * without waiting.
	 */
	private long timeout = 4000;
	/**
	 * Held as a field so the confirm and cancel listeners can dismiss the dialog they belong to.
	 */
	private Dialog dialog;
	private String versionDesc;
	/**
	 * Parsed with Boolean.valueOf in stage 0: "true" in any case hides the cancel button; any
	 * other value, including null, leaves it visible.
	 */
	private String versionFlag;
	/**
	 * Starts at "0" so that if the config fetch fails, stage 0 parses 0, which is not above any
	 * installed version code of zero or more, and no update dialog appears.
	 */
	private String updateVersionCode = "0";
	/**
	 * Public and static, so code outside this activity can read when the auto-login POST was sent.
	 */
	public static Date date;

	/**
	 * Without storage permission nothing else starts here; the request's result arrives in
	 * onRequestPermissionsResult, which runs the same startup through doNext.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		imageSplash = (ImageView) findViewById(R.id.imageSplash);
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Request code 205 is the only code doNext acts on.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);
			ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			// Reads the saved config before any network work, so a splash image downloaded on an
			// earlier run can replace the layout's default at once.
			ConfigSet.Instance.ReadConfig(this);
			if(!TextUtils.isEmpty(ConfigSet.Instance.CurrentSplashImageName)) {
				String imagePath = MyConst.GetLocalPath(this, "splash/", ConfigSet.Instance.CurrentSplashImageName);
				File file = new File(imagePath);
				// If the named file is gone, the layout's default image stays.
				if(file.exists()) {
					Log.i("zalrivex", "ActivitySplash CurrentSplashImageName：" + ConfigSet.Instance.CurrentSplashImageName);
					Bitmap bm = BitmapFactory.decodeFile(imagePath);
					imageSplash.setImageBitmap(bm);
				}
			}
			MyPoolThreadManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// Gives this pool thread a Looper so that code run on it which needs one, such
					// as creating a Handler, can do so.
					Looper.prepare();
					// The flag defaults to true, and the update confirm button sets it back to
					// true, so the package folder on external storage is wiped on the first launch
					// and on the launch after an accepted update.
					boolean isFirstRun = PreferenceUtils.getBoolean(ActivitySplash.this, "firstInstall", true);
					if (isFirstRun) {
						String path = UiUtils.getSdcardPackagePath();
						File files = new File(path);
						UiUtils.deleteAllFiles(files);
						PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", false);
					}
					// Storage must be seeded before the user and config data stored in it are
					// read.
					ValidateFileInfo();
					AppUserInfo.Instance.ReadConfig(ActivitySplash.this);
					HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();
					String urlForSplash = ConfigSet.Instance.getUrlForSplash(ActivitySplash.this);
					// The current time in milliseconds as a query value makes each URL unique, so
					// no cached response is reused.
					urlForSplash += "?random=" + System.currentTimeMillis();
					http.configTimeout(5000);
					http.send(HttpRequest.HttpMethod.GET, urlForSplash, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {

								Log.i("zalrivex", "UrlForSplash配置：" + responseInfo.result);
								JSONObject obj = new JSONObject(responseInfo.result);
								ConfigSet set = ConfigSet.Instance;
								// getString throws on a missing key and jumps to the catch; fields
								// already assigned keep their new values in memory, but SaveConfig
								// is skipped and they are not persisted.
								set.link1 = obj.getString("link1");
								set.link2 = obj.getString("link2");
								set.link3 = obj.getString("link3");
								set.link4 = obj.getString("link4");
								// Optional keys use contains; when absent, the previous value from
								// the saved config is kept.
								if (contains(obj, "link5")) {
									set.link5 = obj.getString("link5");
								}
								if (contains(obj, "link6")) {
									set.link6 = obj.getString("link6");
								}
								if (contains(obj, "testFlag")) {
									set.testFlag = obj.getString("testFlag");
								}
								set.AppLoginLink = obj.getString("appLoginLink");
								set.TermInfoUpdateLink = obj.getString("termInfoUpdateLink");
								set.SplashImageUrl = obj.getString("splashImageUrl");
								set.SplashImageSize = obj.getString("splashImageSize");
								set.VersionCode = obj.getString("versionCode");
								set.VersionUrl = obj.getString("versionUrl");
								versionDesc = obj.getString("versionDesc");
								versionFlag = obj.getString("versionFlag");

								// Copied for stage 0, which compares it with the installed version
								// code.
								updateVersionCode = set.VersionCode;
								if (contains(obj, "IMAddress")) {
									PreferenceUtils.putString(ActivitySplash.this, "IMAddress", obj.getString("IMAddress"));
									Log.i("zalrivex", "IM-IP地址：" + obj.getString("IMAddress"));
								}
								if (contains(obj, "IMPort")) {
									PreferenceUtils.putInt(ActivitySplash.this, "IMPort", Integer.parseInt(obj.getString("IMPort")));
									Log.i("zalrivex", "IM-IP端口：" + obj.getString("IMPort"));
								}
								// The IM identity wraps the user name in resource prefix and
								// suffix and is passed as both arguments; with prefix p and suffix
								// s, user bob becomes pbobs.
								String username = AppUserInfo.Instance.UserName;
								if (!TextUtils.isEmpty(username)) {
									String im_username_prefix = UiUtils.getString(R.string.im_username_prefix);
									String im_username_suffix = UiUtils.getString(R.string.im_username_suffix);
									username = im_username_prefix + username + im_username_suffix;
									MyConst.startLoginIM(ActivitySplash.this, username, username);
									Log.i("zalrivex", "IM调用自动登录了...");
								}
								if (contains(obj, "CacheConfig")) {
									String CacheConfig = obj.getString("CacheConfig");
									// The value is stored under the preference key "TimeStamp",
									// not under its JSON name.
									PreferenceUtils.putLong(ActivitySplash.this, "TimeStamp", Long.parseLong(CacheConfig));
								}
								if (contains(obj, "LinkArray")) {
									String linkArray = obj.getString("LinkArray");
									if (!TextUtils.isEmpty(linkArray)) {
										UiUtils.setLinkArrayLoad(ActivitySplash.this, linkArray);
									}
								}
								// Reached only when every required key parsed, so a partial config
								// is never written.
								set.SaveConfig(ActivitySplash.this);

							} catch (JSONException e) {
								Log.e("zalrivex", e.getMessage());
							}
							// Posted after success or a parse failure, just as onFailure does, so
							// startup continues with whatever config is loaded.
							Message message = new Message();
							message.what = 2;
							myHandler.sendMessage(message);
						}

						@Override
						public void onFailure(HttpException e, String s) {
							Message message = new Message();
							message.what = 2;
							myHandler.sendMessage(message);
						}
					});
				}
			});
		}
	}

	/**
	 * Scans the object's keys for an exact, case-sensitive match and stops at the first hit; an
	 * empty object returns false.
	 */
	private boolean contains(JSONObject obj, String key) {
		boolean result = false;
		Iterator<String> iter = obj.keys();
		while(iter.hasNext()) {
			String next = iter.next();
			if(next.equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Hands the result to doNext.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		super.onRequestPermissionsResult(requestCode, permission, grantResult);
		doNext(requestCode, grantResult);
	}

	/**
	 * For request code 205 only. When granted, it repeats the onCreate startup, except that
	 * ConfigSet is read after file seeding and the saved splash image is not loaded. An empty
	 * result array counts as a refusal.
	 */
	private void doNext(int requestCode, int[] grantResult) {

		if (requestCode == 205) {

			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				MyPoolThreadManager.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();

						boolean isFirstRun = PreferenceUtils.getBoolean(ActivitySplash.this, "firstInstall", true);
						if (isFirstRun) {
							String path = UiUtils.getSdcardPackagePath();
							File files = new File(path);
							UiUtils.deleteAllFiles(files);
							PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", false);
						}
						ValidateFileInfo();

						// Needed here because onCreate skipped its config read when permission was
						// missing.
						ConfigSet.Instance.ReadConfig(ActivitySplash.this);
						AppUserInfo.Instance.ReadConfig(ActivitySplash.this);

						HttpUtils http = MyHttpUtilsManager.getInstance().getHttpUtils();
						String urlForSplash = ConfigSet.Instance.getUrlForSplash(ActivitySplash.this);
						urlForSplash += "?random=" + System.currentTimeMillis();
						http.configTimeout(5000);
						http.send(HttpRequest.HttpMethod.GET, urlForSplash, new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								try {

									JSONObject obj = new JSONObject(responseInfo.result);
									Log.i("zalrivex", "UrlForSplash配置：" + obj);
									ConfigSet set = ConfigSet.Instance;
									set.link1 = obj.getString("link1");
									set.link2 = obj.getString("link2");
									set.link3 = obj.getString("link3");
									set.link4 = obj.getString("link4");
									if(contains(obj, "link5")) {
										set.link5 = obj.getString("link5");
									}
									if(contains(obj, "link6")) {
										set.link6 = obj.getString("link6");
									}
									if(contains(obj, "testFlag")) {
										set.testFlag = obj.getString("testFlag");
									}
									set.AppLoginLink = obj.getString("appLoginLink");
									set.TermInfoUpdateLink = obj.getString("termInfoUpdateLink");
									set.SplashImageUrl = obj.getString("splashImageUrl");
									set.SplashImageSize = obj.getString("splashImageSize");
									set.VersionCode = obj.getString("versionCode");
									set.VersionUrl = obj.getString("versionUrl");
									versionDesc = obj.getString("versionDesc");
									versionFlag = obj.getString("versionFlag");

									updateVersionCode = set.VersionCode;
									if(contains(obj, "IMAddress")) {
										PreferenceUtils.putString(ActivitySplash.this, "IMAddress", obj.getString("IMAddress"));
										Log.i("zalrivex", "IM-IP地址：" + obj.getString("IMAddress"));
									}
									if(contains(obj, "IMPort")) {
										PreferenceUtils.putInt(ActivitySplash.this, "IMPort", Integer.parseInt(obj.getString("IMPort")));
										Log.i("zalrivex", "IM-IP端口：" + obj.getString("IMPort"));
									}
									String username = AppUserInfo.Instance.UserName;
									if(!TextUtils.isEmpty(username)) {
										String im_username_prefix = UiUtils.getString(R.string.im_username_prefix);
										String im_username_suffix = UiUtils.getString(R.string.im_username_suffix);
										username = im_username_prefix + username + im_username_suffix;
										MyConst.startLoginIM(ActivitySplash.this, username, username);
										Log.i("zalrivex", "doNext IM调用自动登录了...");
									}
									if(contains(obj, "CacheConfig")) {
										String CacheConfig = obj.getString("CacheConfig");
										PreferenceUtils.putLong(ActivitySplash.this,
												"TimeStamp", Long.parseLong(CacheConfig));
									}
									if (contains(obj, "LinkArray")) {
										String linkArray = obj.getString("LinkArray");
										if (!TextUtils.isEmpty(linkArray)) {
											UiUtils.setLinkArrayLoad(ActivitySplash.this, linkArray);
										}
									}
									set.SaveConfig(ActivitySplash.this);

								} catch (JSONException e) {
									Log.e("zalrivex", e.getMessage());
								}
								Message message = new Message();
								message.what = 2;
								myHandler.sendMessage(message);
							}

							@Override
							public void onFailure(HttpException e, String s) {

								Log.i("zalrivex", "错误信息 " + e + " msg: " + s);
								Message message = new Message();
								message.what = 2;
								myHandler.sendMessage(message);
							}
						});
					}
				});
			} else {
				// On refusal the app's system settings page opens and the splash stays behind it;
				// nothing in this class checks the permission again when the user returns.
				Toast.makeText(this, "为了您更好的使用本应用，请您务必接受此权限！！！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}
		}
	}

	/**
	 * Stage 0 is reached only when link1 is set; otherwise an error dialog is shown and the flow
	 * stops on the splash.
	 */
	public void TransferToActivityMain() {
		Message message = new Message();
		if(isLinkTab()) {
			message.what = 0;
			myHandler.sendMessage(message);
		} else {
			CustomDialogUtils.getSystemInitErrorDialog(this,"系统初始化失败！");
		}
	}

	/**
	 * Only link1 is checked; the other links may be empty.
	 */
	public boolean isLinkTab() {
		ConfigSet set = ConfigSet.Instance;
		if(TextUtils.isEmpty(set.link1)) {
			Log.i("zalrivex", "不存在link连接...");
			return false;
		}
		return true;
	}

	/**
	 * Seeds storage when the app storage root is missing: it copies the bundled database,
	 * splash.png and share_icon.png from assets, validates the database, re-reads config and
	 * records the storage path. The missing page, temp folder and app icon are checked on every
	 * call.
	 */
	public void ValidateFileInfo() {
		String path = MyConst.GetAppStoragePath(this);
		File file = new File(path);
		if (!file.exists()) {
			try {
				// Sub-paths are joined by plain concatenation, so the returned root is expected to
				// end with a separator.
				String databasePath = path + "database/";
				File file2 = new File(databasePath);
				if (!file2.exists()) {
					file2.mkdirs();
				}
				InputStream in = getAssets().open("zalrivex/database/db.sqlite");
				File outFile = new File(databasePath, "db.sqlite");
				OutputStream out = new FileOutputStream(outFile, false);
				MyConst.copyFile(in, out);

				databasePath = path + "splash/";
				file2 = new File(databasePath);
				// mkdir is enough because the mkdirs call above already created the root that
				// holds splash/.
				file2.mkdir();
				in = getAssets().open("zalrivex/splash/splash.png");
				outFile = new File(databasePath, "splash.png");
				out = new FileOutputStream(outFile, false);
				MyConst.copyFile(in, out);

				databasePath = path + "splash/";
				file2 = new File(databasePath);
				file2.mkdir();
				in = getAssets().open("zalrivex/splash/share_icon.png");
				outFile = new File(databasePath, "share_icon.png");
				out = new FileOutputStream(outFile, false);
				MyConst.copyFile(in, out);

			} catch (IOException e) {
				Log.e("zalrivex", e.getMessage());
			}

			SqliteMaster.ValidateDbInfo(this);
			ConfigSet.Instance.ReadConfig(this);
			ConfigSet.Instance.AppStorePath = path;
		}
		ValidateMissingPageExist();
		ValidateTempPathExist();
		try {

			// Checked outside the first-run block so a deleted app_icon.png is restored on the
			// next launch.
			String splashPath = MyConst.GetLocalPath(this,  "splash/");
			File outFile = new File(splashPath, "app_icon.png");
			if (!outFile.exists()) {
				try {
					InputStream in = getAssets().open("zalrivex/splash/app_icon.png");
					OutputStream out = new FileOutputStream(outFile, false);
					MyConst.copyFile(in, out);

				} catch (Exception e) {
					Log.e("zalrivex", e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.e("zalrivex", e.getMessage());
		}
	}
	/**
	 * Created on the main thread during activity construction, so every stage runs on the UI
	 * thread: 2 tries auto-login, 0 checks for an update, 1 opens the next screen.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					int versionCode = AppInfoUtils.getVersionCode(ActivitySplash.this);
					// Example: a server versionCode of "12" against an installed 11 shows the
					// dialog; against 12 it goes straight to stage 1.
					int code = Integer.parseInt(updateVersionCode);
					if (code > versionCode){
						dialog = new Dialog(ActivitySplash.this, R.style.dialog);
						View view = View.inflate(ActivitySplash.this, R.layout.dialog_update, null);
						TextView tv_update = (TextView) view.findViewById(R.id.tv_update);
						Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
						Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
						tv_update.setText(versionDesc);
						tv_update.setTextColor(Color.BLACK);
						dialog.setContentView(view);
						dialog.setCanceledOnTouchOutside(false);
						// Back while the dialog is open closes the splash; returning false leaves
						// the event unconsumed.
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									finish();
								}
								return false;
							}
						});
						// Confirm starts the update and never posts stage 1, so the app stays on
						// the splash while the update runs.
						btn_confirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								UpdateAppVersion appVersion = new UpdateAppVersion(ActivitySplash.this);
								PreferenceUtils.putBoolean(ActivitySplash.this, "firstInstall", true);
								appVersion.checkUpdateInfo();
								dialog.dismiss();

							}
						});
						dialog.show();
						// A true versionFlag leaves only confirm or back, forcing the user to
						// update or leave.
						if(Boolean.valueOf(versionFlag)){
							btn_cancel.setVisibility(View.GONE);
						}
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
								Message message = new Message();
								message.what = 1;
								myHandler.sendMessage(message);
							}
						});
					} else{
						Message message = new Message();
						message.what = 1;
						myHandler.sendMessage(message);
					}

					break;
				case 1:
					// The guide shows when the is_show_guide_page resource is non-empty and the
					// isShowGuidePage preference is unset or true; both branches finish the splash
					// so back cannot return to it.
					if (!TextUtils.isEmpty(getResources().getString(R.string.is_show_guide_page))
							&& PreferenceUtils.getBoolean(ActivitySplash.this, "isShowGuidePage", true)) {
						Intent intent = new Intent(ActivitySplash.this, ActivityGuide.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(ActivitySplash.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
					break;
				case 2:
					try {

						AppUserInfo user = AppUserInfo.Instance;
						// Re-reads saved user data so the login below uses what is stored.
						user.ReadConfig(ActivitySplash.this);

						// Without a login link, auto-login is skipped and break leaves the switch.
						if (TextUtils.isEmpty(ConfigSet.Instance.AppLoginLink)) {
							TransferToActivityMain();
							break;
						}

						Log.i("zalrivex", "App自动登录UserName：" + AppUserInfo.Instance.UserName);
						if (AppUserInfo.Instance.UserName.length() > 0) {
							String LoginUrl = ConfigSet.Instance.AppLoginLink;
							// 账号、密码编码后放在 POST 内容里，不进连接和浏览记录；系统日志里密码打码
							String LoginData = "userName=" + URLEncoder.encode(AppUserInfo.Instance.UserName, "UTF-8") + "&userPass=";
							SystemLogDao.InsertSystemLog(ActivitySplash.this, "发起登录请求，连接为："
									+ LoginUrl + "，内容为：" + LoginData + "***");
							// The WebView from the splash layout carries the login POST; its page
							// events decide when the splash moves on.
							WebView loginWebview = (WebView) findViewById(R.id.loginWebview);
							loginWebview.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.d("testTimeout", "onPageStarted...........");
									super.onPageStarted(view, url, favicon);
									// 重定向会再次进入：先停掉上一个计时器，任务只停自己的计时器
									if (timer != null) {
										timer.cancel();
									}
									// The task keeps its own timer, so after a redirect replaces
									// the field, a stale task can stop only itself.
									final Timer own = timer = new Timer();
									final TimerTask tt = new TimerTask() {
										@Override
										public void run() {
											own.cancel();
											own.purge();
											Log.i("zalrivex", "testTimeout");
											// 回到主线程再判断和跳转，与页面回调不会同时进行
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (!isTransferred) {
														isTransferred = true;
														TransferToActivityMain();
													}
												}
											});
										}
									};
									// First run comes timeout ms (4000) after the page starts; the
									// task cancels its own timer at once, so the 1 ms period never
									// repeats.
									timer.schedule(tt, timeout, 1);


								}

								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
									// A load error stops the timeout and moves on at once instead
									// of waiting 4 s.
									if(timer != null) {
										timer.cancel();
										timer.purge();
									}
									Log.i("zalrivex", "APP自动登录进入ERROR！errorCode = " + errorCode + ",descrption = " + description + ",failingUrl=" + failingUrl);
									MainApplication.writeLog("APP自动登录进入ERROR！errorCode = " + errorCode + ",descrption = " + description + ",failingUrl=" + failingUrl, null);
									if(!isTransferred) {
										isTransferred = true;
										TransferToActivityMain();
									}
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									// Called for each finished load, including after redirects;
									// isTransferred keeps the transfer to the first one.
									if(timer != null) {
										timer.cancel();
										timer.purge();
									}
									Log.i("zalrivex", "APP自动登录进入finished！url = " + url);
									if(!isTransferred) {
										isTransferred = true;
										TransferToActivityMain();
									}
								}
							});
							// The password is URL-encoded and appended only to the POST body; the
							// whole body is sent as UTF-8 bytes.
							loginWebview.postUrl(LoginUrl, (LoginData
									+ URLEncoder.encode(AppUserInfo.Instance.Password, "UTF-8")).getBytes("UTF-8"));
							date = new Date();
						} else {
							// No saved user name, so there is nothing to log in and the flow goes
							// straight to the link1 check.
							Log.i("zalrivex", "校验link...");
							TransferToActivityMain();
						}


					} catch (Exception e) {
						// Any exception in stage 2 is only logged; no further stage is posted.
						Log.e("zalrivex", e.getMessage());
					}
					break;
				default:
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * When the missing page file is absent, it wipes its folder, recreates it, copies missing.zip
	 * from assets, unpacks it there and deletes the zip. An existing page means nothing is
	 * touched.
	 */
	private void ValidateMissingPageExist() {
		try {
			String missingPath = MyConst.GetLocalPath(this, MyConst.MissingPath);
			File fileMissingPath = new File(missingPath);
			String missingPage = MyConst.GetLocalPath(this, MyConst.MissingPath, MyConst.MissingPage);
			File fileMissingPage = new File(missingPage);
			if (!fileMissingPage.exists()) {
				if(fileMissingPath.exists()) {
					UiUtils.deleteAllFiles(fileMissingPath);
				}
				fileMissingPath.mkdirs();

				File outFile = new File(missingPath, "missing.zip");
				if (!outFile.exists()) {
					try {
						InputStream in = getAssets().open("zalrivex/missing/missing.zip");
						OutputStream out = new FileOutputStream(outFile, false);
						MyConst.copyFile(in, out);
						ZipHelper.upZipFile(outFile, missingPath);
						outFile.delete();

					} catch (Exception e) {
						Log.e("zalrivex", e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Log.e("zalrivex", e.getMessage());
		}
	}

	/**
	 * The temp folder is emptied and recreated on every launch, so nothing in it survives a
	 * restart.
	 */
	private void ValidateTempPathExist(){


		try {
			String tempPath = MyConst.GetLocalPath(this, MyConst.TempPath);
			File fileTempPath = new File(tempPath);
			if(fileTempPath.exists()) {
				UiUtils.deleteAllFiles(fileTempPath);
			}
			fileTempPath.mkdirs();

		} catch (Exception e) {
			Log.e("zalrivex", e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myHandler != null){
			// Removes every pending stage message, so none can open a dialog or start an activity
			// after this one is destroyed.
			myHandler.removeCallbacksAndMessages(null);
		}

	}
}
