/*
 * Outcomes of confirming a LAN connection: two kinds of success, a wrong-code failure, or another
 * failure.
 */
package com.priviren.xcloud.type;

/**
 * Result of confirming a LAN connection with a verification code.
 */
public enum LanConnectAffirmResult {
	SUCCESS,
	SUCCESS_VERIFICATION_CODE_MAPPING,
	FAILED_ERROR_CODE,
	FAILED;
}
