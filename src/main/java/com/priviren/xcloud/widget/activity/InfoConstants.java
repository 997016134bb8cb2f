package com.priviren.xcloud.widget.activity;

/**
 * Keys of the API information asked of DeviceManager.getAPIInfoString.
 */
public class InfoConstants {
	/**
	 * 龙眼(摄像头)接口信息
	 */
	public static final String KEY_INFO_DRAGON_EYE = "dragon_eye";
}
