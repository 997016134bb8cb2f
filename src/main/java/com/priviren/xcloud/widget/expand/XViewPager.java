/*
 * A ViewPager with a switch that blocks swipes and scroll moves alike; only onTouchEvent and
 * scrollTo read the flag.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * <h3>Description：</h3>自定义ViewPager，增加禁止滚动特效
 */
public class XViewPager extends ViewPager {
	/** 是否可以滚动 */
	private boolean isScrollable = true;

	public XViewPager(Context context) {
		super(context);
	}

	public XViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isScrollable() {
		return isScrollable;
	}

	/**
	 * Returning false while disabled leaves the touch unconsumed, so it falls through to the views
	 * below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/** 如果不可滚动，直接不处理滑动事件 */
		return isScrollable ? super.onTouchEvent(event) : false;
	}

	@Override
	public void scrollTo(int x, int y) {
		// Programmatic scrolls are ignored too while disabled, so a page change does not move the
		// content.
		if (isScrollable) {
			super.scrollTo(x, y);
		}
	}

	/**
	 * Only stores the flag; it takes effect on the next touch or scroll.
	 */
	public void setScrollable(boolean isScrollable) {
		this.isScrollable = isScrollable;
	}
}
