/*
 * Wraps the ubus status codes 0 to 10 as enum values and maps a router's numeric status back to
 * one of them.
 */
package com.priviren.xcloud.type;

/**
 * Status codes of ubus, the first element of a router's "result" array.
 */
public enum RouterUbusErrorType {
	UBUS_STATUS_OK(0),
	UBUS_STATUS_INVALID_COMMAND(1),
	UBUS_STATUS_INVALID_ARGUMENT(2),
	UBUS_STATUS_METHOD_NOT_FOUND(3),
	UBUS_STATUS_NOT_FOUND(4),
	UBUS_STATUS_NO_DATA(5),
	UBUS_STATUS_PERMISSION_DENIED(6),
	UBUS_STATUS_TIMEOUT(7),
	UBUS_STATUS_NOT_SUPPORTED(8),
	UBUS_STATUS_UNKNOWN_ERROR(9),
	UBUS_STATUS_CONNECTION_FAILED(10);

	private int value;

	private RouterUbusErrorType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Codes outside the table give UBUS_STATUS_UNKNOWN_ERROR.
	 */
	public static RouterUbusErrorType getRouterUbusErrorTypeByValue(int value) {
		// This is a linear search. A code such as 11 or -1 matches nothing and is reported as
		// UBUS_STATUS_UNKNOWN_ERROR, the same value that code 9 gives, so the two cases cannot be
		// told apart afterwards.
		for (RouterUbusErrorType type : RouterUbusErrorType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return UBUS_STATUS_UNKNOWN_ERROR;
	}
}
