/*
 * Draws the scan overlay with one reused Paint: four mask strips around the square, its outline,
 * then a laser bar whose offset advances each frame and wraps at the square's height. Each onDraw
 * schedules the next after ANIMATION_DELAY ms and invalidates only the square, so the animation
 * continues while the view is shown. getFramingRect is static so the decoder applies the same rule
 * to camera frames.
 */
package com.priviren.xcloud.thirdparty.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.priviren.xcloud.R;

/**
 * 扫码取景框<br>
 * Darkens the view outside a centred square, frames the square and runs a laser line up and down
 * inside it. The square is the part of the camera picture that is decoded.
 */
public class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 30;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int maskColor;
	private int frameColor;
	private int laserColor;
	private int laserOffset = 0;
	private Rect frame = new Rect();

	public ViewfinderView(Context context) {
		super(context);
		init();
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
		laserColor = getResources().getColor(R.color.viewfinder_laser);
	}

	/**
	 * 取景框: a centred square with 5/8 of the shorter side
	 */
	public static Rect getFramingRect(int width, int height, Rect out) {
		// Integer math throughout; for example, a 1080x1920 view gives side 675, left 202 and top
		// 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		out.set(left, top, left + side, top + side);
		return out;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		getFramingRect(width, height, frame);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(maskColor);
		// The four strips cover above, left of, right of and below the square without overlapping,
		// so the mask's shade stays even.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		float stroke = 2 * getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(frameColor);
		canvas.drawRect(frame, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(laserColor);
		int y = frame.top + laserOffset;
		// The bar is inset by the stroke width on both sides so it stays inside the outline.
		canvas.drawRect(frame.left + stroke, y - stroke / 2, frame.right - stroke, y + stroke / 2, paint);
		// Each step moves the bar by twice the stroke in whole pixels, and the modulo wraps it
		// back to the top. A zero-height square, as in an empty view, keeps the offset at 0 and
		// avoids a division by zero.
		laserOffset = frame.height() > 0 ? (laserOffset + (int) stroke * 2) % frame.height() : 0;
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
