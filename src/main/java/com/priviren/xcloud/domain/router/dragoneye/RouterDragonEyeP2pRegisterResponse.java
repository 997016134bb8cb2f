/*
 * Holds a registration success flag and one uuid string; they start as false and null until the
 * filler calls their setters.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 远程观看时P2p注册的响应：给出要P2p连接的设备uuid，同时作为播放会话
 */
public class RouterDragonEyeP2pRegisterResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 注册是否成功
	private boolean isRegisterSuccess;
	// 进行P2p的设备uuid
	private String uUid;

	public boolean isRegisterSuccess() {
		return isRegisterSuccess;
	}

	public void setRegisterSuccess(boolean isRegisterSuccess) {
		this.isRegisterSuccess = isRegisterSuccess;
	}

	/**
	 * The accessor names getuUid and setuUid match the field name uUid letter for letter after get
	 * and set.
	 */
	public String getuUid() {
		return uUid;
	}

	public void setuUid(String uUid) {
		this.uUid = uUid;
	}
}
