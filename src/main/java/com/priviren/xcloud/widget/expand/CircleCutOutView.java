/*
 * Draws a dimmed overlay with a circular window for picking a region. onSizeChanged computes the
 * circle's centre and radius and builds an even-odd path from them. onDraw paints that path,
 * optionally tints the circle and strokes its border. Every size change, and every new listener
 * set after layout, reports the circle's bounding square to the OnDrawListener. The centre, radius
 * and path fields are shared by all three steps.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.priviren.xcloud.R;

/**
 * 圆形裁剪框<br>
 * Covers the view with the background colour except for a circle in the middle, which shows what
 * lies below (tinted with the circle colour) and has a border. The OnDrawListener gets the size and
 * the bounds of the square around the circle, in this view's coordinates, whenever they change.
 */
public class CircleCutOutView extends View {
	/** 圆与控件边缘的最小距离(dp) */
	private static final int MARGIN_DP = 20;

	public interface OnDrawListener {
		/**
		 * centerViewW, centerViewH: size of the cut-out; left, top, right, bottom: its bounds
		 */
		public void draw(int centerViewW, int centerViewH, float left, float top, float right,
				float bottom);
	}

	/**
	 * Defaults to a partly transparent black, so the content outside the circle stays faintly
	 * visible.
	 */
	private int backgroundColor = Color.argb(0x99, 0, 0, 0);
	private int borderColor = Color.WHITE;
	private float borderWidth;
	private int circleColor = Color.TRANSPARENT;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	private OnDrawListener onDrawListener;
	private float centerX, centerY, radius;

	public CircleCutOutView(Context context) {
		super(context);
		borderWidth = 2 * getResources().getDisplayMetrics().density;
	}

	public CircleCutOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderWidth = 2 * getResources().getDisplayMetrics().density;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleCutOutView);
		backgroundColor = array.getColor(R.styleable.CircleCutOutView_viewBackgroundColor, backgroundColor);
		borderColor = array.getColor(R.styleable.CircleCutOutView_viewBorderColor, borderColor);
		borderWidth = array.getDimension(R.styleable.CircleCutOutView_viewBorderWidth, borderWidth);
		circleColor = array.getColor(R.styleable.CircleCutOutView_viewCircleColor, circleColor);
		array.recycle();
	}

	public void setOnDrawListener(OnDrawListener onDrawListener) {
		this.onDrawListener = onDrawListener;
		// Once the view has a size, the new listener gets the current bounds at once. Before that,
		// onSizeChanged will report them.
		if (getWidth() > 0) {
			notifyDraw();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		// Example: a 1080×1920 view at density 3 gives 540 − 60 = 480 px. A view too small for the
		// margins clamps the radius to 0.
		radius = Math.max(0, Math.min(w, h) / 2f - MARGIN_DP * getResources().getDisplayMetrics().density);
		path.reset();
		// With even-odd filling, the circle inside the rectangle becomes a hole, so only the area
		// outside it is painted.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, w, h, Path.Direction.CW);
		path.addCircle(centerX, centerY, radius, Path.Direction.CW);
		notifyDraw();
	}

	private void notifyDraw() {
		if (onDrawListener != null) {
			// The size is truncated to an int, while the bounds stay fractional.
			int size = (int) (radius * 2);
			onDrawListener.draw(size, size, centerX - radius, centerY - radius, centerX + radius,
					centerY + radius);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawPath(path, paint);
		if (circleColor != Color.TRANSPARENT) {
			paint.setColor(circleColor);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
		if (borderWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			paint.setColor(borderColor);
			// The stroke is centred on the circle's edge, so half of the border lies inside the
			// window.
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
	}
}
