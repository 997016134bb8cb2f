package com.priviren.xcloud.type;

/**
 * Abnormal states of the disk of the connected device; a usable disk has no status (null).
 */
public enum DeviceDiskStatus {
	/** 只读 */
	STATUS_READONLY,
	/** 未挂载 */
	STATUS_NOT_MOUNT;
}
