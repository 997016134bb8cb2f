/*
 * Saves a file's local copy path in a private preferences file, keyed by the file's MD5, so a
 * later lookup by content hash can find the copy on the phone. Nothing is saved when the context
 * or mapping is null.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.priviren.xcloud.domain.FileMapping;

/**
 * 文件映射：remembers, by MD5, where a downloaded copy of a device file lies on the phone.
 */
public class FileMappingUtil {
	/** 保存映射的配置文件 */
	private static final String PREF_NAME = "file_mapping";

	private FileMappingUtil() {
	}

	/**
	 * Keeps the local path under the file's MD5; a later copy of the same content replaces it. A
	 * mapping without MD5 or path is not kept.
	 */
	public static void saveFileMapping(Context context, FileMapping fileMapping) {
		if (context == null || fileMapping == null || TextUtils.isEmpty(fileMapping.getMd5())
				|| TextUtils.isEmpty(fileMapping.getLocalPath())) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes to disk synchronously on the calling thread. Its boolean result is
		// ignored, so a failed write goes unreported.
		preferences.edit().putString(fileMapping.getMd5(), fileMapping.getLocalPath()).commit();
	}
}
