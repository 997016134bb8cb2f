/*
 * Gives each outcome of adding a transfer task a fixed int code through getValue; the codes run
 * from 0 to 6 without gaps, in declaration order.
 */
package com.priviren.xcloud.type;

/**
 * Result of adding an upload or download task. The value indexes the string array
 * add_transmission_task_result, so that array lists one text per value in this order.
 */
public enum AddTransmissionTaskResult {
	SUCCESS(0),
	FAILED(1),
	FAILED_USER_OFFINE(2),
	FAILED_FILE_NOT_EXISTS(3),
	FAILED_FILE_SIZE_ZERO(4),
	FAILED_TASK_EXISTS(5),
	FAILED_NOT_AVAILABLE_SDCARD(6);

	private int value;

	private AddTransmissionTaskResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
