/*
 * Holds what the router reports for its LAN side: IP address, netmask and MAC address. The error
 * type comes from the shared RouterUbusErrorType enum, not from a nested enum as in the other
 * router responses.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.type.RouterUbusErrorType;

/**
 * 路由器局域网地址（get_lan_ip）
 */
public class RouterUbusGetLanIpResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private RouterUbusErrorType errorType;
	private String ipaddr;
	private String netmask;
	// 路由器MAC地址
	private String macaddr;

	public void setErrorType(RouterUbusErrorType errorType) {
		this.errorType = errorType;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getMacaddr() {
		return macaddr;
	}

	public void setMacaddr(String macaddr) {
		this.macaddr = macaddr;
	}
}
