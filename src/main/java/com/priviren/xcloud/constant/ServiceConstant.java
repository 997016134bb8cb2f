/*
 * Holds the class name string for the local inspect service.
 */
package com.priviren.xcloud.constant;

public class ServiceConstant {
	public final static String LOCALINSPECT_SERVICE = "com.priviren.xcloud.service.LocalInspectService";
}
