/*
 * The new key arrives as a string. Has one method, so a lambda fits.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when the key of the device synchronized to changes.
 */
public interface OnDeviceKeyChangedListener {
	public void deviceKeyChanged(String deviceKey);
}
