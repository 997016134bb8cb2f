/*
 * Replaces the standard progress drawing with a filled rectangle that rises from the bottom of the
 * view.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int progress;

	private int max;

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(105, 150, 115));
	}

	@Override
	public synchronized void setProgress(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}

	@Override
	public synchronized void setMax(int max) {
		this.max = max;
		this.postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The top edge is height minus the filled share; progress 30, max 100 and height 200 give
		// a top at 140, filling the bottom 60 pixels.
		canvas.drawRect(0, getHeight() - ((float) progress / max) * getHeight(),
				getWidth(), getHeight(), paint);
	}
}
