/*
 * Passes a TransmissionOnlyWifiType value. Has one method, so a lambda fits.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.widget.activity.TransmissionOnlyWifiType;

/**
 * Told when transfers would use mobile data while the Wi-Fi only setting is on.
 */
public interface OnWiFiOnlyAndHasTransmissionListener {
	public void onFlowConsume(TransmissionOnlyWifiType type);
}
