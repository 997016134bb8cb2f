/*
 * Has one method, so a lambda can serve as the filter.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.Device;

/**
 * Chooses devices from a list: true keeps the device.
 */
public interface DeviceFilter {
	public boolean accept(Device device);
}
