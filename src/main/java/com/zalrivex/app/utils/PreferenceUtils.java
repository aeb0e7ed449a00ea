/*
 * Typed get and put wrappers over the private SharedPreferences file "config", so every caller
 * reads and writes one shared store by key.
 */
package com.zalrivex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置（SharedPreferences "config"）
 */
public class PreferenceUtils {

	private static SharedPreferences getSp(Context ctx) {
		// The file is looked up by name on every call, and the framework hands back the same
		// instance for a name within a process, so a write from one method is seen by the others.
		return ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context ctx, String key, boolean defValue) {
		// Returns defValue when the key is absent; a key stored under a different type makes the
		// framework throw ClassCastException.
		return getSp(ctx).getBoolean(key, defValue);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		// commit() writes synchronously, so the value is on disk and readable before the method
		// returns.
		getSp(ctx).edit().putBoolean(key, value).commit();
	}

	public static String getString(Context ctx, String key, String defValue) {
		return getSp(ctx).getString(key, defValue);
	}

	public static void putString(Context ctx, String key, String value) {
		getSp(ctx).edit().putString(key, value).commit();
	}

	public static int getInt(Context ctx, String key, int defValue) {
		return getSp(ctx).getInt(key, defValue);
	}

	public static void putInt(Context ctx, String key, int value) {
		getSp(ctx).edit().putInt(key, value).commit();
	}

	public static long getLong(Context ctx, String key, long defValue) {
		return getSp(ctx).getLong(key, defValue);
	}

	public static void putLong(Context ctx, String key, long value) {
		getSp(ctx).edit().putLong(key, value).commit();
	}
}
