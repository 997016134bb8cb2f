/*
 * Two view modes for a camera: the live picture or playback of a recording.
 */
package com.priviren.xcloud.type;

/**
 * Whether a camera view shows the live picture or a recording.
 */
public enum RouterDargonEyeVideoType {
	LIVE,
	PLAYBACK;
}
