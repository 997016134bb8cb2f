/*
 * One success and five failure outcomes.
 */
package com.priviren.xcloud.domain;

/**
 * 通过分享码选择共享设备的结果
 */
public enum SelectDevByCodeResult {
	SUCCESSED,
	CODENOTEXIST,
	DEVOFFLINE,
	DEVCONNECTFAILED,
	FILENOTEXIST,
	GETFILEFAILED;
}
