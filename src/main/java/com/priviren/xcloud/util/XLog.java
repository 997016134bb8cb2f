/*
 * Writes debug logs under a default tag; a null tag falls back to it, and a null message is logged
 * as the text "null".
 */
package com.priviren.xcloud.util;

import android.util.Log;

/**
 * 日志输出
 */
public class XLog {

	/**
	 * 默认的日志标签
	 */
	private static final String DEFAULT_TAG = "xCloud";

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag == null ? DEFAULT_TAG : tag, String.valueOf(msg));
	}
}
