/*
 * Three ways to switch the device off: close, sleep or dormancy.
 */
package com.priviren.xcloud.type;

/**
 * How the device is switched off: shut down, sleep or hibernate.
 */
public enum ShutdownType {
	SHUTDOWN_TYPE_CLOSE,
	SHUTDOWN_TYPE_SLEEP,
	SHUTDOWN_TYPE_DORMANCY;
}
