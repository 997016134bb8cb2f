/*
 * Draws a circle clipped to its inner radius, with a background colour, a repeating marquee
 * drawable and a border ring. A self-rescheduling Runnable advances offsetX and invalidates while
 * the volatile running flag is set. onDraw uses only the part of offsetX within one drawable
 * width, so the counter can keep growing. Detaching from the window stops the loop.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.priviren.xcloud.R;

/**
 * 圆形跑马灯控件<br>
 * A filled circle with a border. Inside it the marquee drawable (for instance a wave) is repeated
 * side by side and, while the animation runs, moves sideways by offsetXSpeed pixels every
 * animSleepTime milliseconds. marqueeDrawableGravity places the drawable at the top, centre or
 * bottom of the circle. startAnim and stopAnim may be called from any thread.
 */
public class CircleMarqueeView extends View {
	private int animSleepTime = 30;
	private int backgroundColor = Color.TRANSPARENT;
	private int borderColor = Color.WHITE;
	private float borderWidth = 0;
	private Drawable marqueeDrawable;
	private int marqueeDrawableGravity = Gravity.BOTTOM;
	private float offsetXSpeed;

	private float offsetX = 0;
	/**
	 * Volatile because startAnim and stopAnim may be called from other threads than the one that
	 * runs animRunnable.
	 */
	private volatile boolean isAnimRunning = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path clipPath = new Path();

	/**
	 * Reposts itself only while the flag is set. Clearing the flag ends the loop even if one run
	 * is already queued.
	 */
	private Runnable animRunnable = new Runnable() {
		@Override
		public void run() {
			if (isAnimRunning) {
				offsetX += offsetXSpeed;
				invalidate();
				postDelayed(this, animSleepTime);
			}
		}
	};

	public CircleMarqueeView(Context context) {
		super(context);
		offsetXSpeed = 2 * getResources().getDisplayMetrics().density;
	}

	public CircleMarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		offsetXSpeed = 2 * getResources().getDisplayMetrics().density;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleMarqueeView);
		animSleepTime = array.getInt(R.styleable.CircleMarqueeView_animSleepTime, animSleepTime);
		backgroundColor = array.getColor(R.styleable.CircleMarqueeView_backgroundColor, backgroundColor);
		borderColor = array.getColor(R.styleable.CircleMarqueeView_borderColor, borderColor);
		borderWidth = array.getDimension(R.styleable.CircleMarqueeView_borderWidth, borderWidth);
		marqueeDrawable = array.getDrawable(R.styleable.CircleMarqueeView_marqueeDrawable);
		marqueeDrawableGravity = array.getInt(R.styleable.CircleMarqueeView_marqueeDrawableGravity,
				marqueeDrawableGravity);
		offsetXSpeed = array.getDimension(R.styleable.CircleMarqueeView_offsetXSpeed, offsetXSpeed);
		array.recycle();
		// A zero or negative delay from the attributes would spin the loop, so it falls back to 30
		// ms.
		if (animSleepTime <= 0) {
			animSleepTime = 30;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A wrap_content height makes the view square.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int size = getMeasuredWidth();
			// Under an AT_MOST height, the square side is capped by the available height.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), size);
		}
	}

	/**
	 * 开始滚动
	 */
	public void startAnim() {
		if (!isAnimRunning) {
			isAnimRunning = true;
			post(animRunnable);
		}
	}

	/**
	 * 停止滚动
	 */
	public void stopAnim() {
		isAnimRunning = false;
		removeCallbacks(animRunnable);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnim();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Drawing inside the border's width keeps the marquee and background from showing under
		// the border.
		float inner = Math.max(0, radius - borderWidth);

		canvas.save();
		clipPath.reset();
		clipPath.addCircle(cx, cy, inner, Path.Direction.CW);
		canvas.clipPath(clipPath);
		if (backgroundColor != Color.TRANSPARENT) {
			canvas.drawColor(backgroundColor);
		}
		if (marqueeDrawable != null && inner > 0) {
			int left = (int) (cx - inner);
			int right = (int) (cx + inner);
			int top = (int) (cy - inner);
			int bottom = (int) (cy + inner);
			// A drawable with no intrinsic size, such as a plain colour, is stretched to the
			// circle's diameter. Its height is always capped at the diameter.
			int dw = marqueeDrawable.getIntrinsicWidth() > 0 ? marqueeDrawable.getIntrinsicWidth() : right - left;
			int dh = marqueeDrawable.getIntrinsicHeight() > 0
					? Math.min(marqueeDrawable.getIntrinsicHeight(), bottom - top) : bottom - top;
			int y;
			switch (marqueeDrawableGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				y = top;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (int) (cy - dh / 2f);
				break;
			default:
				y = bottom - dh;
				break;
			}
			// The copies start left of the circle by the part of the offset within one width.
			int x = left - (int) (offsetX % dw);
			// Copies are laid side by side until one reaches past the right edge, leaving no gap
			// in the clipped circle.
			while (x < right) {
				marqueeDrawable.setBounds(x, y, x + dw, y + dh);
				marqueeDrawable.draw(canvas);
				x += dw;
			}
		}
		// The clip is removed before the border is drawn, so the border is not cut.
		canvas.restore();

		if (borderWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			paint.setColor(borderColor);
			// The ring's centre line sits half a border width inside the radius, so the border's
			// outer edge meets the view's edge.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paint);
		}
	}
}
