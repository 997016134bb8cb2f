/*
 * Holds the router's 2.4G Wi-Fi settings: the SSID, the password and the encryption.
 * EncryptionType maps the router's encryption names to WPA2_PSK or OTHER.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器2.4G无线网络的设置
 */
public class RouterWifiInfo extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 无线网络名称
	private String ssid;
	// 无线密码
	private String password;
	// 加密方式
	private EncryptionType encryptionType;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	/**
	 * 加密方式，值为路由器的加密名称
	 */
	public enum EncryptionType {
		WPA2_PSK("psk2"), // WPA2-PSK
		OTHER("none"); // 其他方式（含不加密）

		private String value;

		private EncryptionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Only an exact "psk2" maps to WPA2_PSK. Every other name, including null and "none",
		 * becomes OTHER, so getValue on the result gives "none" rather than the name that was
		 * received.
		 */
		public static EncryptionType getTypeByValue(String value) {
			if (WPA2_PSK.value.equals(value)) {
				return WPA2_PSK;
			}
			return OTHER;
		}
	}
}
