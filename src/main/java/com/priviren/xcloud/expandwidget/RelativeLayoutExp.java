/*
 * A RelativeLayout that can darken itself with a black overlay drawn after its own content, with
 * the overlay's alpha clamped to 0..150. With autoChangeBackground on, a press clears the overlay,
 * and releasing or cancelling the touch restores the alpha saved at the press, which gives press
 * feedback. Both values come from the Transparency styleable in the attribute-taking constructors.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.interfaces.Transparency;

/**
 * <h3>Description：自定义相对布局控件</h3>
 */
public class RelativeLayoutExp extends RelativeLayout implements Transparency {
	private int transparency = 0;
	private boolean autoChangeBackground = false;
	/**
	 * Alpha saved on ACTION_DOWN so that UP or CANCEL can put it back; it is only used while
	 * autoChangeBackground is true.
	 */
	private int preTransparency;

	public RelativeLayoutExp(Context context) {
		super(context);
	}

	public RelativeLayoutExp(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Transparency);
		int transparency = array.getInt(0, 0);
		// Index 1 of the Transparency styleable is read as the press-feedback switch, defaulting
		// to false; index 0 is the alpha.
		boolean autoChangeBackground = array.getBoolean(1, false);
		this.setTransparency(transparency);
		this.setAutoChangeBackground(autoChangeBackground);
		array.recycle();
	}

	public RelativeLayoutExp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.Transparency);
		int transparency = array.getInt(0, 0);
		boolean autoChangeBackground = array.getBoolean(1, false);
		this.setTransparency(transparency);
		this.setAutoChangeBackground(autoChangeBackground);
		array.recycle();
	}

	@Override
	public int getTransparency() {
		return transparency;
	}

	public boolean isAutoChangeBackground() {
		return autoChangeBackground;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawARGB(transparency, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (autoChangeBackground) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The copy must come before clearing, because setTransparency(0) overwrites the
				// field and the release would otherwise restore 0. For example, alpha 80 draws 0
				// while pressed and 80 again after release.
				preTransparency = transparency;
				this.setTransparency(0);
				// Schedules a redraw so that onDraw paints the new alpha.
				postInvalidate();
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				this.setTransparency(preTransparency);
				postInvalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				this.setTransparency(preTransparency);
				postInvalidate();
			}
		}
		// The alpha change does not consume the event; the layout's own handling still decides the
		// return value.
		return super.onTouchEvent(event);
	}

	public void setAutoChangeBackground(boolean autoChangeBackground) {
		this.autoChangeBackground = autoChangeBackground;
	}

	@Override
	public void setTransparency(int transparency) {
		if (transparency < 0) {
			transparency = 0;
		}
		this.transparency = transparency > 150 ? 150 : transparency;
	}
}
