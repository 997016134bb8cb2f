/*
 * Serves both directions of the version comparison: toString turns platform and the request list
 * into the JSON request parameter, and the response list holds the per-plugin results.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 平台版本对比：请求时带插件列表，响应时带对比结果
 */
public class RouterPluginPlatformVersion extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 平台编号
	private int platform;
	private List<RouterPluginPlatformRequest> routerPluginPlatformRequestList;
	private List<RouterPluginPlatformResponse> routerPluginPlatformResponseList;

	/**
	 * platform defaults to 0 and is written as-is, so skipping this call produces "platform":0 in
	 * the JSON.
	 */
	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public List<RouterPluginPlatformRequest> getRouterPluginPlatformRequestList() {
		return routerPluginPlatformRequestList;
	}

	public void setRouterPluginPlatformRequestList(List<RouterPluginPlatformRequest> routerPluginPlatformRequestList) {
		this.routerPluginPlatformRequestList = routerPluginPlatformRequestList;
	}

	public List<RouterPluginPlatformResponse> getRouterPluginPlatformResponseList() {
		return routerPluginPlatformResponseList;
	}

	public void setRouterPluginPlatformResponseList(List<RouterPluginPlatformResponse> routerPluginPlatformResponseList) {
		this.routerPluginPlatformResponseList = routerPluginPlatformResponseList;
	}

	/**
	 * 请求参数para：{"platform":5,"list":[{"plugin_id":1,"plugin_version":"1.0.0.0","app_version":"1.0.0.0"}]}
	 */
	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Written first so that it is present even if a later put throws and the partial
			// object is returned.
			jsonObject.put("platform", platform);
			JSONArray jsonArray = new JSONArray();
			// A null request list still produces "list":[], so the output always contains the list
			// key.
			if (routerPluginPlatformRequestList != null) {
				for (RouterPluginPlatformRequest request : routerPluginPlatformRequestList) {
					JSONObject requestJson = new JSONObject();
					// Each element must be non-null, since getters are called on it directly.
					requestJson.put("plugin_id", request.getPluginId());
					requestJson.put("plugin_version", request.getPluginVersion());
					requestJson.put("app_version", request.getAppVersion());
					jsonArray.put(requestJson);
				}
			}
			jsonObject.put("list", jsonArray);
		} catch (JSONException e) {
			// The exception is only printed; toString then returns whatever had been put before
			// the failure.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
