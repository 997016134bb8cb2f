/*
 * Both methods have default bodies, so an implementer overrides only the one it needs.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.type.FileType;

/**
 * Told when a new file appears in a watched folder. The observer calls the three-argument form;
 * a listener that needs no folder implements the two-argument one.
 */
public interface OnFileObserverListener {
	/**
	 * @param watchedFolder the watched folder the file appeared in
	 */
	public default void onNewFileCreate(FileType fileType, String filePath, String watchedFolder) {
		// Drops the folder and forwards to the two-argument form. That form does nothing by
		// default, so a listener that overrides neither method ignores the event.
		onNewFileCreate(fileType, filePath);
	}

	public default void onNewFileCreate(FileType fileType, String filePath) {
	}
}
