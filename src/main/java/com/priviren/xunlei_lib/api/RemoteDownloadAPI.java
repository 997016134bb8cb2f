/*
 * Wraps the remote download service's HTTP calls. Init puts the package name in clientId and the
 * saved token in GlobalThunderLib. The login URL and Get_AccessToken then run the
 * authorization-code exchange, and SaveSetting writes the token back. Every response goes through
 * checkResult, which turns a nonzero rtn into an exception before any other field is read. Init
 * must run first, because the login URL and the token request both send clientId.
 */
package com.priviren.xunlei_lib.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.priviren.xunlei_lib.constant.API_CommonCode;
import com.priviren.xunlei_lib.domain.DeviceResponseModel;
import com.priviren.xunlei_lib.tools.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 迅雷远程下载接口：授权登录、换取access_token、查询和绑定下载设备
 */
public class RemoteDownloadAPI {

	/**
	 * 设置项：远程下载服务器地址，默认为DEFAULT_SERVER
	 */
	public static final String PROPERTY_SERVER = "xcloud.xunlei.server";

	private static final String DEFAULT_SERVER = "https://api.yuancheng.xunlei.com";

	// 授权后的回调地址，页面跳转到这里时由应用截取code
	private static final String REDIRECT_URI = "http://api.yuancheng.xunlei.com/auth/callback";

	private static final String PREF_NAME = "xunlei_lib_setting";
	private static final String PREF_KEY_ACCESS_TOKEN = "access_token";

	// 应用标识，为应用包名
	private static String clientId = "";

	/**
	 * Read on every call, so a change to the system property takes effect from the next request.
	 */
	private static String getServer() {
		return System.getProperty(PROPERTY_SERVER, DEFAULT_SERVER);
	}

	/**
	 * 初始化：读取保存的access_token
	 */
	public static void Init(Context context) {
		clientId = context.getPackageName();
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Gives an empty string, not null, when no token was saved.
		GlobalThunderLib.getInstance().setAccess_token(preferences.getString(PREF_KEY_ACCESS_TOKEN, ""));
	}

	/**
	 * 保存当前的access_token
	 */
	public static void SaveSetting(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously before returning, so the token is on disk when SaveSetting
		// ends.
		preferences.edit().putString(PREF_KEY_ACCESS_TOKEN, GlobalThunderLib.getInstance().getAccess_token()).commit();
	}

	/**
	 * 授权登录页地址，登录后页面跳转到REDIRECT_URI并带上code参数
	 */
	public static String Get_Xunlei_Auth_Login_Url() throws UnsupportedEncodingException {
		// Both values are percent-encoded, so ':' and '/' in the redirect address become %3A and
		// %2F and the whole address travels as one parameter.
		return getServer() + "/auth/login?client_id=" + URLEncoder.encode(clientId, "utf-8") + "&redirect_uri="
				+ URLEncoder.encode(REDIRECT_URI, "utf-8") + "&response_type=code";
	}

	/**
	 * 用授权码换取access_token
	 *
	 * @return 设置了新access_token的全局数据
	 */
	public static GlobalThunderLib Get_AccessToken(String code) throws Exception {
		List<NameValuePair> paramters = new ArrayList<NameValuePair>();
		paramters.add(new BasicNameValuePair("client_id", clientId));
		paramters.add(new BasicNameValuePair("grant_type", "authorization_code"));
		paramters.add(new BasicNameValuePair("code", code));
		// checkResult throws before the token is touched, so a failed exchange leaves the previous
		// token in place.
		JSONObject result = checkResult(new HttpHelper().HttpClient_Post(getServer() + "/auth/token", paramters));

		GlobalThunderLib lib = GlobalThunderLib.getInstance();
		// The singleton is updated but not persisted; SaveSetting must be called to keep the token
		// across restarts.
		lib.setAccess_token(result.getString("access_token"));
		return lib;
	}

	/**
	 * 查询账号下绑定的下载设备
	 */
	public static DeviceResponseModel GetDeviceList(API_CommonCode.SearchDeviceType searchDeviceType, String accessToken)
			throws Exception {
		// The token is encoded because it travels in the query string; the type comes from the
		// enum, so ALL gives type=all.
		String url = getServer() + "/device/list?type=" + searchDeviceType.getValue() + "&access_token="
				+ URLEncoder.encode(accessToken, "utf-8");
		JSONObject result = checkResult(new HttpHelper().WebRequest_Get(url));

		DeviceResponseModel deviceResponseModel = new DeviceResponseModel();
		// Always 0 here, because checkResult has already rejected every other code.
		deviceResponseModel.setRtn(result.getInt("rtn"));
		List<DeviceResponseModel.DeviceModel> peerList = new ArrayList<DeviceResponseModel.DeviceModel>();
		// A missing peerList throws JSONException, and an empty array gives an empty list; only
		// pid is copied from each entry.
		JSONArray peers = result.getJSONArray("peerList");
		for (int i = 0; i < peers.length(); i++) {
			DeviceResponseModel.DeviceModel deviceModel = new DeviceResponseModel.DeviceModel();
			deviceModel.setPid(peers.getJSONObject(i).getString("pid"));
			peerList.add(deviceModel);
		}
		deviceResponseModel.setPeerList(peerList);
		return deviceResponseModel;
	}

	/**
	 * 用设备的激活码把设备绑定到账号
	 *
	 * @param deviceName 设备名称
	 * @param activeKey 设备激活码
	 */
	public static void SetDeviceBind(String accessToken, String deviceName, String activeKey) throws Exception {
		List<NameValuePair> paramters = new ArrayList<NameValuePair>();
		paramters.add(new BasicNameValuePair("access_token", accessToken));
		paramters.add(new BasicNameValuePair("name", deviceName));
		paramters.add(new BasicNameValuePair("key", activeKey));
		// Only the rtn check is taken from the response, so a failure surfaces as the thrown
		// exception and success returns nothing.
		checkResult(new HttpHelper().HttpClient_Post(getServer() + "/device/bind", paramters));
	}

	/**
	 * rtn不为0时抛出异常
	 */
	private static JSONObject checkResult(String resultJson) throws Exception {
		// A body that is not a JSON object, or that lacks rtn, throws JSONException here.
		JSONObject result = new JSONObject(resultJson);
		int rtn = result.getInt("rtn");
		if (rtn != 0) {
			// optString gives an empty msg when the field is absent, so the message still builds.
			throw new Exception("Remote download request failed, rtn=" + rtn + ", msg=" + result.optString("msg"));
		}
		return result;
	}
}
