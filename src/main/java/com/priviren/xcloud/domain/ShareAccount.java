/*
 * One sharing account with its device list. The list starts empty, so getShareDevList returns null
 * only after setShareDevList(null); isHasOnline scans those devices.
 */
package com.priviren.xcloud.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享给我的一个用户账号及其共享的设备
 */
public class ShareAccount extends Domain {
	private static final long serialVersionUID = 1L;
	// 共享者的账号
	private String shareUserAccount;
	// 共享者共享给我的设备
	private List<ShareDev> shareDevList = new ArrayList<ShareDev>();

	public String getShareUserAccount() {
		return shareUserAccount;
	}

	public void setShareUserAccount(String shareUserAccount) {
		this.shareUserAccount = shareUserAccount;
	}

	public List<ShareDev> getShareDevList() {
		return shareDevList;
	}

	public void setShareDevList(List<ShareDev> shareDevList) {
		this.shareDevList = shareDevList;
	}

	/**
	 * True when at least one of the account's shared devices is online.
	 */
	public boolean isHasOnline() {
		// The null check covers a list set to null; a null list and an empty one both give false.
		if (shareDevList != null) {
			for (ShareDev shareDev : shareDevList) {
				if (shareDev.isOnline()) {
					return true;
				}
			}
		}
		return false;
	}
}
