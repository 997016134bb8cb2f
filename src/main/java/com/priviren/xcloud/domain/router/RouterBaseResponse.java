/*
 * Base for the responses to router requests. It holds a success flag, a RouterResponseType and an
 * error message, which subclasses and callers set directly, plus a per-instance map where the
 * interface can attach extra values.
 */
package com.priviren.xcloud.domain.router;

import java.util.HashMap;
import java.util.Map;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.type.router.RouterResponseType;

/**
 * 路由器请求的通用响应
 */
public class RouterBaseResponse extends Domain {
	private static final long serialVersionUID = 1L;
	// 请求是否成功
	protected boolean isSuccess;
	// 响应类型
	protected RouterResponseType responseType;
	// 错误信息
	protected String errorMsg;
	// 界面附加的数据，如是否为本机
	private Map<String, Object> userData = new HashMap<String, Object>();

	public RouterBaseResponse() {
		super();
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public RouterResponseType getResponseType() {
		return responseType;
	}

	public void setResponseType(RouterResponseType responseType) {
		this.responseType = responseType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Putting a key that is already present replaces its value.
	 */
	public void setUserData(String key, Object value) {
		userData.put(key, value);
	}
}
