/*
 * Shared state of an upload or download task, found by the subclass key from getKey. Progress is
 * transferredFileSize against fileSize, which getTransferredPercent turns into a clamped whole
 * percent. setSpeed parses speed text into transferSpeed, and a new task starts as WAITING and
 * ordinary.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.TransmissionStatus;
import com.priviren.xcloud.type.TransmissionTaskType;

/**
 * What uploads and downloads share: the file's name and size, how much of it has been
 * transferred, the current speed, the state and kind of the task, and the device it goes to or
 * comes from.
 */
public abstract class TransferFile extends Domain {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private long fileSize;
	private long transferredFileSize;
	/** 传输速度，字节/秒 */
	private long transferSpeed;
	private TransmissionStatus transmissionStatus = TransmissionStatus.WAITING;
	private TransmissionTaskType transmissionTaskType = TransmissionTaskType.TASK_TYPE_ORDINARY;
	/** 失败次数 */
	private int failedTime;
	/** 目标设备的key */
	private String destDeviceKey;

	/**
	 * Key of the task in its queue: the local path of an upload, the remote path of a download.
	 */
	public abstract String getKey();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getTransferredFileSize() {
		return transferredFileSize;
	}

	/**
	 * Not limited to fileSize here; getTransferredPercent clamps its result instead.
	 */
	public void setTransferredFileSize(long transferredFileSize) {
		this.transferredFileSize = transferredFileSize;
	}

	/**
	 * Transferred part in whole percent, 0 to 100; 0 for an empty file.
	 */
	public int getTransferredPercent() {
		// Avoids dividing by zero for an empty file; a negative size also gives 0.
		if (fileSize <= 0) {
			return 0;
		}
		// Integer division rounds down: 512 of 2048 bytes gives 25 and 2047 of 2048 gives 99, so
		// 100 shows only once every byte is counted. The clamp catches counts above fileSize and
		// negative counts.
		long percent = transferredFileSize * 100 / fileSize;
		return (int) Math.max(0, Math.min(100, percent));
	}

	public long getTransferSpeed() {
		return transferSpeed;
	}

	public void setTransferSpeed(long transferSpeed) {
		this.transferSpeed = transferSpeed;
	}

	/**
	 * Speed as text in bytes per second; an empty or unreadable text means 0 (no transfer).
	 */
	public void setSpeed(String speed) {
		long value = 0;
		// " 2048 " gives 2048 after trimming, while "2.5k", "" or null give 0, so a bad report
		// shows as no speed instead of throwing.
		if (speed != null && speed.trim().length() > 0) {
			try {
				value = Long.parseLong(speed.trim());
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		this.transferSpeed = value;
	}

	public TransmissionStatus getTransmissionStatus() {
		return transmissionStatus;
	}

	public void setTransmissionStatus(TransmissionStatus transmissionStatus) {
		this.transmissionStatus = transmissionStatus;
	}

	public TransmissionTaskType getTransmissionTaskType() {
		return transmissionTaskType;
	}

	public void setTransmissionTaskType(TransmissionTaskType transmissionTaskType) {
		this.transmissionTaskType = transmissionTaskType;
	}

	public int getFailedTime() {
		return failedTime;
	}

	public void setFailedTime(int failedTime) {
		this.failedTime = failedTime;
	}

	public String getDestDeviceKey() {
		return destDeviceKey;
	}

	public void setDestDeviceKey(String destDeviceKey) {
		this.destDeviceKey = destDeviceKey;
	}
}
