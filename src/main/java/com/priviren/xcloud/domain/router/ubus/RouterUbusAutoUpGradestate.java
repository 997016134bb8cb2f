/*
 * Holds the router's answer about its firmware download: whether the state was obtained, a status
 * constant built from the router's number, and the progress as text. The nested enum turns that
 * number into a constant and falls back to UPGRADE_FAILED for any number it does not know.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器下载新固件的进度（auto_upgrade_stat）
 */
public class RouterUbusAutoUpGradestate extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否取得下载状态
	private boolean isGetDownLoadStateSuccess;
	private AutoUpGradestateErrorType errorType;
	// 下载百分比
	private String downloadProgress;

	public boolean isGetDownLoadStateSuccess() {
		return isGetDownLoadStateSuccess;
	}

	public void setGetDownLoadStateSuccess(boolean isGetDownLoadStateSuccess) {
		this.isGetDownLoadStateSuccess = isGetDownLoadStateSuccess;
	}

	public AutoUpGradestateErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(AutoUpGradestateErrorType errorType) {
		this.errorType = errorType;
	}

	public String getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(String downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	/**
	 * 路由器返回的status，0、1为正常状态
	 */
	public enum AutoUpGradestateErrorType {
		UPGRADE_ONGOING(0), // 正在下载
		UPGRADE_SUCCESS(1), // 下载完成
		UPGRADE_FAILED(2), // 下载失败
		UPGRADE_STOP(3); // 下载已停止

		private int value;

		private AutoUpGradestateErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans the four constants in order. An unknown status such as 7 or -1 becomes
		 * UPGRADE_FAILED, so callers never get null and an unexpected reply reads as a failed
		 * download.
		 */
		public static AutoUpGradestateErrorType getTypeByValue(int value) {
			for (AutoUpGradestateErrorType type : AutoUpGradestateErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return UPGRADE_FAILED;
		}
	}
}
