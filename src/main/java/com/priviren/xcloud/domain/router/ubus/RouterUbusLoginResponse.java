/*
 * Result of a ubus session.login call: whether the login worked and the session ID it produced.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器ubus登录（session.login）
 */
public class RouterUbusLoginResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否登录成功
	private boolean isLoginSuccess;
	// ubus会话ID
	private String sessionId;

	/**
	 * Starts false, and sessionId stays null until a setter fills it.
	 */
	public boolean isLoginSuccess() {
		return isLoginSuccess;
	}

	public void setLoginSuccess(boolean isLoginSuccess) {
		this.isLoginSuccess = isLoginSuccess;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
