package com.priviren.xcloud.type;

/**
 * State of the disk of the connected device.
 */
public enum DeviceDiskStatus {
	STATUS_NORMAL,
	STATUS_READONLY,
	STATUS_NOT_MOUNT;
}
