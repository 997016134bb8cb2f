/*
 * Holds a single value, PLAYBACK, for recorded camera video.
 */
package com.priviren.xcloud.type;

/**
 * Kind of playback of a recorded camera video.
 */
public enum RouterDargonEyePlayBackType {
	PLAYBACK;
}
