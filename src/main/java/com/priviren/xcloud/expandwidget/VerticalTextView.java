/*
 * A TextView that draws its text rotated by 270 degrees, so that it reads from bottom to top,
 * using its own TextPaint rather than the normal TextView drawing.
 */
package com.priviren.xcloud.expandwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * <h3>Description：</h3>垂直显示的TextView。
 */
public class VerticalTextView extends TextView {
	TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Colour and size are copied from the TextView on every draw, so setTextColor and
		// setTextSize still take effect. Only the default colour is used, so state colours such as
		// pressed are ignored.
		mTextPaint.setColor(this.getTextColors().getDefaultColor());
		mTextPaint.setTextSize(this.getTextSize());
		// Only a gravity equal to exactly CENTER takes this branch; combined flags fall through to
		// the bottom-anchored case. The pivot is moved right by half the text size to place the
		// rotated baseline near the middle.
		if (this.getGravity() == Gravity.CENTER) {
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			canvas.rotate(270, this.getWidth() * 0.5f + this.getTextSize() * 0.5f,
					this.getHeight() * 0.5f);
			canvas.drawText(this.getText().toString(), this.getWidth() * 0.5f
					+ this.getTextSize() * 0.5f, this.getHeight() * 0.5f, mTextPaint);
		} else {
			// Rotating about (textSize, height) starts the text at the bottom edge, with its
			// baseline one text size in from the left.
			canvas.rotate(270, this.getTextSize(), this.getHeight());
			canvas.drawText(this.getText().toString(), this.getTextSize(), this.getHeight(),
					mTextPaint);
		}
	}
}
