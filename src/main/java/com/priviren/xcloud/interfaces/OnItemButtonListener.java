/*
 * Callback with one onClick method that is passed an item's integer index.
 */
package com.priviren.xcloud.interfaces;

public interface OnItemButtonListener {
	public void onClick(int index);
}
