/*
 * One success and four failures: unknown email, wrong old password, new password equal to the old
 * one, or any other error.
 */
package com.priviren.xcloud.type;

/**
 * Result of changing the account password.
 */
public enum ModifyPasswordResult {
	MODIFY_PASSWORD_SUCCESS,
	MODIFY_PASSWORD_EMAIL_NOT_EXIST,
	MODIFY_PASSWORD_OLD_PASSWORD_ERROR,
	MODIFY_PASSWORD_OLD_EQUALS_NEW_PASSWORD,
	MODIFY_PASSWORD_FAILED;
}
