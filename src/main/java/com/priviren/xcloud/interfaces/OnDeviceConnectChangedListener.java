package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.PCDevice;

/**
 * isSuccess tells whether connecting to pcDevice worked; disconnect carries no device.
 */
public interface OnPCConnectChangedListener {
	public void onPCConnected(PCDevice pcDevice, boolean isSuccess);
	public void onPCDisconnect();
}
