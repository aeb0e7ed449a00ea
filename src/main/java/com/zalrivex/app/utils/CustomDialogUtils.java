/*
 * Shows a non-cancelable error alert over an activity and closes that activity once the user
 * confirms it.
 */
package com.zalrivex.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CustomDialogUtils {

	/**
	 * 系统初始化失败的提示框，确定后关闭当前界面；可在任意线程调用（启动页的超时在计时器线程上）
	 */
	public static void getSystemInitErrorDialog(final Activity activity, final String text) {
		// Posting through runOnUiThread lets timer or worker threads call this, because the dialog
		// is always built and shown on the main thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(text)
						.setCancelable(false)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								activity.finish();
							}
						})
						.show();
			}
		});
	}
}
