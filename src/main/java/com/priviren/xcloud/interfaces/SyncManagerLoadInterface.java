/*
 * Has one method, so a lambda can supply the manager.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.SyncBaseManager;

/**
 * Gives the sync manager to use.
 */
public interface SyncManagerLoadInterface {
	public SyncBaseManager loadSyncManager();
}
