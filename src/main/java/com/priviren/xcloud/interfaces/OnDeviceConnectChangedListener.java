/*
 * SlidingFragmentActivity implements this and registers with Global in onCreate, then unregisters
 * in onDestroy.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.Device;

/**
 * isSuccess tells whether connecting to device worked; disconnect carries no device.
 */
public interface OnDeviceConnectChangedListener {
	public void onDeviceConnected(Device device, boolean isSuccess);
	public void onDeviceDisconnect();
}
