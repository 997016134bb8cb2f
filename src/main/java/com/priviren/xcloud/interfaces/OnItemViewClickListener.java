/*
 * Takes the same arguments as AdapterView's own item click, minus the row id.
 */
package com.priviren.xcloud.interfaces;

import android.view.View;
import android.widget.AdapterView;

/**
 * Click on a view inside a list item.
 */
public interface OnItemViewClickListener {
	public void onItemViewClick(AdapterView<?> parent, View view, int position);
}
