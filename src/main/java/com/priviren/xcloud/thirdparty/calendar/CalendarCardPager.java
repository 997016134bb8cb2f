/*
 * A ViewPager that opens on the last page of a CardPagerAdapter and passes its OnCellItemClick on
 * to that adapter. It works whether the adapter or the listener is set first.
 */
package com.priviren.xcloud.thirdparty.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 月历ViewPager<br>
 * Opens on the last page of a CardPagerAdapter (the current month) and hands taps on days to the
 * OnCellItemClick.
 */
public class CalendarCardPager extends ViewPager {
	private OnCellItemClick onCellItemClick;

	public CalendarCardPager(Context context) {
		super(context);
	}

	public CalendarCardPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// The listener is passed on here, so a listener set before the adapter still reaches it.
		if (adapter instanceof CardPagerAdapter) {
			((CardPagerAdapter) adapter).setOnCellItemClick(onCellItemClick);
			// The last page is the current month. false jumps there without the scroll animation.
			setCurrentItem(adapter.getCount() - 1, false);
		}
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
		if (getAdapter() instanceof CardPagerAdapter) {
			((CardPagerAdapter) getAdapter()).setOnCellItemClick(onCellItemClick);
		}
	}
}
