/*
 * Carries the outcome of copying an old router's configuration onto this one: a success flag and a
 * status constant built from the number the router returned.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 把旧路由器的配置复制到本路由器（get_tp_config）的响应
 */
public class RouterUbusCopyRouterConfigResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否复制成功
	private boolean isCopySuccess;
	private CopyRouterErrorType errorType;

	public boolean isCopySuccess() {
		return isCopySuccess;
	}

	public void setCopySuccess(boolean isCopySuccess) {
		this.isCopySuccess = isCopySuccess;
	}

	public CopyRouterErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(CopyRouterErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * 路由器返回的status；LOGIN_ERROR为无法登录旧路由器
	 */
	public enum CopyRouterErrorType {
		COPY_SUCCESS(0), // 复制成功
		COPY_FAILED(1), // 没有找到旧路由器或复制失败
		LOGIN_ERROR(2); // 无法登录旧路由器

		private int value;

		private CopyRouterErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * An unknown number, such as 3, maps to COPY_FAILED, so the result is never null and an
		 * unexpected reply counts as a failed copy.
		 */
		public static CopyRouterErrorType getTypeByValue(int value) {
			for (CopyRouterErrorType type : CopyRouterErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return COPY_FAILED;
		}
	}
}
