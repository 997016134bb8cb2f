/*
 * Pairs the server's firmware version code with a status code, both plain values set from outside.
 * An unset status reads as 0, the same value that marks a found version.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 服务器上路由器的最新固件版本
 */
public class RouterLatestVersion extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 0：有该型号的固件版本；-3：没有可用的新版本
	private int status;
	// 最新固件版本号
	private String versionCode;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
}
