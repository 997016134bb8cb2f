/*
 * One device attached to the router under the old protocol: its MAC address, its name and whether
 * its network access is disabled. Each entry is itself a full response object carrying the common
 * router response fields.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 旧协议下连接的设备
 */
public class RouterConnectDevice extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 设备MAC地址
	private String mac;
	// 设备名称
	private String deviceName;
	// 设备接入网络是否被禁用
	private boolean disabled;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
