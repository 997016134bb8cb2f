/*
 * An immutable record of one change on a device storage: the constructor sets every field and only
 * getters follow. OperateType maps the numeric code to a constant through getObject.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.RemoteFileType;

/**
 * A change of a file on a storage of the connected device, from its change list ("OpType" tells
 * what happened).
 */
public class RemoteFileChange {

	/**
	 * What happened to the file: "OpType" 0 added, 1 deleted, 2 modified.
	 */
	public enum OperateType {
		ADD(0), DELETE(1), MODIFY(2);

		/**
		 * getObject matches by this number, not by ordinal, so reordering the constants keeps the
		 * mapping.
		 */
		private int value;

		private OperateType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static OperateType getObject(int value) {
			// Scans the three constants: getObject(2) gives MODIFY, while 5 matches none and falls
			// through.
			for (OperateType type : OperateType.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return null;
		}
	}

	/** 所在存储的key */
	private String usbKey;
	private String fileAbsPath;
	private long fileSize;
	private RemoteFileType fileType;
	private String modifyTime;
	private OperateType operateType;

	public RemoteFileChange(String usbKey, String fileAbsPath, long fileSize, RemoteFileType fileType,
			String modifyTime, OperateType operateType) {
		// No checks are made; operateType is null when it came from getObject with an unknown
		// code.
		this.usbKey = usbKey;
		this.fileAbsPath = fileAbsPath;
		this.fileSize = fileSize;
		this.fileType = fileType;
		this.modifyTime = modifyTime;
		this.operateType = operateType;
	}

	public String getUsbKey() {
		return usbKey;
	}

	public String getFileAbsPath() {
		return fileAbsPath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public RemoteFileType getFileType() {
		return fileType;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public OperateType getOperateType() {
		return operateType;
	}
}
