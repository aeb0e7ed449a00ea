// xUtils 2 的替身（stand-in for com.lidroid.xutils.http.client.HttpRequest）：只有请求方法
package com.lidroid.xutils.http.client;

public class HttpRequest {

	/**
	 * Only GET and POST exist here; xUtils also lists PUT, DELETE and others.
	 */
	public enum HttpMethod {
		GET, POST
	}
}
