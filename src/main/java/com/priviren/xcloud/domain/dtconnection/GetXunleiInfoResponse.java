/*
 * Parses the router's answer about its Xunlei plugin binding. It does not call parseBaseResponse,
 * because the status and data arrive in a positional result array rather than the shared head.
 */
package com.priviren.xcloud.domain.dtconnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 路由器上迅雷插件的绑定信息
 * <p>
 * The router answers the ubus call "get_xunlei_info" with {"result":[status, {"bind_ok":bool,
 * "activity_code":str}]}; status 0 is success.
 */
public class GetXunleiInfoResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * 路由器是否已绑定迅雷账号
	 */
	private boolean bind_ok = false;
	/**
	 * 未绑定时用于绑定的激活码
	 */
	private String activity_code;

	public GetXunleiInfoResponse() {
	}

	public boolean isBind_ok() {
		return bind_ok;
	}

	public String getActivity_code() {
		return activity_code;
	}

	/**
	 * A null or unreadable answer gives a failed response that is not bound.
	 */
	public static GetXunleiInfoResponse parse(String inJson) {
		GetXunleiInfoResponse response = new GetXunleiInfoResponse();
		if (inJson == null) {
			return response;
		}
		try {
			JSONObject jsonObject = new JSONObject(inJson);
			JSONArray result = jsonObject.getJSONArray("result");
			// The first element is the router's status, so errorCode holds that status. For
			// example, [0, {"bind_ok":true}] gives a successful, bound response.
			response.errorCode = result.getInt(0);
			response.isSuccess = response.errorCode == 0;
			// A successful status without a second element leaves bind_ok false and activity_code
			// null.
			if (response.isSuccess && result.length() > 1) {
				JSONObject info = result.getJSONObject(1);
				response.bind_ok = info.optBoolean("bind_ok", false);
				response.activity_code = info.optString("activity_code", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
