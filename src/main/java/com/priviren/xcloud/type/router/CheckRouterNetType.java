/*
 * Three measurements of a router network check: delay, upload rate and download rate.
 */
package com.priviren.xcloud.type.router;

/**
 * What a router network check measures.
 */
public enum CheckRouterNetType {
	NET_DELAY,
	NET_UPLOAD_RATE,
	NET_DOWNLOAD_RATE;
}
