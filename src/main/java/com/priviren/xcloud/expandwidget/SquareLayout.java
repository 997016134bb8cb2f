/*
 * A RelativeLayout that forces itself square: it measures to the width it is offered, then lays
 * out its children in an exact box that is that width on both sides.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * <h3>Description：</h3>正方形布局，高度与宽度相同
 */
public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with a fallback of 0 takes the spec's size for AT_MOST and EXACTLY but
		// returns 0 for UNSPECIFIED, so an unbounded width gives a 0 by 0 layout.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();
		// The measured height is discarded, so an offer 300 wide and 500 high becomes an exact 300
		// by 300 spec on both axes.
		childHeightSize = childWidthSize;
		childWidthSize = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
		childHeightSize = View.MeasureSpec.makeMeasureSpec(childHeightSize, View.MeasureSpec.EXACTLY);
		super.onMeasure(childWidthSize, childHeightSize);
	}
}
