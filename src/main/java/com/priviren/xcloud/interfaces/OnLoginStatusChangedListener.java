/*
 * Two bare hooks around a login attempt; neither one carries the outcome.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when a login starts and ends.
 */
public interface OnLoginStatusChangedListener {
	public void onLoginStarted();
	public void onLoginEnd();
}
