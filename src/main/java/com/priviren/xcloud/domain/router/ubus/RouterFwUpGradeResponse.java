/*
 * Reports whether the router began installing downloaded firmware, converting its status integer
 * into UpGradeErrorType. Code 1 signals that the download has not finished, so installation
 * depends on a completed download.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 让路由器安装已下载的固件（auto_upgrade_action）的响应
 */
public class RouterFwUpGradeResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否已开始升级
	private boolean isDLAndUGSuccess;
	/**
	 * Null until set; isDLAndUGSuccess is a separate flag, so both need setting.
	 */
	private UpGradeErrorType errorType;

	public boolean isDLAndUGSuccess() {
		return isDLAndUGSuccess;
	}

	public void setDLAndUGSuccess(boolean isDLAndUGSuccess) {
		this.isDLAndUGSuccess = isDLAndUGSuccess;
	}

	public void setErrorType(UpGradeErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * 路由器返回的status，0为成功
	 */
	public enum UpGradeErrorType {
		UPGRADE_START_SUCCESS(0), // 已开始升级
		FIRMWARE_NOT_DOWNLOADED(1), // 固件尚未下载完成
		UPGRADE_START_FAILED(2); // 开始升级失败

		private int value;

		private UpGradeErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * 0 gives UPGRADE_START_SUCCESS and 1 gives FIRMWARE_NOT_DOWNLOADED; any other code, for
		 * example 7, becomes UPGRADE_START_FAILED.
		 */
		public static UpGradeErrorType getTypeByValue(int value) {
			for (UpGradeErrorType type : UpGradeErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return UPGRADE_START_FAILED;
		}
	}
}
