/*
 * Three outcomes of loading shares: success, a network error, or devices offline.
 */
package com.priviren.xcloud.type;

/**
 * Result of loading the shares of an account.
 */
public enum XCloudShareErrorType {
	SUCCESS,
	NET_ERROR,
	DEVS_NOT_ONLINE;
}
