/*
 * Two connection kinds for a PC device: requires authentication, or does not.
 */
package com.priviren.xcloud.type;

public enum PCDeviceConnectedType {

	/**
	 * 需要验证
	 */
	TYPE_AUTHENTICATION,

	/**
	 * 不需要验证
	 */
	TYPE_NOT_AUTHENTICATION,
}
