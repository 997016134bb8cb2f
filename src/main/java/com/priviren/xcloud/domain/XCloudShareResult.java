/*
 * Carries the outcome of fetching the accounts shared to the current user: a success flag, an
 * error type, the full account list and a single refreshed account. All fields are plain mutable
 * state with no checks between them, so callers set whichever ones fit the request.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.XCloudShareErrorType;

import java.util.List;

/**
 * 获取共享给我的账号的结果
 */
public class XCloudShareResult {
	// 请求是否成功
	private boolean isSuccess;
	/**
	 * Error type for a failed request. Nothing here ties it to isSuccess, so it stays null unless
	 * set.
	 */
	private XCloudShareErrorType xCloudShareErrorType;
	// 共享给我的账号，失败时为null
	private List<ShareAccount> shareAccountList;
	// 刷新的单个账号，该账号已不再共享时为null
	private ShareAccount refreshShareAccount;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public XCloudShareErrorType getxCloudShareErrorType() {
		return xCloudShareErrorType;
	}

	public void setxCloudShareErrorType(XCloudShareErrorType xCloudShareErrorType) {
		this.xCloudShareErrorType = xCloudShareErrorType;
	}

	public List<ShareAccount> getShareAccountList() {
		return shareAccountList;
	}

	public void setShareAccountList(List<ShareAccount> shareAccountList) {
		this.shareAccountList = shareAccountList;
	}

	public ShareAccount getRefreshShareAccount() {
		return refreshShareAccount;
	}

	public void setRefreshShareAccount(ShareAccount refreshShareAccount) {
		this.refreshShareAccount = refreshShareAccount;
	}
}
