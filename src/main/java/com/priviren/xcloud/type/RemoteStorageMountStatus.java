/*
 * Maps the answer of the device's storage check to a mount state.
 */
package com.priviren.xcloud.type;

/**
 * Mount state of the connected device's storage. The value is the answer of ConnectInfoRemote(8):
 * 1 means a usable disk, -1 a timeout (not looked up), any other value no disk.
 */
public enum RemoteStorageMountStatus {
	/** 初始化并检测中 */
	STATUS_INIT_AND_CHECKING(-1),
	/** 未挂载 */
	STATUS_NOT_MOUNT(0),
	/** 已挂载 */
	STATUS_MOUNTED(1);

	private int value;

	private RemoteStorageMountStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * 1 gives STATUS_MOUNTED; every other value gives STATUS_NOT_MOUNT.
	 */
	public static RemoteStorageMountStatus getObject(int value) {
		// Only 1 counts as mounted. The timeout value -1 also falls through to STATUS_NOT_MOUNT,
		// so this lookup never returns STATUS_INIT_AND_CHECKING.
		if (value == STATUS_MOUNTED.getValue()) {
			return STATUS_MOUNTED;
		}
		return STATUS_NOT_MOUNT;
	}
}
