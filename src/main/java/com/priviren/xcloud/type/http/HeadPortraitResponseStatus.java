/*
 * Tells a passed check apart from a finished upload, and has one failure value.
 */
package com.priviren.xcloud.type.http;

/**
 * Answer of the head portrait server to a check or an upload.
 */
public enum HeadPortraitResponseStatus {
	CHECK_SUCCESS,
	UPLOAD_SUCCESS,
	FAILED;
}
