/*
 * Process-wide wrapper around one private preferences file. Typed getters read straight from it,
 * while writes go through an editor object that collects puts and saves them only when commit is
 * called. The first getInstance call fixes the underlying preferences, and later calls ignore
 * their context argument.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 软件运行时全局数据的配置文件
 */
public class GlobalDataUtil {

	/**
	 * 配置文件名
	 */
	private static final String PREF_NAME = "xcloud_global_data";

	private static GlobalDataUtil instance;

	private final SharedPreferences preferences;

	private GlobalDataUtil(Context context) {
		// Holding the application context instead of the caller's context keeps the long-lived
		// singleton from pinning an Activity.
		preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized GlobalDataUtil getInstance(Context context) {
		if (instance == null) {
			instance = new GlobalDataUtil(context);
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public GlobalDataEditor getGlobalDataEditor() {
		// Each call wraps a fresh Editor. Puts made on it stay invisible to the getters until that
		// same editor's commit runs.
		return new GlobalDataEditor(preferences.edit());
	}

	/**
	 * 修改全局数据，commit 后写入配置文件
	 */
	public static class GlobalDataEditor {

		private final SharedPreferences.Editor editor;

		private GlobalDataEditor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public void putString(String key, String value) {
			editor.putString(key, value);
		}

		public void putBoolean(String key, boolean value) {
			editor.putBoolean(key, value);
		}

		public void putInt(String key, int value) {
			editor.putInt(key, value);
		}

		public void putLong(String key, long value) {
			editor.putLong(key, value);
		}

		public void commit() {
			// The write is synchronous on the caller's thread. Its success flag is discarded.
			editor.commit();
		}
	}
}
