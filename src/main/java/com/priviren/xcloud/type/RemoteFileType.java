/*
 * Pairs each kind of remote file with its int code and maps a code back to its kind.
 */
package com.priviren.xcloud.type;

/**
 * Kind of a file in the device's change list ("FileType" in GetFileChangeList).
 */
public enum RemoteFileType {
	TYPE_DIR(0),
	TYPE_IMAGE(1),
	TYPE_AUDIO(2),
	TYPE_VIDEO(3);

	private int value;

	private RemoteFileType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for a value with no entry.
	 */
	public static RemoteFileType getObject(int value) {
		// Unlike NetworkType, an unknown code gives null here rather than a default, so callers
		// must check the result before using it.
		for (RemoteFileType type : RemoteFileType.values()) {
			if (type.getValue() == value) {
				return type;
			}
		}
		return null;
	}
}
