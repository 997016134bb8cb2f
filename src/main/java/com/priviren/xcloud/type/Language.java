/*
 * CheckServerInfoUtil maps these values to the request parameters cn, tw and en.
 */
package com.priviren.xcloud.type;

/**
 * Languages the app has texts for: simplified Chinese, traditional Chinese and English.
 */
public enum Language {
	ZH,
	TW,
	EN;
}
