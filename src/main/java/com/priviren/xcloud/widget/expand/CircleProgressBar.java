/*
 * Draws a circular progress ring over an ImageView's content. setProgress clamps the value and
 * cancels any running animation. It either jumps drawProgress at once or starts a Runnable that
 * interpolates drawProgress over time. onDraw always draws drawProgress, not progress, so
 * getProgress returns the target even mid-animation.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.priviren.xcloud.R;

/**
 * 圆形进度条<br>
 * An ImageView with a progress ring drawn along its edge: the full ring in the back colour, the
 * part done in the progress colour, clockwise from twelve o'clock. The image and background (head
 * portrait, pause/start button) stay inside the ring.
 */
public class CircleProgressBar extends ImageView {
	private static final int DEFAULT_ANIM_DURATION = 300;

	private int max = 100;
	/** 目标进度 */
	private int progress = 0;
	/** 当前显示的进度，动画时逐渐接近progress */
	private float drawProgress = 0;
	private int progressColor = Color.rgb(0x2e, 0x9b, 0xe6);
	private int progressBackColor = Color.argb(0x40, 0xff, 0xff, 0xff);
	private float progressWidth;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF ringRect = new RectF();

	{
		paint.setStyle(Paint.Style.STROKE);
	}
	private Runnable animRunnable;

	public CircleProgressBar(Context context) {
		super(context);
		progressWidth = 3 * getResources().getDisplayMetrics().density;
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressWidth = 3 * getResources().getDisplayMetrics().density;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		max = array.getInt(R.styleable.CircleProgressBar_max, max);
		progress = array.getInt(R.styleable.CircleProgressBar_progress, progress);
		// Starting drawProgress at the attribute value keeps the first draw from animating up from
		// 0.
		drawProgress = progress;
		progressColor = array.getColor(R.styleable.CircleProgressBar_progressColor, progressColor);
		progressBackColor = array.getColor(R.styleable.CircleProgressBar_progressBackColor, progressBackColor);
		progressWidth = array.getDimension(R.styleable.CircleProgressBar_progressWidth, progressWidth);
		Drawable background = array.getDrawable(R.styleable.CircleProgressBar_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		array.recycle();
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	public void setProgress(int progress, boolean isAnim) {
		setProgress(progress, isAnim, DEFAULT_ANIM_DURATION);
	}

	/**
	 * 设置进度，isAnim为true时在duration毫秒内从当前进度走到新进度
	 */
	public void setProgress(int progress, boolean isAnim, final int duration) {
		// Out-of-range values are clamped, e.g. 150 with max 100 becomes 100.
		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		// Only one animation may run. The old one is cancelled so two runnables cannot write
		// drawProgress in turn.
		if (animRunnable != null) {
			removeCallbacks(animRunnable);
			animRunnable = null;
		}
		if (!isAnim || duration <= 0) {
			drawProgress = progress;
			// postInvalidate is used here so this path also works when called from a non-UI
			// thread.
			postInvalidate();
			return;
		}
		// The animation starts from the currently drawn value, so a new target set mid-animation
		// continues smoothly.
		final float from = drawProgress;
		final float to = progress;
		final long startTime = SystemClock.uptimeMillis();
		animRunnable = new Runnable() {
			@Override
			public void run() {
				// Example: duration 300 with 150 ms elapsed gives t = 0.5, so going from 20 to 60
				// draws 40.
				float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - startTime) / duration);
				drawProgress = from + (to - from) * t;
				invalidate();
				if (t < 1f) {
					postDelayed(this, 16);
				} else {
					animRunnable = null;
				}
			}
		};
		post(animRunnable);
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float half = progressWidth / 2f;
		float left = (getWidth() - size) / 2f + half;
		float top = (getHeight() - size) / 2f + half;
		// The rectangle is inset by half the stroke so the ring stays inside the square. Example:
		// a 100×80 view with a 6 px stroke gives the rectangle 13,3 to 87,77.
		ringRect.set(left, top, left + size - progressWidth, top + size - progressWidth);
		paint.setStrokeWidth(progressWidth);
		paint.setColor(progressBackColor);
		canvas.drawArc(ringRect, 0, 360, false, paint);
		if (max > 0 && drawProgress > 0) {
			paint.setColor(progressColor);
			// −90° is twelve o'clock. Example: 25 of 100 sweeps 90°, clockwise.
			canvas.drawArc(ringRect, -90, 360f * drawProgress / max, false, paint);
		}
	}
}
