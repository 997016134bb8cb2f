/*
 * Old-protocol list of the devices attached to the router, held as RouterConnectDevice entries. It
 * starts empty, and the setter replaces the list with whatever is passed, including null.
 */
package com.priviren.xcloud.domain.router.basic;

import java.util.ArrayList;
import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 旧协议下连接路由器的设备列表
 */
public class RouterConnectedDeviceList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private List<RouterConnectDevice> routerConnectDeviceList = new ArrayList<RouterConnectDevice>();

	public List<RouterConnectDevice> getRouterConnectDeviceList() {
		return routerConnectDeviceList;
	}

	public void setRouterConnectDeviceList(List<RouterConnectDevice> routerConnectDeviceList) {
		this.routerConnectDeviceList = routerConnectDeviceList;
	}
}
