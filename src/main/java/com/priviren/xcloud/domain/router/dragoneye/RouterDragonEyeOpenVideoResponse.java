/*
 * Reports whether a live or playback video opened and, on failure, the router's integer reason
 * converted into OpenVideoErrorType through getTypeByValue.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 打开视频（直播或回放）的响应
 */
public class RouterDragonEyeOpenVideoResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 打开是否成功
	private boolean isOpenVideoSuccess;
	// 失败原因，成功时为null
	private OpenVideoErrorType errorType;

	/**
	 * Codes the router gives when an open fails.
	 */
	public enum OpenVideoErrorType {
		/** 摄像机ID错误或未找到录像 **/
		NOIDORNOTFOUND(1)
		/** 其他错误 **/
		, OTHERSERROR(2);

		private int value;

		private OpenVideoErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown codes count as OTHERSERROR.
		 */
		public static OpenVideoErrorType getTypeByValue(int value) {
			// The first match in declaration order wins: 1 gives NOIDORNOTFOUND and 2 gives
			// OTHERSERROR, while any other code, for example 0, drops to the fallback below.
			for (OpenVideoErrorType type : OpenVideoErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return OTHERSERROR;
		}
	}

	public boolean isOpenVideoSuccess() {
		return isOpenVideoSuccess;
	}

	public void setOpenVideoSuccess(boolean isOpenVideoSuccess) {
		this.isOpenVideoSuccess = isOpenVideoSuccess;
	}

	public OpenVideoErrorType getErrorType() {
		return errorType;
	}

	/**
	 * getErrorType returns null until this runs, even when isOpenVideoSuccess is false.
	 */
	public void setErrorType(OpenVideoErrorType errorType) {
		this.errorType = errorType;
	}
}
