// xUtils 2 的替身（stand-in for com.lidroid.xutils.HttpUtils）：只有调用方用到的成员
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private int timeout = 15000;

	public HttpUtils() {
	}

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	// 后台线程里请求，回调交给主线程
	@SuppressWarnings("unchecked")
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		Handler handler = new Handler(Looper.getMainLooper());
		int time = timeout;
		// Only onSuccess or onFailure is ever posted, unlike xUtils, which also calls onStart and
		// onLoading and whose send returns a cancellable HttpHandler instead of nothing.
		Thread thread = new Thread(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(time);
				conn.setReadTimeout(time);
				conn.setRequestMethod(method.name());
				if (params != null) {
					params.writeTo(conn);
				}
				int code = conn.getResponseCode();
				if (code / 100 != 2) {
					throw new HttpException(code + " " + conn.getResponseMessage());
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					in.transferTo(out);
				}
				conn.disconnect();
				ResponseInfo<T> info = new ResponseInfo<T>((T) out.toString("UTF-8"));
				handler.post(() -> callBack.onSuccess(info));
			} catch (Exception e) {
				HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
				handler.post(() -> callBack.onFailure(error, e.getMessage()));
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
