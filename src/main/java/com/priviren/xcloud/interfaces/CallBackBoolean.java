/*
 * Has one method, so a lambda can receive the boolean result.
 */
package com.priviren.xcloud.interfaces;

/**
 * Callback that receives a yes/no result.
 */
public interface CallBackBoolean {
	public void call(boolean result);
}
