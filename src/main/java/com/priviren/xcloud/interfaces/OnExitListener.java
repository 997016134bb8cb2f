/*
 * Has one method, so a lambda or method reference can implement it.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when the app exits.
 */
public interface OnExitListener {
	public void onExit();
}
