/*
 * Reads this app's version from PackageManager and turns version strings into four dot-separated
 * numbers that can be compared part by part. formatVersion is the only parser: compareVersion
 * formats both sides with it and turns any NumberFormatException into NONE.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.priviren.xcloud.type.CompareResult;

/**
 * 版本号工具。版本号的格式为四段数字，如 1.0.0.7；整数版本号 1007 对应 1.0.0.7。
 */
public class VersionUtil {

	/**
	 * 版本号的段数
	 */
	private static final int VERSION_PARTS = 4;

	/**
	 * 本程序的版本号（versionCode），取不到时为0
	 */
	public static int getVersionCode(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		// 0 when the context is null or the package info cannot be read.
		return packageInfo == null ? 0 : packageInfo.versionCode;
	}

	/**
	 * 本程序的版本名称（versionName），取不到时为空串
	 */
	public static String getVersionName(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
	}

	/**
	 * 整数版本号转为四段格式，如 1007 -> 1.0.0.7，10012 -> 10.0.1.2
	 */
	public static String formatVersion(int versionCode) {
		return formatVersion(String.valueOf(versionCode));
	}

	/**
	 * 版本号转为四段格式：已带"."的版本号每段转为数字（不足四段补0），整数版本号按位拆开
	 *
	 * @throws NumberFormatException 不是版本号时
	 */
	public static String formatVersion(String version) {
		if (version == null) {
			throw new NumberFormatException("null version");
		}
		String value = version.trim();
		if (value.startsWith("v") || value.startsWith("V")) {
			value = value.substring(1);
		}
		if (value.length() == 0) {
			throw new NumberFormatException("empty version");
		}
		int[] parts = new int[VERSION_PARTS];
		if (value.indexOf('.') >= 0) {
			String[] items = value.split("\\.");
			// More than four parts, such as "1.2.3.4.5", is rejected; fewer parts leave the rest
			// at 0.
			if (items.length > VERSION_PARTS) {
				throw new NumberFormatException("bad version: " + version);
			}
			for (int i = 0; i < items.length; i++) {
				parts[i] = Integer.parseInt(items[i].trim());
			}
		} else {
			int code = Integer.parseInt(value);
			if (code < 0) {
				throw new NumberFormatException("bad version: " + version);
			}
			// 后三段各占一位，其余的位数属于第一段
			for (int i = VERSION_PARTS - 1; i > 0; i--) {
				parts[i] = code % 10;
				code /= 10;
			}
			parts[0] = code;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < VERSION_PARTS; i++) {
			if (i > 0) {
				builder.append('.');
			}
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	/**
	 * 比较两个版本号（逐段按数字比较）
	 *
	 * @return version1 相对 version2 的大小，有版本号无法比较时为 NONE
	 */
	public static CompareResult compareVersion(String version1, String version2) {
		// Null or empty input gives NONE before any parsing.
		if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
			return CompareResult.NONE;
		}
		try {
			String[] parts1 = formatVersion(version1).split("\\.");
			String[] parts2 = formatVersion(version2).split("\\.");
			for (int i = 0; i < VERSION_PARTS; i++) {
				int value1 = Integer.parseInt(parts1[i]);
				int value2 = Integer.parseInt(parts2[i]);
				if (value1 < value2) {
					return CompareResult.LESS_THAN;
				} else if (value1 > value2) {
					return CompareResult.MORE_THAN;
				}
			}
			return CompareResult.EQUALS;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return CompareResult.NONE;
		}
	}

	private static PackageInfo getPackageInfo(Context context) {
		if (context == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged and gives null, which the callers turn into 0 or an
			// empty string.
			e.printStackTrace();
			return null;
		}
	}
}
