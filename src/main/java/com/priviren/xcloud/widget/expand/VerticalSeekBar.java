/*
 * The base SeekBar works as if horizontal: onMeasure and onSizeChanged swap width and height, and
 * onDraw turns the canvas. Touches are handled entirely here. trackTouch maps y to a progress and
 * calls setProgress, which reaches the base listener installed in init, and that listener forwards
 * to this class's own listener. Start and stop callbacks come from onTouchEvent and stopTouch, not
 * from the base bar.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * 竖直的拖动条(音量)<br>
 * A SeekBar turned a quarter to the left: 0 at the bottom, max at the top. Its listener gets the
 * bar itself and counts every change made by touch as from the user.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		public void onStartTrackingTouch(VerticalSeekBar seekBar);

		public void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener onSeekBarChangeListener;
	private boolean isTouching = false;

	public VerticalSeekBar(Context context) {
		super(context);
		init();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The public setOnSeekBarChangeListener takes this class's own interface, so it is an
		// overload and never replaces this bridge.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (onSeekBarChangeListener != null) {
					// The base reports fromUser as false because trackTouch sets progress through
					// code, so isTouching marks changes made by touch.
					onSeekBarChangeListener.onProgressChanged(VerticalSeekBar.this, progress,
							fromUser || isTouching);
				}
			}

			// Left empty because the start and stop callbacks are sent from onTouchEvent and
			// stopTouch instead.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
		this.onSeekBarChangeListener = onSeekBarChangeListener;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal bar with the sides swapped.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// A parent offering 60x400 has the base measure 400 wide and 60 tall; the swap reports
		// 60x400 again.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base places its track and thumb for a width of h, the length along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb is placed for the swapped size again; the bar places it for the real one.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Together these map a point (x, y) of the base drawing to (y, height - x), so base x = 0
		// lands at the bottom and grows upward.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar neither consumes nor acts on touches.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			isTouching = true;
			setPressed(true);
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			stopTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			stopTouch();
			break;
		}
		// Every event is consumed, so the bar keeps the whole gesture.
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// The track runs along the height; the base treats its left and right paddings as the
		// ends.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		if (available <= 0) {
			return;
		}
		// After the turn the bar's left padding lies at the bottom.
		float fromBottom = getHeight() - getPaddingLeft() - event.getY();
		// At height 400 with paddings of 20, available is 360; y = 200 gives fromBottom 180, scale
		// 0.5, and 50 of max 100. Touches beyond the ends clamp to 0 or 1.
		float scale = Math.max(0f, Math.min(1f, fromBottom / available));
		setProgress(Math.round(scale * getMax()));
	}

	private void stopTouch() {
		setPressed(false);
		// Ensures the stop callback is sent only once, and only after a down that started
		// tracking.
		if (isTouching) {
			isTouching = false;
			if (onSeekBarChangeListener != null) {
				onSeekBarChangeListener.onStopTrackingTouch(this);
			}
		}
	}
}
