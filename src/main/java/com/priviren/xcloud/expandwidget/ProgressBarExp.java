/*
 * A ProgressBar that paints a black wash over itself after its normal drawing, with the wash's
 * alpha held in the transparency field. The two attribute-taking constructors read that alpha from
 * index 0 of the Transparency styleable, defaulting to 0, and pass it through setTransparency so
 * it is clamped like any later call.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.priviren.xcloud.R;
import com.priviren.xcloud.interfaces.Transparency;

/**
 * <h3>Description：自定义进度条控件</h3>
 */
public class ProgressBarExp extends ProgressBar implements Transparency {
	private int transparency = 0;

	public ProgressBarExp(Context context) {
		super(context);
	}

	public ProgressBarExp(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Transparency);
		this.setTransparency(array.getInt(0, 0));
		array.recycle();
	}

	public ProgressBarExp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Transparency);
		this.setTransparency(array.getInt(0, 0));
		array.recycle();
	}

	@Override
	public int getTransparency() {
		return transparency;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Alpha 0 draws nothing visible; at the cap of 150 the bar is covered by black at about
		// 59% opacity.
		canvas.drawARGB(transparency, 0, 0, 0);
	}

	@Override
	public void setTransparency(int transparency) {
		if (transparency < 0) {
			transparency = 0;
		}
		// Clamps to the range 0..150, so -20 becomes 0 and 200 becomes 150.
		this.transparency = transparency > 150 ? 150 : transparency;
	}
}
