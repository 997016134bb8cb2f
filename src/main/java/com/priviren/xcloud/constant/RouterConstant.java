package com.priviren.xcloud.constant;

/**
 * Router settings.
 */
public class RouterConstant {
	/** 路由器 root 账户的出厂密码 */
	public static final String ROUTER_DEFAULT_PASSOWRD = "admin";
}
