/*
 * isUpdate carries the result of the check to the single callback.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when a version update check has ended.
 */
public interface OnUpdateEndListener {
	public void onUpdateEnd(boolean isUpdate);
}
