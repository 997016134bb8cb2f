// Stand-in for the Tencent Weibo SDK's signed-in account (com.tencent.weibo.sdk.android.model.AccountModel).
package com.tencent.weibo.sdk.android.model;

/**
 * Stand-in for the Tencent Weibo SDK's signed-in account (com.tencent.weibo.sdk.android.model.AccountModel).
 */
public class AccountModel {
	private String accessToken;

	public AccountModel(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
