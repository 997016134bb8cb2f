/*
 * One success and four failures: email already taken, malformed email, requests too frequent, or
 * any other error.
 */
package com.priviren.xcloud.type;

/**
 * Result of registering a new account.
 */
public enum RegisterUserResult {
	REGISTER_USER_SUCCESS,
	REGISTER_USER_EMAIL_EXIST,
	REGISTER_USER_EMAIL_FORMAT_INVALIDATE,
	REGISTER_USER_SO_FAST,
	REGISTER_USER_FAILED;
}
