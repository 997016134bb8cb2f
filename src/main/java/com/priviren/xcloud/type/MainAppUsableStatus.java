/*
 * Three display states for a tile; only VISIBLE_ENABLE is both shown and usable.
 */
package com.priviren.xcloud.type;

/**
 * How an app tile of the home screen is shown: usable, greyed out or hidden.
 */
public enum MainAppUsableStatus {
	VISIBLE_ENABLE,
	VISIBLE_DISABLE,
	INVISIBLE;
}
