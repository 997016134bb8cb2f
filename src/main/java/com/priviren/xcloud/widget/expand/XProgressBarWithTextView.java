package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;

/**
 * 带百分比文字的进度条<br>
 * A horizontal progress bar filling the layout, with "N%" drawn in its middle. With a stroke width
 * the text gets an outline in the opposite brightness, so it stays readable over both the filled
 * and the empty part of the bar.
 */
public class XProgressBarWithTextView extends RelativeLayout {
	private ProgressBar progressBar;
	private boolean isShowText = true;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float textStrokeWidth = 0;

	public XProgressBarWithTextView(Context context) {
		super(context);
		init(context, null);
	}

	public XProgressBarWithTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		strokePaint.set(textPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(textStrokeWidth);
		// The outline takes the opposite brightness of the text colour.
		int brightness = (Color.red(textColor) + Color.green(textColor) + Color.blue(textColor)) / 3;
		strokePaint.setColor(brightness > 127 ? Color.BLACK : Color.WHITE);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/**
	 * 设置进度(0-100)
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		postInvalidate();
	}

	public int getProgress() {
		return progressBar.getProgress();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isShowText) {
			String text = progressBar.getProgress() + "%";
			float x = getWidth() / 2f;
			float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
			if (textStrokeWidth > 0) {
				canvas.drawText(text, x, y, strokePaint);
			}
			canvas.drawText(text, x, y, textPaint);
		}
	}
}
