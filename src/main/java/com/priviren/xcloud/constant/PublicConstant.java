package com.priviren.xcloud.constant;

import java.text.SimpleDateFormat;

/**
 * Switches and formats used throughout the app.
 */
public class PublicConstant {
	/** 调试模式：打开调试输出和崩溃日志文件 */
	public static final boolean DEBUGABLE = false;
	/** 本版本是否显示引导页 */
	public static final boolean IS_SHOW_WELCOME_IN_THIS_VERSION = true;
	/** 默认日期格式，如 2014-03-05 14:25 */
	public static final SimpleDateFormat DATE_FORMAT_DEFAULT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}
