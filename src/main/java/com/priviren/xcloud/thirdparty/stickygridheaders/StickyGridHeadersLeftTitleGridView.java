/*
 * Draws the pinned header of a grouped grid as two lines of text at the top left, instead of the
 * header view, when the adapter is a StickyGridLeftHeadersBaseAdapter. Any other adapter falls
 * back to the parent class's drawing. The date line sits above the count line, and the pair slides
 * up as the next group's header row nears the top.
 */
package com.priviren.xcloud.thirdparty.stickygridheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 左侧标题的分组GridView<br>
 * Like StickyGridHeadersGridView, but what stays pinned while a group scrolls by is a small title
 * in the first column at the left: the group's date text with its count text below, from a
 * StickyGridLeftHeadersBaseAdapter. The next group's header row pushes it away.
 */
public class StickyGridHeadersLeftTitleGridView extends StickyGridHeadersGridView {
	/**
	 * Both paints are set up once in init, so drawStickyHeader allocates nothing on each frame.
	 */
	private Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StickyGridHeadersLeftTitleGridView(Context context) {
		super(context);
		init();
	}

	public StickyGridHeadersLeftTitleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// scaledDensity follows the user's font size setting, so 14 and 12 act as sp sizes.
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		datePaint.setColor(Color.rgb(0x33, 0x33, 0x33));
		datePaint.setTextSize(14 * scaledDensity);
		numPaint.setColor(Color.rgb(0x99, 0x99, 0x99));
		numPaint.setTextSize(12 * scaledDensity);
	}

	@Override
	protected void drawStickyHeader(Canvas canvas, int group, int nextHeaderTop) {
		StickyGridHeadersBaseAdapter adapter = getStickyAdapter();
		if (!(adapter instanceof StickyGridLeftHeadersBaseAdapter)) {
			super.drawStickyHeader(canvas, group, nextHeaderTop);
			return;
		}
		StickyGridLeftHeadersBaseAdapter leftAdapter = (StickyGridLeftHeadersBaseAdapter) adapter;
		String date = leftAdapter.getHeaderDateText(group);
		String num = leftAdapter.getHeaderNumText(group);
		// Descent minus ascent is the full line height of each paint; the title's height is the
		// two stacked together.
		float dateHeight = datePaint.descent() - datePaint.ascent();
		float numHeight = numPaint.descent() - numPaint.ascent();
		float height = dateHeight + numHeight;
		// The title stays at the top padding until the next header comes within its height. For
		// example, padding 0, height 40 and nextHeaderTop 25 give top -15, which pushes it partly
		// off the top.
		float top = Math.min(getPaddingTop(), nextHeaderTop - height);
		float left = getPaddingLeft() + 4 * getResources().getDisplayMetrics().density;
		if (date != null) {
			// drawText takes a baseline and ascent is negative, so top - ascent puts the top of
			// the glyphs at top.
			canvas.drawText(date, left, top - datePaint.ascent(), datePaint);
		}
		if (num != null) {
			canvas.drawText(num, left, top + dateHeight - numPaint.ascent(), numPaint);
		}
	}
}
