package com.priviren.xcloud.constant;

/**
 * Account settings.
 */
public class UserConstant {
	/** 用户名（邮箱）输入提示的邮箱后缀 */
	public static final String[] USER_NAME_TIP_ARRAYS = { "@qq.com", "@163.com", "@126.com", "@sina.com", "@gmail.com", "@hotmail.com" };
}
