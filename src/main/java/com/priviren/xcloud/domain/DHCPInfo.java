/*
 * Holds two addresses as text through plain accessors, with no parsing or checks; both are null
 * until set.
 */
package com.priviren.xcloud.domain;

/**
 * Addresses the phone got by DHCP on its Wi-Fi, as dotted text. The DHCP server of a router's
 * network is the router itself.
 */
public class DHCPInfo {

	private String gateway;
	private String serverAddress;

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
}
