/*
 * Has one method, so a lambda fits. The file type arrives together with the all-types flag.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.type.FileType;

/**
 * Told when a scan of local media has ended; isAllScan means every type was scanned.
 */
public interface OnScanFileListener {
	public void onScanFileFinished(boolean isAllScan, FileType fileType);
}
