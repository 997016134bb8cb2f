/*
 * Stores string values under string keys in one private SharedPreferences file, and returns the
 * given default for a key that was never set.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值配置
 */
public class SimplePreferences {

	private static final String PREF_NAME = "xcloud_simple_preferences";

	public static String getValue(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void setValue(Context context, String key, String value) {
		// commit writes synchronously and blocks the calling thread until the file is written; its
		// boolean result is dropped.
		getPreferences(context).edit().putString(key, value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
