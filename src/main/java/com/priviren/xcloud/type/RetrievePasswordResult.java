/*
 * One success and four failures: unknown email, malformed email, daily limit reached, or the mail
 * could not be sent.
 */
package com.priviren.xcloud.type;

/**
 * Result of asking for a password reset mail.
 */
public enum RetrievePasswordResult {
	RETRIEVE_PASSWORD_SUCCESS,
	RETRIEVE_PASSWORD_EMAIL_NOT_EXIST,
	RETRIEVE_PASSWORD_EMAIL_FORMAT_INVALIDATE,
	RETRIEVE_PASSWORD_BEYOND_LIMIT_TODAY,
	RETRIEVE_PASSWORD_EMAIL_SEND_FAILED;
}
