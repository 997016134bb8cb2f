/*
 * Gives the index of the page now shown and the isByUser flag.
 */
package com.priviren.xcloud.interfaces;

/**
 * Told when a paged view shows another page.
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view, boolean isByUser);
}
