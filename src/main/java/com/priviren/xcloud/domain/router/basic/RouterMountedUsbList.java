/*
 * Lists the USB partitions mounted on the router. Each nested entry holds a device name, the mount
 * name used to unmount it, and a group ID that ties together the partitions of one disk.
 */
package com.priviren.xcloud.domain.router.basic;

import java.util.ArrayList;
import java.util.List;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器上挂载的USB存储列表
 */
public class RouterMountedUsbList extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty. Grouping by disk is left to callers that compare groupId: two entries with
	 * groupId 1 are two partitions of one disk.
	 */
	private List<RouterMontedUsbDevice> mountedList = new ArrayList<RouterMontedUsbDevice>();

	public List<RouterMontedUsbDevice> getMountedList() {
		return mountedList;
	}

	public void setMountedList(List<RouterMontedUsbDevice> mountedList) {
		this.mountedList = mountedList;
	}

	/**
	 * 挂载的一个分区，同一块磁盘的分区有相同的分组ID
	 */
	public static class RouterMontedUsbDevice extends Domain {
		private static final long serialVersionUID = 1L;
		// 设备名称
		private String deviceName;
		// 挂载名，卸载时使用
		private String aliasName;
		// 所属磁盘的分组ID
		private int groupId;

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getAliasName() {
			return aliasName;
		}

		public void setAliasName(String aliasName) {
			this.aliasName = aliasName;
		}

		public int getGroupId() {
			return groupId;
		}

		public void setGroupId(int groupId) {
			this.groupId = groupId;
		}
	}
}
