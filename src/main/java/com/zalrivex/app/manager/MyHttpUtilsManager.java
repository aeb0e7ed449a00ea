/*
 * Lazily creates one shared instance, so every caller uses the same HttpUtils. getInstance is
 * synchronized, so concurrent first calls still create only one.
 */
package com.zalrivex.app.manager;

import com.lidroid.xutils.HttpUtils;

public class MyHttpUtilsManager {

	private static MyHttpUtilsManager instance;
	private HttpUtils httpUtils = new HttpUtils();

	public static synchronized MyHttpUtilsManager getInstance() {
		if (instance == null) {
			instance = new MyHttpUtilsManager();
		}
		return instance;
	}

	public HttpUtils getHttpUtils() {
		return httpUtils;
	}
}
