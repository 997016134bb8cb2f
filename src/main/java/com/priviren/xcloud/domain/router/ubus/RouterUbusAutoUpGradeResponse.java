/*
 * Describes the newer firmware the router can install: a can-upgrade code, version name and code,
 * id, log, checksum, platform and size. It also carries a success flag and an error enum mapped
 * from the router's status.
 */
package com.priviren.xcloud.domain.router.ubus;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器新固件信息（auto_upgrade_info）
 */
public class RouterUbusAutoUpGradeResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 是否取得新固件信息
	private boolean isAutoUpGradeSuccess;
	private AutoUpGradeErrorType errorType;
	// 0：可以升级；1、2：不需要升级
	private int fwCanUpgrade;
	// 固件版本号
	private String fwCondeName;
	private String fwId;
	// 更新日志
	private String fwLog;
	/**
	 * The checksum string is stored as given; nothing here validates its length or format.
	 */
	private String fwMD5;
	private String fwPlatform;
	// 固件版本名称
	private String fwRelease;
	// 固件大小，单位B
	private int fwSize;

	public boolean isAutoUpGradeSuccess() {
		return isAutoUpGradeSuccess;
	}

	public void setAutoUpGradeSuccess(boolean isAutoUpGradeSuccess) {
		this.isAutoUpGradeSuccess = isAutoUpGradeSuccess;
	}

	/**
	 * Holds null until set; isAutoUpGradeSuccess is separate, and the two are filled
	 * independently.
	 */
	public void setErrorType(AutoUpGradeErrorType errorType) {
		this.errorType = errorType;
	}

	/**
	 * Callers should test == 0, because testing != 1 would treat the no-upgrade code 2 as
	 * upgradable.
	 */
	public int getFwCanUpgrade() {
		return fwCanUpgrade;
	}

	public void setFwCanUpgrade(int fwCanUpgrade) {
		this.fwCanUpgrade = fwCanUpgrade;
	}

	public String getFwCondeName() {
		return fwCondeName;
	}

	public void setFwCondeName(String fwCondeName) {
		this.fwCondeName = fwCondeName;
	}

	public void setFwId(String fwId) {
		this.fwId = fwId;
	}

	public String getFwLog() {
		return fwLog;
	}

	public void setFwLog(String fwLog) {
		this.fwLog = fwLog;
	}

	public void setFwMD5(String fwMD5) {
		this.fwMD5 = fwMD5;
	}

	public void setFwPlatform(String fwPlatform) {
		this.fwPlatform = fwPlatform;
	}

	public String getFwRelease() {
		return fwRelease;
	}

	public void setFwRelease(String fwRelease) {
		this.fwRelease = fwRelease;
	}

	/**
	 * An int of bytes, so firmware up to 2147483647 bytes fits.
	 */
	public void setFwSize(int fwSize) {
		this.fwSize = fwSize;
	}

	/**
	 * 路由器返回的status，0为成功
	 */
	public enum AutoUpGradeErrorType {
		GET_INFO_SUCCESS(0), // 取得新固件信息
		GET_INFO_FAILED(1); // 未取得新固件信息

		private int value;

		private AutoUpGradeErrorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only 0 yields GET_INFO_SUCCESS; 1 and any unknown code, such as 2 or -1, yield
		 * GET_INFO_FAILED.
		 */
		public static AutoUpGradeErrorType getTypeByValue(int value) {
			for (AutoUpGradeErrorType type : AutoUpGradeErrorType.values()) {
				if (type.value == value) {
					return type;
				}
			}
			return GET_INFO_FAILED;
		}
	}
}
