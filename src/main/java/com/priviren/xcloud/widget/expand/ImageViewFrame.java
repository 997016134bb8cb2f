/*
 * Draws an optional stroked frame along the edges of an ImageView. The frame colour comes from
 * attributes or defaults to white, and the stroke is 2 dp. setDrawFrame toggles the frame and
 * redraws only when the value changes.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.priviren.xcloud.R;

/**
 * 带边框的图片控件<br>
 * Draws a frame in frameColor around the image while setDrawFrame(true); used for thumbnails, not
 * for file type icons.
 */
public class ImageViewFrame extends ImageView {
	private boolean isDrawFrame = false;
	private Paint paint = new Paint();

	public ImageViewFrame(Context context) {
		super(context);
		init(context, null);
	}

	public ImageViewFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		int frameColor = Color.WHITE;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageViewFrame);
			frameColor = array.getColor(R.styleable.ImageViewFrame_frameColor, frameColor);
			array.recycle();
		}
		paint.setColor(frameColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * 是否绘制边框
	 */
	public void setDrawFrame(boolean isDrawFrame) {
		if (this.isDrawFrame != isDrawFrame) {
			this.isDrawFrame = isDrawFrame;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isDrawFrame) {
			// Drawn after the image, so the frame lies on top of it. The half-stroke inset keeps
			// the whole stroke within the view.
			float half = paint.getStrokeWidth() / 2f;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
		}
	}
}
