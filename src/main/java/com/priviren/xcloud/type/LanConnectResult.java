/*
 * Outcomes of a LAN connection attempt: three kinds of success, then failures for a refusal, two
 * kinds of auth-code request, or anything else.
 */
package com.priviren.xcloud.type;

/**
 * Result of connecting to a device found on the LAN.
 */
public enum LanConnectResult {
	SUCCESS_CONFIRM,
	SUCCESS_USER_MAPPING,
	SUCCESS_RECONNECT,
	FAILED_WINDOWS_REFUSE,
	FAILED_NEED_AUTH_CODE_NEW,
	FAILED_NEED_AUTH_CODE_OLD,
	FAILED;
}
