/*
 * Parses the answer to adding a shared folder: first the shared head, then the share code, but
 * only when the call succeeded.
 */
package com.priviren.xcloud.domain.dtconnection;

import org.json.JSONObject;

/**
 * 添加共享目录的响应，成功时带回分享码（key ShareKey）
 */
public class XCloudShareAppendDirResponse extends DTConnectionBaseResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * Null on failure, or when a successful answer lacks ShareKey.
	 */
	private String shareKey;

	public String getShareKey() {
		return shareKey;
	}

	public static XCloudShareAppendDirResponse parse(String inJson) {
		XCloudShareAppendDirResponse response = new XCloudShareAppendDirResponse();
		parseBaseResponse(inJson, response);
		if (response.isSuccess) {
			try {
				JSONObject jsonObject = new JSONObject(inJson);
				response.shareKey = jsonObject.optString("ShareKey", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
