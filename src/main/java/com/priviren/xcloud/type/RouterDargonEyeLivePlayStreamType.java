/*
 * Three live stream qualities, ordered from smoothest to highest definition.
 */
package com.priviren.xcloud.type;

/**
 * Quality of a camera's live stream.
 */
public enum RouterDargonEyeLivePlayStreamType {
	STREAM_SMOOTH,
	STREAM_NORMAL,
	STREAM_HD;
}
