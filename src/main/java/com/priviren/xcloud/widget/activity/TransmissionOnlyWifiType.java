/*
 * Two constants, one per transfer direction; the enum has no fields or methods.
 */
package com.priviren.xcloud.widget.activity;

/**
 * The transfer that uses mobile data while "Wi-Fi only" is on, as reported to
 * OnWiFiOnlyAndHasTransmissionListener.onFlowConsume.
 */
public enum TransmissionOnlyWifiType {
	UPLOAD, DOWNLOAD
}
