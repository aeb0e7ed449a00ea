// xUtils 2 的替身（stand-in for com.lidroid.xutils.http.ResponseInfo）
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
