/*
 * Two hooks with no arguments, one for each direction of visibility.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when a fragment is shown or hidden.
 */
public interface OnFragmentVisibleChangedListener {
	public void onShow();
	public void onHide();
}
