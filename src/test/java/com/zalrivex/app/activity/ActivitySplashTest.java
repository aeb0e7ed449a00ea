/*
 * Drives the splash screen end to end under Robolectric against a local app server whose root
 * comes from the appserver.root property. Each test rebuilds AppConfig/splash.json from the
 * shipped stub, clears ConfigSet and the in-memory account, starts the splash and waits for it to
 * route on. It then checks files under the app's local path, preferences, dialogs, the posted
 * login form and the IM login. The shipped file is copied back after every test so later tests see
 * the original.
 */
package com.zalrivex.app.activity;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrivex.app.TestSupport;
import com.zalrivex.app.bean.AppUserInfo;
import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.app.dao.SqliteMaster;
import com.zalrivex.app.helper.MyConst;
import com.zalrivex.app.utils.PreferenceUtils;
import com.zalrivex.app.utils.XmppConnectionManager;
import com.zalrivex.o2o.community.yh.custom.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

	/**
	 * Stub kept in the test sources; each test edits a parsed copy of it, and it is restored over
	 * the server file afterwards.
	 */
	private static final String SHIPPED = "stubs/www/AppConfig/splash.json";
	/**
	 * Root of the directory the local server serves; SPLASH is the file inside it that the splash
	 * screen downloads.
	 */
	private static final String WWW = System.getProperty("appserver.root");
	private static final File SPLASH = new File(WWW, "AppConfig/splash.json");
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Parsed config for the current test; tests put values into it and writeConfig publishes them
	 * to the server.
	 */
	private JSONObject config;

	@Before
	public void setUp() throws Exception {
		config = new JSONObject(new String(Files.readAllBytes(Paths.get(SHIPPED)), "UTF-8"));
		writeConfig();
		// ConfigSet is a shared singleton, so values read by an earlier test are cleared before
		// the splash runs.
		resetConfig();
		AppUserInfo.Instance.UserName = AppUserInfo.Instance.Password = "";
	}

	@After
	public void restoreShippedConfig() throws Exception {
		// Puts back the original bytes even when a test deleted the file or wrote a newer
		// versionCode.
		Files.copy(Paths.get(SHIPPED), SPLASH.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void storagePermissionIsRequestedAndRefusalOpensSettings() {
		ActivitySplash a = start();
		// 205 is the request code the splash uses for storage, and the denial below must carry the
		// same code.
		assertEquals(205, shadowOf(a).getLastRequestedPermission().requestCode);
		// Discards what was started before the result, so the next read sees only the reaction to
		// the denial.
		shadowOf(a).getNextStartedActivity();
		a.onRequestPermissionsResult(205, STORAGE, new int[]{PERMISSION_DENIED});
		assertEquals("为了您更好的使用本应用，请您务必接受此权限！！！", ShadowToast.getTextOfLatestToast());
		// After the toast, refusal opens this app's details page in system settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void firstRunSavesConfigurationAndLaterStartGoesOnWithoutServer() throws Exception {
		ActivitySplash a = start();
		shadowOf(a).getNextStartedActivity();
		TestSupport.grantAll();
		// Grants everything first, so later permission checks agree with the grant this callback
		// reports.
		a.onRequestPermissionsResult(205, STORAGE, new int[]{PERMISSION_GRANTED});
		// Routing on marks the end of first-run setup; the files and preferences checked below are
		// in place by then.
		routed(a);
		assertTrue(new File(path("database/db.sqlite")).exists());
		assertTrue(new File(path("splash/app_icon.png")).exists());
		assertTrue(new File(path(MyConst.MissingPath, MyConst.MissingPage)).exists());
		assertEquals("localhost", PreferenceUtils.getString(a, "IMAddress", null));
		assertEquals(5222, PreferenceUtils.getInt(a, "IMPort", 0));
		// TimeStamp holds the config's CacheConfig value.
		assertEquals(config.getLong("CacheConfig"), PreferenceUtils.getLong(a, "TimeStamp", 0));
		assertEquals(config.getString("LinkArray"), PreferenceUtils.getString(a, "LinkArray", null));
		// Clearing ConfigSet and calling ReadConfig shows the values come back from persisted
		// storage, not from fields set during the run.
		resetConfig();
		ConfigSet.Instance.ReadConfig(a);
		assertEquals(config.getString("link1"), ConfigSet.Instance.link1);
		assertEquals(config.getString("appLoginLink"), ConfigSet.Instance.AppLoginLink);

		File junk = new File(path(MyConst.TempPath, "old.apk"));
		assertTrue(junk.createNewFile());
		// With the server file gone, the second start can only use what the first run saved.
		SPLASH.delete();
		resetConfig();
		ActivitySplash later = start();
		Bitmap shown = ((BitmapDrawable) ((ImageView) later.findViewById(R.id.imageSplash)).getDrawable()).getBitmap();
		// The displayed splash image must match the saved splash.png pixel for pixel through
		// sameAs.
		assertTrue(shown.sameAs(BitmapFactory.decodeFile(path("splash/splash.png"))));
		routed(later);
		// A file left in the temp folder is removed during a normal start.
		assertFalse(junk.exists());
	}

	@Test
	public void firstStartWithoutServerShowsInitError() {
		// No server config and no earlier run, so there is nothing to fall back on.
		SPLASH.delete();
		TestSupport.grantAll();
		ActivitySplash a = start();
		TestSupport.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统初始化失败！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// isFinishing turns true once the click handler has run on the looper that waitFor keeps
		// idling.
		TestSupport.waitFor("splash closed", a::isFinishing);
	}

	/** 记下 postUrl 的连接和内容（Robolectric 的 WebView 不加载页面） */
	@Implements(WebView.class)
	public static class ShadowPostWebView extends ShadowWebView {
		/**
		 * Static so the test can read what the shadow captured; reset to null before each start so
		 * a wait never sees an old value.
		 */
		static String url, data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The body is decoded as UTF-8, so the assertion compares the exact form text.
			ShadowPostWebView.data = new String(data, StandardCharsets.UTF_8);
			ShadowPostWebView.url = url;
		}
	}

	@Test
	@Config(shadows = ShadowPostWebView.class)
	public void savedAccountLogsInWithMaskedLogAndIM() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Recreates an earlier install: firstInstall off, the database and splash folders present
		// and the database schema validated.
		PreferenceUtils.putBoolean(ctx, "firstInstall", false);
		new File(path("database/")).mkdirs();
		new File(path("splash/")).mkdirs();
		SqliteMaster.ValidateDbInfo(ctx);
		AppUserInfo.Instance.UserName = "alice";
		AppUserInfo.Instance.Password = "se cret&1";
		// Persists the account, then clears the in-memory fields so the splash has to load them
		// back from storage.
		AppUserInfo.Instance.SaveConfig(ctx);
		AppUserInfo.Instance.UserName = AppUserInfo.Instance.Password = "";
		// No IM session exists before the splash starts, so the login awaited later is the
		// splash's own.
		XmppConnectionManager.getInstance().logout();
		TestSupport.grantAll();

		ShadowPostWebView.url = null;
		ActivitySplash a = start();
		WebView web = (WebView) a.findViewById(R.id.loginWebview);
		TestSupport.waitFor("login link", () -> ShadowPostWebView.url != null);
		String url = ShadowPostWebView.url;
		assertEquals(config.getString("appLoginLink"), url);
		// The form body is URL-encoded: the space becomes + and & becomes %26, so the password
		// stays one field.
		assertEquals("userName=alice&userPass=se+cret%261", ShadowPostWebView.data);
		// Nothing was loaded by plain URL; the login page is reached only through the POST.
		assertNull(shadowOf(web).getLastLoadedUrl());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path("database/db.sqlite"), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT LogText FROM SystemLog", null);
		assertTrue(c.moveToLast());
		// The last SystemLog row holds the posted body with the password replaced by ***, so this
		// row does not contain it in clear text.
		assertTrue(c.getString(0), c.getString(0).endsWith("userName=alice&userPass=***"));
		c.close();
		db.close();
		// The splash also logs into IM with the saved account; the bare JID gains the server name
		// localhost.
		TestSupport.waitFor("IM login", () -> "alice@localhost".equals(XmppConnectionManager.account));
		// 登录页重定向两次；完成后两个计时器都已停止
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Two page starts and one finish replay the redirect sequence, after which the splash must
		// route on.
		client.onPageStarted(web, url, null);
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		routed(a);
		TestSupport.waitFor("login timers stopped", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));

		// 同一进程里再次启动也能往下走
		ShadowPostWebView.url = null;
		ActivitySplash again = start();
		TestSupport.waitFor("login link again", () -> ShadowPostWebView.url != null);
		WebView web2 = (WebView) again.findViewById(R.id.loginWebview);
		// The second time, a single finished page without any page starts is enough to continue.
		shadowOf(web2).getWebViewClient().onPageFinished(web2, url);
		routed(again);
		XmppConnectionManager.getInstance().logout();
	}

	@Test
	public void newerVersionDownloadsWithProgressAndOpensInstaller() throws Exception {
		// 300000 zero bytes; this length is compared with the file the installer intent points to.
		byte[] apk = new byte[300000];
		Files.write(Paths.get(WWW, "AppConfig", "new.apk"), apk);
		// versionCode 999 makes the server version newer than the installed one, so the update
		// dialog appears with this description.
		config.put("versionCode", "999").put("versionDesc", "新版本说明")
				.put("versionUrl", MyConst.AppServerUrl + "AppConfig/new.apk");
		writeConfig();
		TestSupport.grantAll();
		ActivitySplash a = start();
		TestSupport.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("新版本说明", ((TextView) update.findViewById(R.id.tv_update)).getText().toString());
		assertEquals(View.VISIBLE, update.findViewById(R.id.btn_cancel).getVisibility());
		// Confirming replaces the update dialog with the download dialog, captured next as the
		// latest dialog.
		update.findViewById(R.id.btn_confirm).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		// The download runs off the main thread, and the installer intent appears when it
		// completes.
		TestSupport.waitFor("installer", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.length, new File(intent.getData().getPath()).length());
		// At completion the bar reads 100 and the label "100%", and the dialog is already
		// dismissed before the installer opens.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb_download)).getProgress());
		assertEquals("100%", ((TextView) download.findViewById(R.id.tv_progress)).getText().toString());
		assertFalse(download.isShowing());
	}

	@Test
	public void updateCanBeCancelledUnlessForced() throws Exception {
		config.put("versionCode", "999");
		writeConfig();
		TestSupport.grantAll();
		ActivitySplash a = start();
		TestSupport.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// Cancelling an update that is not forced continues the normal route, here to the guide on
		// a first run.
		assertEquals(ActivityGuide.class.getName(), routed(a).getComponent().getClassName());

		// versionFlag "true" marks the update as forced, which hides the cancel button.
		config.put("versionFlag", "true");
		writeConfig();
		// Reset so the wait below sees only the dialog of the new start, not the one left from the
		// first.
		ShadowDialog.reset();
		start();
		TestSupport.waitFor("forced update dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).getVisibility());
	}

	@Test
	public void guideIsShownUntilStartedThenMain() {
		TestSupport.grantAll();
		Intent guide = routed(start());
		assertEquals(ActivityGuide.class.getName(), guide.getComponent().getClassName());
		ActivityGuide g = Robolectric.buildActivity(ActivityGuide.class, guide).setup().get();
		// The guide pager holds three pages.
		assertEquals(3, ((ViewPager) g.findViewById(R.id.vp_pager)).getAdapter().getCount());
		g.findViewById(R.id.btn_start).performClick();
		// Start opens the main screen, and the next splash start goes straight there instead of to
		// the guide.
		assertEquals(MainActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), routed(start()).getComponent().getClassName());
	}

	private ActivitySplash start() {
		// Built without an intent, like a plain launch; setup runs the full create-to-resume
		// sequence.
		return Robolectric.buildActivity(ActivitySplash.class).setup().get();
	}

	private Intent routed(ActivitySplash a) {
		// Peeks while waiting so the intent stays queued, then takes it once it is there.
		TestSupport.waitFor("splash routes on", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private String path(String... parts) {
		// Joins the parts under the app's local storage root, where the splash writes its files.
		return MyConst.GetLocalPath(RuntimeEnvironment.getApplication(), parts);
	}

	private void writeConfig() throws Exception {
		// Creates AppConfig first when the server root is fresh.
		SPLASH.getParentFile().mkdirs();
		Files.write(SPLASH.toPath(), config.toString().getBytes("UTF-8"));
	}

	private void resetConfig() throws Exception {
		// Only public String fields are blanked; fields of other types keep their values between
		// tests.
		for (Field f : ConfigSet.class.getFields()) {
			if (f.getType() == String.class) {
				f.set(ConfigSet.Instance, "");
			}
		}
	}
}
