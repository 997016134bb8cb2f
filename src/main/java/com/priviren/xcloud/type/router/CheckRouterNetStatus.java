/*
 * States of a network check: running, finished, cancelled or failed.
 */
package com.priviren.xcloud.type.router;

/**
 * State of a router network speed check.
 */
public enum CheckRouterNetStatus {
	STATUS_CHECKING,
	STATUS_OVER,
	STATUS_CANCELED,
	STATUS_ERROR;
}
