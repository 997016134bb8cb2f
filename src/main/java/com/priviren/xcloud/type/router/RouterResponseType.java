/*
 * Maps router ErrorCode values to response types; the negative codes are kept for failures that
 * the app detects on its own.
 */
package com.priviren.xcloud.type.router;

/**
 * Result of a router call. The value is the "ErrorCode" of the router's BasicResponseHeader;
 * FAILED_CANT_CONNECT and FAILED are set by the app itself when no or no usable answer came.
 */
public enum RouterResponseType {
	SUCCESS(0),
	FAILED(-1),
	FAILED_CANT_CONNECT(-2),
	/** 鉴权失败 */
	FAILED_AUTHENTICATION(1),
	FAILED_ARIA2_NOT_INSTALL(2),
	FAILED_ARIA2_NOT_RUNNING(3),
	FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING(4),
	FAILED_PLUGIN_MANAGER_PLUGIN_NOT_INSTALLED(5),
	FAILED_PLUGIN_MANAGER_PLUGIN_NOT_RUNNING(6);

	private int value;

	private RouterResponseType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown codes give FAILED.
	 */
	public static RouterResponseType getTypeByValue(int value) {
		// This is a linear search. A code with no entry, such as 7, becomes FAILED, the same value
		// as the app's own -1, so callers only see a generic failure.
		for (RouterResponseType type : RouterResponseType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return FAILED;
	}
}
