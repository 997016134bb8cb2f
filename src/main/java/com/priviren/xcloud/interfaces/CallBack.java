/*
 * Has one method, so a lambda or method reference can implement it.
 */
package com.priviren.xcloud.interfaces;

/**
 * Callback with no arguments, run when a piece of work has ended.
 */
public interface CallBack {
	public void call();
}
