/*
 * init reads the attributes into two paints. onDraw draws the base bar and then the percentage,
 * outline first and fill over it, so the fill covers the inner half of the stroke. setProgress
 * forces a redraw from any thread.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.priviren.xcloud.R;

/**
 * 带百分比文字的进度条<br>
 * A horizontal progress bar (callers use it as a ProgressBar), with "N%" drawn in its middle. With a stroke width
 * the text gets an outline in the opposite brightness, so it stays readable over both the filled
 * and the empty part of the bar.
 */
public class XProgressBarWithTextView extends ProgressBar {
	private boolean isShowText = true;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float textStrokeWidth = 0;

	public XProgressBarWithTextView(Context context) {
		// The horizontal style gives a bar rather than a spinner.
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		init(context, null);
	}

	public XProgressBarWithTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		int textColor = Color.WHITE;
		float textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.XProgressBarWithTextView);
			textColor = array.getColor(R.styleable.XProgressBarWithTextView_textColor, textColor);
			textSize = array.getDimension(R.styleable.XProgressBarWithTextView_textSize, textSize);
			isShowText = array.getBoolean(R.styleable.XProgressBarWithTextView_showText, isShowText);
			textStrokeWidth = array.getDimension(R.styleable.XProgressBarWithTextView_textStrokeWidth, textStrokeWidth);
			array.recycle();
		}
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Takes size, alignment and colour from the text paint, then switches to stroke; the
		// colour is replaced below.
		strokePaint.set(textPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(textStrokeWidth);
		// The outline takes the opposite brightness of the text colour.
		int brightness = (Color.red(textColor) + Color.green(textColor) + Color.blue(textColor)) / 3;
		strokePaint.setColor(brightness > 127 ? Color.BLACK : Color.WHITE);

		// A max of 100 makes the shown number a percentage; with another max the text shows raw
		// progress followed by %.
		setMax(100);
	}

	/**
	 * 设置进度(0-100)
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// postInvalidate also works when setProgress is called off the main thread.
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isShowText) {
			String text = getProgress() + "%";
			float x = getWidth() / 2f;
			// ascent is negative, so subtracting half of (descent + ascent) centres the glyph box
			// on the middle of the bar.
			float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
			// At 0 the stroke would be a hairline, so no outline is drawn.
			if (textStrokeWidth > 0) {
				canvas.drawText(text, x, y, strokePaint);
			}
			canvas.drawText(text, x, y, textPaint);
		}
	}
}
