// Stand-in for the Tencent Weibo SDK's request result (com.tencent.weibo.sdk.android.model.ModelResult).
package com.tencent.weibo.sdk.android.model;

/**
 * Stand-in for the Tencent Weibo SDK's request result (com.tencent.weibo.sdk.android.model.ModelResult).
 * On success getObj() is the server's JSON reply, an org.json.JSONObject.
 */
public class ModelResult {
	private final boolean success;
	private final Object obj;
	private final String errorMessage;

	public ModelResult(boolean success, Object obj, String errorMessage) {
		this.success = success;
		this.obj = obj;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getObj() {
		return obj;
	}

	public String getError_message() {
		return errorMessage;
	}
}
