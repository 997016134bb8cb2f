/*
 * Reports whether closing a video session worked and, on failure, which router code caused it.
 * getTypeByValue maps the raw integer into CloseVideoErrorType, so callers never handle bare
 * numbers.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 关闭视频的响应
 */
public class RouterDragonEyeCloseVideoResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 关闭是否成功
	private boolean isCloseVideoSuccess;
	// 失败原因，成功时为null
	private CloseVideoErrorType errorType;

	/**
	 * Codes the router gives when a close fails.
	 */
	public enum CloseVideoErrorType {
		/** 未找到要关闭的会话 **/
		SESSIONNOTFOUND(1)
		/** 其他错误 **/
		, OTHERSERROR(2);

		private int value;

		private CloseVideoErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown codes count as OTHERSERROR.
		 */
		public static CloseVideoErrorType getTypeByValue(int value) {
			// values() yields constants in declaration order, so 1 returns SESSIONNOTFOUND and 2
			// returns OTHERSERROR on the first match; a code such as 0 or 9 finds nothing and
			// falls through to the return below.
			for (CloseVideoErrorType type : CloseVideoErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return OTHERSERROR;
		}
	}

	public boolean isCloseVideoSccess() {
		return isCloseVideoSuccess;
	}

	public void setCloseVideoSuccess(boolean isCloseVideoSuccess) {
		this.isCloseVideoSuccess = isCloseVideoSuccess;
	}

	public CloseVideoErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(CloseVideoErrorType errorType) {
		this.errorType = errorType;
	}
}
