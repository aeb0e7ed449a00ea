/*
 * checkUpdateInfo shows a dialog that cannot be cancelled, so it must be called on the UI thread.
 * It then downloads ConfigSet.Instance.VersionUrl on a worker thread. Progress percentages are
 * posted to the main thread through handler. On success the dialog closes and the package
 * installer opens; on any IOException the dialog closes and a toast appears.
 */
package com.zalrivex.app.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivex.app.bean.ConfigSet;
import com.zalrivex.o2o.community.yh.custom.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并打开安装界面
 */
public class UpdateAppVersion {

	private Context mContext;
	private Dialog downloadDialog;
	private ProgressBar pb_download;
	private TextView tv_progress;
	/**
	 * The handler is bound to the main looper, so posts from the download thread update views on
	 * the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateAppVersion(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo() {
		downloadDialog = new Dialog(mContext, R.style.dialog);
		View view = View.inflate(mContext, R.layout.dialog_download, null);
		pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
		tv_progress = (TextView) view.findViewById(R.id.tv_progress);
		downloadDialog.setContentView(view);
		// The user cannot dismiss the dialog. Only the success or failure post in downloadApk
		// closes it.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		String url = ConfigSet.Instance.VersionUrl;
		// The file name is the last path segment with any query or fragment removed. For example,
		// ".../dl/app.apk?v=3#top" becomes "app.apk".
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		// The package is saved under temp/ in app storage. An existing file with the same name is
		// overwritten.
		final File apkFile = new File(MyConst.GetLocalPath(mContext, MyConst.TempPath), name);
		try {
			apkFile.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// A non-200 response becomes an IOException and takes the same failure path as network
			// errors.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength returns -1 when the length is unknown. Then no progress is posted
			// until the final 100.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkFile);
			try {
				byte[] buffer = new byte[8192];
				long count = 0;
				int len;
				int last = -1;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					count += len;
					// A post is made only when the whole percentage changes, so there are at most
					// about 101 posts. With total 2000000 and count 30000, 30000*100/2000000 gives
					// 1. count is a long so that count*100 does not overflow for large files.
					if (total > 0 && (int) (count * 100 / total) != last) {
						last = (int) (count * 100 / total);
						showProgress(last);
					}
				}
			} finally {
				in.close();
				out.close();
				conn.disconnect();
			}
			// 100 is posted after the loop, so the bar fills even when the length was unknown.
			showProgress(100);
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					installApk(apkFile);
				}
			});
		} catch (IOException e) {
			Log.e("zalrivex", "下载安装包失败：" + url, e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showProgress(final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pb_download.setProgress(progress);
				tv_progress.setText(progress + "%");
			}
		});
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file: Uri plus the package archive MIME type makes ACTION_VIEW open the system
		// installer.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK is needed because mContext may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
