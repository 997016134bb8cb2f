/*
 * Lifecycle states of a transfer task, including a pause by the user and an unknown state.
 */
package com.priviren.xcloud.type;

/**
 * State of an upload or download task.
 */
public enum TransmissionStatus {
	WAITING,
	TRANSMITING,
	PAUSE,
	SUCCESS,
	FAILED,
	FAILED_PAUSED_BY_USER,
	UNKNOW;
}
