/*
 * Parses the head portrait server's JSON answer into a success flag, a status and a parameter. It
 * does not use the native client's shared head. Its fields have getters only, so only parse fills
 * them.
 */
package com.priviren.xcloud.domain.http;

import com.priviren.xcloud.type.http.HeadPortraitResponseStatus;

import org.json.JSONObject;

/**
 * 头像服务器的响应
 * <p>
 * The head portrait server answers a check or an upload with {"Success":bool, "Status":str,
 * "Para":str}. Status is the name of a HeadPortraitResponseStatus. Para is the upload parameter
 * after a check and the portrait URL after an upload.
 */
public class HeadPortraitResponse {

	private boolean isSuccess = false;
	private HeadPortraitResponseStatus status = HeadPortraitResponseStatus.FAILED;
	private String para;

	public boolean isSuccess() {
		return isSuccess;
	}

	public HeadPortraitResponseStatus getStatus() {
		return status;
	}

	public String getPara() {
		return para;
	}

	/**
	 * A null or unreadable answer, or an unknown status, gives a failed response.
	 */
	public static HeadPortraitResponse parse(String inJson) {
		HeadPortraitResponse response = new HeadPortraitResponse();
		if (inJson == null) {
			return response;
		}
		try {
			JSONObject jsonObject = new JSONObject(inJson);
			response.isSuccess = jsonObject.optBoolean("Success", false);
			response.para = jsonObject.optString("Para", null);
			String status = jsonObject.optString("Status", null);
			// Matches Status against the enum constant names exactly, case included. An unknown or
			// missing status leaves FAILED, and a name that differs only in case does not match.
			for (HeadPortraitResponseStatus value : HeadPortraitResponseStatus.values()) {
				if (value.name().equals(status)) {
					response.status = value;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Makes any exception read as unsuccessful, whatever was read before it.
			response.isSuccess = false;
		}
		return response;
	}
}
