/*
 * Hands over the whole new device list. The method name starts with a capital O, so implementers
 * must match that spelling.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.Device;
import java.util.List;

/**
 * Told when the device list of the account changes.
 */
public interface OnUserDeviceListChangedListener {
	public void OnUserDeviceListChanged(List<Device> deviceList);
}
