/*
 * Holds one static date formatter that every caller shares instead of building its own.
 */
package com.priviren.xcloud.constant;

import java.text.SimpleDateFormat;

/**
 * Date formats. sdfDefault names files, so it has no spaces or colons, e.g. "20140305_142501".
 */
public class DateConstant {
	public static final SimpleDateFormat sdfDefault = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
