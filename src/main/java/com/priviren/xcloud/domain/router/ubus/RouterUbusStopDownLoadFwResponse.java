/*
 * Outcome of asking the router to stop a firmware download: a success flag and a status constant
 * built from the router's number.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 让路由器停止下载新固件（auto_upgrade_stop）的响应
 */
public class RouterUbusStopDownLoadFwResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否已停止
	private boolean isStopDownLoadSuccess;
	private StopDownLoadErrorType errorType;

	/**
	 * Starts false until setStopDownLoadSuccess(true) is called.
	 */
	public boolean isStopDownLoadSuccess() {
		return isStopDownLoadSuccess;
	}

	public void setStopDownLoadSuccess(boolean isStopDownLoadSuccess) {
		this.isStopDownLoadSuccess = isStopDownLoadSuccess;
	}

	public void setErrorType(StopDownLoadErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * 路由器返回的status，0为成功
	 */
	public enum StopDownLoadErrorType {
		STOP_SUCCESS(0), // 已停止
		NOT_DOWNLOADING(1); // 没有正在下载的固件

		private int value;

		private StopDownLoadErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any number other than 0 or 1, such as 2, maps to NOT_DOWNLOADING, so the result is never
		 * null.
		 */
		public static StopDownLoadErrorType getTypeByValue(int value) {
			for (StopDownLoadErrorType type : StopDownLoadErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return NOT_DOWNLOADING;
		}
	}
}
