/*
 * AutoSyncServiceImpl calls these on each registered listener and catches each call on its own, so
 * an exception in one listener does not stop the others.
 */
package com.priviren.xcloud.interfaces;

import java.util.List;

import com.priviren.xcloud.domain.SyncDirectory;

/**
 * Told when the automatic sync settings change.
 */
public interface OnSyncSetChangedListener {
	public void onAutoSyncChanged(boolean isAutoSync);
	public void onWifiAutoSyncChanged(boolean isWifiAutoSync);
	/** Sync only while the phone charges */
	public void onChargeOnlyChanged(boolean isChargeOnly);
	/** Start a sync when charging begins */
	public void onChargeOpenSyncChanged(boolean isChangeOpenSync);
	public void onSyncDirectoryChanged(List<SyncDirectory> syncDirectoryList);
}
