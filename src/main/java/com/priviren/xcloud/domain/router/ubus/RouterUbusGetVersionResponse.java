/*
 * Holds the router's system version reply: a flag for whether it was obtained, plus four text
 * fields for system name, release name, platform and version number. The fields and accessors keep
 * the underscore form distrib_, so renaming a field also changes its getter and setter names.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器系统版本（get_version）
 */
public class RouterUbusGetVersionResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否取得版本
	private boolean isGetVersionSuccess;
	// 系统名称
	private String distrib_id;
	// 版本名称
	private String distrib_release;
	// 平台（型号）
	private String distrib_platform;
	// 版本号
	private String distrib_condename;

	public boolean isGetVersionSuccess() {
		return isGetVersionSuccess;
	}

	/**
	 * The field starts false, so a response counts as failed until this is called with true.
	 */
	public void setGetVersionSuccess(boolean isGetVersionSuccess) {
		this.isGetVersionSuccess = isGetVersionSuccess;
	}

	public String getDistrib_id() {
		return distrib_id;
	}

	public void setDistrib_id(String distrib_id) {
		this.distrib_id = distrib_id;
	}

	public String getDistrib_release() {
		return distrib_release;
	}

	public void setDistrib_release(String distrib_release) {
		this.distrib_release = distrib_release;
	}

	public String getDistrib_platform() {
		return distrib_platform;
	}

	public void setDistrib_platform(String distrib_platform) {
		this.distrib_platform = distrib_platform;
	}

	public String getDistrib_condename() {
		return distrib_condename;
	}

	public void setDistrib_condename(String distrib_condename) {
		this.distrib_condename = distrib_condename;
	}
}
