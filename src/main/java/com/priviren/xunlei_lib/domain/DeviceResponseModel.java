/*
 * Holds what GetDeviceList returns: the rtn inherited from ResponeBase, plus one DeviceModel per
 * peer that carries only its pid.
 */
package com.priviren.xunlei_lib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号下绑定的下载设备列表
 */
public class DeviceResponseModel extends ResponeBase {
	/**
	 * Starts empty, so a model built without setPeerList returns an empty list, not null.
	 */
	private List<DeviceModel> peerList = new ArrayList<DeviceModel>();

	public List<DeviceModel> getPeerList() {
		return peerList;
	}

	public void setPeerList(List<DeviceModel> peerList) {
		this.peerList = peerList;
	}

	/**
	 * 一台下载设备，pid的前12位为设备的MAC地址（不含冒号）
	 */
	public static class DeviceModel {
		private String pid;

		public String getPid() {
			return pid;
		}

		public void setPid(String pid) {
			this.pid = pid;
		}
	}
}
