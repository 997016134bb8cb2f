/*
 * New-protocol counterpart of the connected device list, holding RouterConnectDeviceNew entries in
 * a field of the same name. It starts empty, and the setter swaps in the given list, including
 * null.
 */
package com.priviren.xcloud.domain.router.basic;

import java.util.ArrayList;
import java.util.List;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 新协议下连接路由器的设备列表
 */
public class RouterConnectedDeviceNewList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	private List<RouterConnectDeviceNew> routerConnectDeviceList = new ArrayList<RouterConnectDeviceNew>();

	public List<RouterConnectDeviceNew> getRouterConnectDeviceList() {
		return routerConnectDeviceList;
	}

	public void setRouterConnectDeviceList(List<RouterConnectDeviceNew> routerConnectDeviceList) {
		this.routerConnectDeviceList = routerConnectDeviceList;
	}
}
