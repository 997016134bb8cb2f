/*
 * Receives the previous and the current status. SlidingFragmentActivity implements this and shows
 * a dialog or a toast depending on that pair.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.type.RemoteStorageMountStatus;

/**
 * Told when the storage of the connected device is mounted or removed.
 */
public interface OnRemoteStorageMountStatusListener {
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus);
}
