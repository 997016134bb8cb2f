/*
 * Asks an update server whether this app must be upgraded and keeps the answer in static fields;
 * it also passes welcome-background updates on to WelecomeBackgroundUtil. checkForceUpdateInfo
 * must run first and return true before the getForceUpdate getters hold its answer. After a false
 * result the getters keep their earlier values. The method is synchronized, so two checks cannot
 * interleave their writes.
 */
package com.priviren.xcloud.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.type.Language;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 从服务器获取信息：强制升级信息、欢迎界面背景图片
 */
public class CheckServerInfoUtil {

	/**
	 * 设置项：升级服务器的地址（如 http://host:port），未设置时不检查强制升级
	 */
	public static final String PROPERTY_UPDATE_SERVER = "xcloud.update.server";

	/**
	 * 强制升级信息的路径。
	 * GET 参数 L=cn|tw|en、version=本程序的版本号，返回 {"data":{"version","text","down","size"}}，
	 * 没有强制升级时 data 为空
	 */
	private static final String FORCE_UPDATE_PATH = "/app/forceupdate.html";

	private static String forceUpdateText;
	private static String forceUpdateUrl;
	private static long forceUpdateFileSize;
	private static int forceUpdateVersionCode;

	/**
	 * 更新欢迎界面的背景图片
	 */
	public static void autoUpdateWelecomeBackground(Context context) {
		WelecomeBackgroundUtil.autoUpdateWelecomeBackground(context);
	}

	/**
	 * 检查是否需要强制升级（联网，需在后台线程调用）。需要时保存升级信息，由 getForceUpdate* 取得
	 *
	 * @return 服务器要求的版本高于本程序时为true
	 */
	public static synchronized boolean checkForceUpdateInfo(Activity activity) {
		// The server comes from a Java system property, so nothing is checked until something sets
		// that property.
		String server = System.getProperty(PROPERTY_UPDATE_SERVER);
		if (TextUtils.isEmpty(server) || activity == null) {
			return false;
		}
		int appVersionCode = VersionUtil.getVersionCode(activity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("L", getLanguageParam());
		params.put("version", String.valueOf(appVersionCode));
		String result = HttpUtil.httpGet(server + FORCE_UPDATE_PATH, params);
		if (TextUtils.isEmpty(result)) {
			return false;
		}
		try {
			JSONObject resultJson = new JSONObject(result.trim());
			// data may arrive as a nested object or as a string that holds JSON; an empty string
			// or a missing key means no forced update.
			JSONObject data = resultJson.optJSONObject("data");
			if (data == null) {
				String dataStr = resultJson.optString("data");
				if (TextUtils.isEmpty(dataStr)) {
					return false;
				}
				data = new JSONObject(dataStr);
			}
			String version = data.optString("version");
			String url = data.optString("down");
			if (TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
				return false;
			}
			// Both sides go through formatVersion, so the int code and the dotted string compare
			// alike. Only a strictly newer server version counts; NONE also gives false.
			CompareResult compareResult = VersionUtil.compareVersion(VersionUtil.formatVersion(appVersionCode),
					VersionUtil.formatVersion(version));
			if (compareResult != CompareResult.LESS_THAN) {
				return false;
			}
			forceUpdateText = data.optString("text");
			forceUpdateUrl = url;
			forceUpdateFileSize = data.optLong("size", 0);
			// The dots are dropped to get the code, so "1.2.3" gives 123. A non-numeric version
			// throws here and is caught, returning false after the text, url and size have already
			// been stored.
			forceUpdateVersionCode = Integer.parseInt(version.replace(".", ""));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getForceUpdateText() {
		return forceUpdateText;
	}

	public static String getForceUpdateUrl() {
		return forceUpdateUrl;
	}

	public static long getForceUPdateFileSize() {
		return forceUpdateFileSize;
	}

	public static int getForceUpdateVersionCode() {
		return forceUpdateVersionCode;
	}

	private static String getLanguageParam() {
		Language language = SystemUtil.getSystemLanguage(Language.EN);
		switch (language) {
		case ZH:
			return "cn";
		case TW:
			return "tw";
		default:
			return "en";
		}
	}
}
