/*
 * Resolves the launcher activity through the package manager instead of a fixed class, so it
 * follows whatever the manifest declares. The splash shadow's queue of started intents and the
 * latest shown dialog are the two end states it polls for. A reached activity is then built fresh
 * from the captured intent, and a depth-first text walk prints every visible, non-empty TextView
 * of the screen or dialog.
 */
package com.zalrivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * 启动器：像 Android 一样启动清单里的 LAUNCHER 界面，用户同意存储权限，
 * 运行到它跳转到下一个界面，并打印到达的界面。不在默认测试中运行：
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) expects at least one launcher activity; with none it throws
		// IndexOutOfBoundsException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// Loading the class by name means the runner holds no compile-time reference to the splash
		// class.
		Class<? extends Activity> splashClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, resume and visible, so any permission request made during
		// those steps is already recorded by the shadow.
		Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();
		print("启动", splash);
		ShadowActivity shadow = shadowOf(splash);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		if (request != null) {
			System.out.println("== 用户同意权限 " + String.join(",", request.requestedPermissions));
			// Granting on the application shadow first makes later permission checks agree with
			// the result delivered next.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			// The activity only learns of the grant through this callback; Robolectric does not
			// invoke it by itself.
			splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		final Intent[] next = new Intent[1];
		TestSupport.waitFor("the splash to route on", () -> {
			// Drains every queued intent and keeps the last one with an explicit component,
			// skipping implicit ones such as a settings request.
			for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
				if (started.getComponent() != null) {
					next[0] = started;
				}
			}
			// Either an explicit next screen or any dialog ends the wait; otherwise waitFor fails
			// after its timeout.
			return next[0] != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null;
		});
		if (next[0] == null) {
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			System.out.println("== 到达对话框");
			print("对话框", dialog.getWindow().getDecorView());
			return;
		}
		Class<? extends Activity> reached = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		// Built from the captured intent, so the new screen receives the extras the splash set.
		Activity screen = Robolectric.buildActivity(reached, next[0]).setup().get();
		print("到达", screen);
	}

	private static void print(String what, Activity activity) {
		System.out.println("== " + what + "：" + activity.getClass().getName());
		print(what, activity.getWindow().getDecorView());
	}

	private static void print(String what, View view) {
		// Buttons and edit fields also print here, since they extend TextView.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + "：" + ((TextView) view).getText());
		}
		// Recurses into every child, so nested layouts are printed in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(what, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
