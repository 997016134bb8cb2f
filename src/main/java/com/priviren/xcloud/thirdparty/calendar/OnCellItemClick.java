/*
 * Callback interface whose single method receives the tapped view and its grid item.
 */
package com.priviren.xcloud.thirdparty.calendar;

import android.view.View;

/**
 * Told when a day of a CalendarCard is tapped.
 */
public interface OnCellItemClick {
	public void onCellClick(View v, CardGridItem item);
}
