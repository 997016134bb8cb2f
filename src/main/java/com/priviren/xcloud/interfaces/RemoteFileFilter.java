/*
 * Has one method, so a lambda can serve as the filter.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.RemoteFile;

/**
 * Chooses remote files from a list: true keeps the file.
 */
public interface RemoteFileFilter {
	public boolean accept(RemoteFile remoteFile);
}
