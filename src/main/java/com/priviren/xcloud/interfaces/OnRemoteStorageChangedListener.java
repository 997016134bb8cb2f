/*
 * Gives the previous and the current disk info, so a listener can compare them.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.DeviceDiskInfo;

/**
 * Told when the disk figures of the connected device change.
 */
public interface OnRemoteStorageChangedListener {
	public void onRemoteStorageChanged(DeviceDiskInfo preDiskInfo, DeviceDiskInfo curDiskInfo);
}
