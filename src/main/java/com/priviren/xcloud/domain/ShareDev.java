/*
 * A bean for one device shared to this user: the sharer's account, a description, a UUID, an
 * online flag read by ShareAccount.isHasOnline, and the shared folders. The folder list starts
 * empty and getFileInfoList returns that same list, so adding to it changes this device.
 */
package com.priviren.xcloud.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享给我的一台设备及其共享的目录
 */
public class ShareDev extends Domain {
	private static final long serialVersionUID = 1L;
	// 共享该设备的用户账号
	private String shareUserAccount;
	// 设备描述（名称）
	private String sharedDeviceDesc;
	// 设备UUID
	private String sharedDeviceUUID;
	// 设备是否在线
	private boolean isOnline;
	// 共享的目录
	private List<ShareFileInfo> fileInfoList = new ArrayList<ShareFileInfo>();

	public String getShareUserAccount() {
		return shareUserAccount;
	}

	public void setShareUserAccount(String shareUserAccount) {
		this.shareUserAccount = shareUserAccount;
	}

	public String getSharedDeviceDesc() {
		return sharedDeviceDesc;
	}

	public void setSharedDeviceDesc(String sharedDeviceDesc) {
		this.sharedDeviceDesc = sharedDeviceDesc;
	}

	public String getSharedDeviceUUID() {
		return sharedDeviceUUID;
	}

	public void setSharedDeviceUUID(String sharedDeviceUUID) {
		this.sharedDeviceUUID = sharedDeviceUUID;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public List<ShareFileInfo> getFileInfoList() {
		return fileInfoList;
	}

	public void setFileInfoList(List<ShareFileInfo> fileInfoList) {
		// Replaces the list reference; null makes getFileInfoList return null.
		this.fileInfoList = fileInfoList;
	}
}
