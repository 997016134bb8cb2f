/*
 * Reports whether the router began downloading new firmware. The router's status integer is
 * converted into AutoDownLoadErrorType, where 0 maps to the success constant and any unknown code
 * to DOWNLOAD_START_FAILED.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 让路由器开始下载新固件（auto_upgrade_download）的响应
 */
public class RouterFwDownLoadResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否已开始下载
	private boolean isFwDownLoadSuccess;
	/**
	 * Stays null until setErrorType runs; the success flag is kept separately and is not derived
	 * from it.
	 */
	private AutoDownLoadErrorType errorType;

	public boolean isFwDownLoadSuccess() {
		return isFwDownLoadSuccess;
	}

	public void setFwDownLoadSuccess(boolean isFwDownLoadSuccess) {
		this.isFwDownLoadSuccess = isFwDownLoadSuccess;
	}

	public void setErrorType(AutoDownLoadErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * 路由器返回的status，0为成功
	 */
	public enum AutoDownLoadErrorType {
		DOWNLOAD_START_SUCCESS(0), // 已开始下载
		NO_NEW_FIRMWARE(1), // 没有可下载的新固件
		DOWNLOAD_START_FAILED(2); // 开始下载失败

		private int value;

		private AutoDownLoadErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The first match wins, so 1 gives NO_NEW_FIRMWARE, while 3 or -1 match nothing and fall
		 * back to a start failure.
		 */
		public static AutoDownLoadErrorType getTypeByValue(int value) {
			for (AutoDownLoadErrorType type : AutoDownLoadErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return DOWNLOAD_START_FAILED;
		}
	}
}
