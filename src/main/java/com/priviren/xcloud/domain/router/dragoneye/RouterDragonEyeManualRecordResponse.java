/*
 * Reports the outcome of starting or stopping manual recording: a success flag plus a reason that
 * ManualRecordErrorType.getTypeByValue maps from the router's integer code.
 * DragonEyeManualRecordType supplies the outgoing 0 or 1 that picks stop or start.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 手动录像（开始或停止）的响应
 */
public class RouterDragonEyeManualRecordResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 请求是否成功
	private boolean isManualRecordSuccess;
	/**
	 * Why the router refused; null when it succeeded or when the request never got an answer
	 * from the camera plugin.
	 */
	private ManualRecordErrorType errorType;

	/**
	 * 手动录像请求类型
	 */
	public enum DragonEyeManualRecordType {
		/** 停止录像 **/
		TYPE_CLOSE(0)
		/** 开始录像 **/
		, TYPE_START(1);

		private int value;

		private DragonEyeManualRecordType(int value) {
			this.value = value;
		}

		/**
		 * This enum converts only from constant to int, with TYPE_START giving 1 and TYPE_CLOSE
		 * giving 0; it has no reverse lookup from an int.
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes the router gives when a manual recording request fails.
	 */
	public enum ManualRecordErrorType {
		/** 没有收到请求的回应信息 **/
		GETFAILED(1)
		/** 发送数据时出现错误 **/
		, MESSAGESENDERROR(2)
		/** 龙眼正在录像中 **/
		, RECORDBUSY(3)
		/** 存储器空间不够 **/
		, STROGE_OVERFLOW(4);

		private int value;

		private ManualRecordErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown codes count as GETFAILED.
		 */
		public static ManualRecordErrorType getTypeByValue(int value) {
			// Scans constants in declaration order: 3 returns RECORDBUSY and 4 returns
			// STROGE_OVERFLOW, while 0 or 5 matches nothing and yields the fallback below.
			for (ManualRecordErrorType type : ManualRecordErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return GETFAILED;
		}
	}

	public boolean isManualRecordSuccess() {
		return isManualRecordSuccess;
	}

	public void setManualRecordSuccess(boolean isManualRecordSuccess) {
		this.isManualRecordSuccess = isManualRecordSuccess;
	}

	public ManualRecordErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ManualRecordErrorType errorType) {
		this.errorType = errorType;
	}
}
