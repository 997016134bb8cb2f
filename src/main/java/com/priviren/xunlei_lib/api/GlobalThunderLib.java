/*
 * Holds one process-wide access token in a lazily created singleton; RemoteDownloadAPI fills it
 * from saved preferences or a token exchange, and reads it back when saving.
 */
package com.priviren.xunlei_lib.api;

/**
 * 远程下载的全局数据：当前账号的access_token
 */
public class GlobalThunderLib {
	private static GlobalThunderLib instance;

	private String access_token;

	private GlobalThunderLib() {
	}

	public static synchronized GlobalThunderLib getInstance() {
		if (instance == null) {
			instance = new GlobalThunderLib();
		}
		return instance;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}
}
