/*
 * Adds start and end hooks around a connect attempt. It repeats the two callbacks of
 * OnDeviceConnectChangedListener instead of extending that interface.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.Device;

/**
 * Progress of connecting to a device: start, end, and the resulting connect or disconnect.
 */
public interface OnDeviceConnectingChangedListener {
	public void onConnectStart(Device device);
	public void onConnectEnd(Device device);
	public void onDeviceConnected(Device device, boolean isSuccess);
	public void onDeviceDisconnect();
}
