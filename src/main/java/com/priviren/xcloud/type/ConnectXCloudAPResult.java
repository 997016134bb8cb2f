/*
 * Reports a two-stage connection: first Wi-Fi and the device's access point, then its server, each
 * with in-progress, success and failure values.
 */
package com.priviren.xcloud.type;

/**
 * Steps of joining the device's own Wi-Fi access point and then its server, in the order they are reported.
 */
public enum ConnectXCloudAPResult {
	RESULT_OPENING_WIFI,
	RESULT_OPEN_WIFI_FAILED,
	RESULT_NO_XCLOUD_AP,
	RESULT_CONNECTING_XCLOUD_AP,
	RESULT_CONNECT_XCLOUD_AP_SUCCESS,
	RESULT_CONNECT_XCLOUD_AP_FAILED,
	RESULT_CONNECTING_XCLOUD_SERVER,
	RESULT_CONNECT_XCLOUD_SERVER_SUCCESS,
	RESULT_CONNECT_XCLOUD_SERVER_FAILED;
}
