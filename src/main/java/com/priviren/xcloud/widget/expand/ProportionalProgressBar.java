/*
 * All values are in progress units until drawn: xOfProgress maps progress to pixels along the bar,
 * and progressOfX maps a touch back. setSectionList copies and sorts the sections by start, and
 * the section queries depend on that order. From top to bottom the view stacks the pointer text, a
 * quarter bar height, the bar, another quarter, and the label row. onMeasure, barTop and onDraw
 * all use these same sums and must change together. A touch starts tracking on down, calls
 * setProgress with fromUser true on every move, and stops tracking on up or cancel.
 */
package com.priviren.xcloud.widget.expand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.priviren.xcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按比例显示数据区间的进度条(录像时间轴)<br>
 * A horizontal bar for progress 0..max (by default the seconds of a day). The sections that hold
 * data (recordings) are drawn in the data colour; a section is never drawn narrower than the
 * minimum set with setLimitMinProportional, so short ones stay visible. Below the bar the range is
 * divided into equal parts labelled by a converter; above it the pointer shows the converted
 * progress. Dragging moves the pointer and reports like a SeekBar.
 */
public class ProportionalProgressBar extends View {

	public interface OnProportionalProgressBarChangeListener {
		public void onProgressChanged(ProportionalProgressBar proportionalProgressBar, int progress,
				boolean fromUser);

		public void onStartTrackingTouch(ProportionalProgressBar proportionalProgressBar);

		public void onStopTrackingTouch(ProportionalProgressBar proportionalProgressBar);
	}

	/**
	 * 等分刻度文字转换器: index 0..count-1 to the label of that part
	 */
	public static abstract class ProportionalDivideEquallyTextConverter {
		public ProportionalDivideEquallyTextConverter() {
		}

		public abstract String onTextConvert(int index);
	}

	/**
	 * 指针文字转换器: progress to the text shown above the pointer
	 */
	public static abstract class ProportionalProgressPointerTextConverter {
		public ProportionalProgressPointerTextConverter() {
		}

		public abstract String onTextConvert(int progress);
	}

	/**
	 * 数据区间[start, end]
	 */
	public static class Section {
		private int start;
		private int end;

		public Section(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}
	}

	/**
	 * The default is 86400. init raises any value of 0 or less to 1, so the pixel mapping never
	 * divides by zero.
	 */
	private int maxProgress = 24 * 60 * 60;
	private int progress = 0;
	private int backgroundColor = Color.rgb(0xdd, 0xdd, 0xdd);
	private int dataColor = Color.rgb(0x2e, 0x9b, 0xe6);
	private int fontColor = Color.rgb(0x66, 0x66, 0x66);
	/**
	 * fontSize, pointerFontSize and progressBarHeight hold pixels, not sp or dp.
	 */
	private float fontSize;
	private int pointerFontColor = Color.rgb(0x33, 0x33, 0x33);
	private float pointerFontSize;
	private float progressBarHeight;
	private Drawable indicatorDrawable;
	/** 数据区间的最小显示宽度(像素) */
	private int limitMinProportional = 0;

	/**
	 * Kept sorted by start; setSectionList replaces the list and never edits it in place.
	 */
	private List<Section> sectionList = new ArrayList<Section>();
	private ProportionalDivideEquallyTextConverter divideEquallyTextConverter;
	/**
	 * At 0 no labels are drawn and onMeasure leaves no room for a label row.
	 */
	private int divideEquallyCount = 0;
	private ProportionalProgressPointerTextConverter pointerConverter;
	private OnProportionalProgressBarChangeListener onChangeListener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set only on ACTION_DOWN; moves that arrive without it change nothing.
	 */
	private boolean isTracking = false;

	public ProportionalProgressBar(Context context) {
		super(context);
		init(context, null);
	}

	public ProportionalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		float density = getResources().getDisplayMetrics().density;
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// Defaults are 10sp labels, 12sp pointer text and a 12dp bar, each converted to pixels;
		// the XML attributes below override them.
		fontSize = 10 * scaledDensity;
		pointerFontSize = 12 * scaledDensity;
		progressBarHeight = 12 * density;
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProportionalProgressBar);
			maxProgress = array.getInt(R.styleable.ProportionalProgressBar_proportionalMaxProgress, maxProgress);
			progress = array.getInt(R.styleable.ProportionalProgressBar_proportionalProgress, progress);
			backgroundColor = array.getColor(R.styleable.ProportionalProgressBar_proportionalBackgroundColor, backgroundColor);
			dataColor = array.getColor(R.styleable.ProportionalProgressBar_proportionalDataColor, dataColor);
			fontColor = array.getColor(R.styleable.ProportionalProgressBar_proportionalFontColor, fontColor);
			fontSize = array.getDimension(R.styleable.ProportionalProgressBar_proportionalFontSize, fontSize);
			pointerFontColor = array.getColor(R.styleable.ProportionalProgressBar_proportionalPointerFontColor, pointerFontColor);
			pointerFontSize = array.getDimension(R.styleable.ProportionalProgressBar_proportionalPointerFontSize, pointerFontSize);
			progressBarHeight = array.getDimension(R.styleable.ProportionalProgressBar_proportionalProgressBarHeight, progressBarHeight);
			indicatorDrawable = array.getDrawable(R.styleable.ProportionalProgressBar_proportionalIndicatorDrawable);
			array.recycle();
		}
		// progressOfX multiplies by maxProgress and xOfProgress divides by it, so a zero or
		// negative value from XML is raised to 1.
		if (maxProgress <= 0) {
			maxProgress = 1;
		}
		// All text is drawn centred on its x, which the clamping in onDraw relies on.
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 数据区间的最小显示宽度(像素)
	 */
	public void setLimitMinProportional(int limitMinProportional) {
		this.limitMinProportional = limitMinProportional;
		invalidate();
	}

	public void setPointerConverter(ProportionalProgressPointerTextConverter pointerConverter) {
		this.pointerConverter = pointerConverter;
		invalidate();
	}

	/**
	 * 把进度条等分为count份，每份的刻度文字由converter给出
	 */
	public void setDivideEquallyTextConverter(ProportionalDivideEquallyTextConverter converter, int count) {
		this.divideEquallyTextConverter = converter;
		this.divideEquallyCount = count;
		// A layout request is needed because the label row changes the measured height.
		requestLayout();
		invalidate();
	}

	public void setSectionList(List<Section> sectionList) {
		// A copy, so later changes to the caller's list do not change what is drawn; a null list
		// throws here.
		this.sectionList = new ArrayList<Section>(sectionList);
		Collections.sort(this.sectionList, new Comparator<Section>() {
			@Override
			public int compare(Section lhs, Section rhs) {
				// Ascending by start. Collections.sort is stable, so sections with equal starts
				// keep the caller's order.
				return lhs.getStart() < rhs.getStart() ? -1 : (lhs.getStart() == rhs.getStart() ? 0 : 1);
			}
		});
		invalidate();
	}

	public void setOnProportionalProgressBarChangeListener(OnProportionalProgressBarChangeListener listener) {
		this.onChangeListener = listener;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser) {
		// The value is clamped into [0, maxProgress], and the listener hears only real changes:
		// setProgress(-5) while at 0 stays silent.
		progress = Math.max(0, Math.min(progress, maxProgress));
		if (progress != this.progress) {
			this.progress = progress;
			invalidate();
			if (onChangeListener != null) {
				onChangeListener.onProgressChanged(this, progress, fromUser);
			}
		}
	}

	/**
	 * 包含progress的区间的序号，不在任何区间内时为-1
	 */
	public int indexOfSectionWithProgress(int progress) {
		// Linear scan with inclusive ends; if sections overlap, the first in start order wins.
		for (int i = 0; i < sectionList.size(); i++) {
			Section section = sectionList.get(i);
			if (progress >= section.getStart() && progress <= section.getEnd()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 包含progress的区间，或离它最近的区间；没有区间时为null
	 */
	public Section getNearestSectionWithProgress(int progress) {
		Section nearest = null;
		// With sections [100,200] and [500,600], progress 350 is 150 from each, and the strict <
		// keeps the first; progress 400 picks [500,600], which is 100 away.
		int minDistance = Integer.MAX_VALUE;
		for (Section section : sectionList) {
			int distance;
			if (progress < section.getStart()) {
				distance = section.getStart() - progress;
			} else if (progress > section.getEnd()) {
				distance = progress - section.getEnd();
			} else {
				return section;
			}
			if (distance < minDistance) {
				minDistance = distance;
				nearest = section;
			}
		}
		return nearest;
	}

	/**
	 * 上一个区间: the one before the section holding progress, or in a gap the last one that ends
	 * before progress; null when there is none.
	 */
	public Section getPreviousSectionWithProgress(int progress) {
		int index = indexOfSectionWithProgress(progress);
		// Index 0 means progress lies in the first section, which has no predecessor.
		if (index > 0) {
			return sectionList.get(index - 1);
		} else if (index == 0) {
			return null;
		}
		Section previous = null;
		// In start order the last section whose end lies before progress wins. With [0,10] and
		// [20,30], progress 15 gives [0,10].
		for (Section section : sectionList) {
			if (section.getEnd() < progress) {
				previous = section;
			}
		}
		return previous;
	}

	/**
	 * 下一个区间: the first one that starts after progress; null when there is none.
	 */
	public Section getNextSectionWithProgress(int progress) {
		for (Section section : sectionList) {
			// A section that contains progress is never returned, because its start is not greater
			// than progress.
			if (section.getStart() > progress) {
				return section;
			}
		}
		return null;
	}

	/**
	 * Both height helpers leave textPaint at their font size; onDraw sets the size again before it
	 * draws any text.
	 */
	private float pointerTextHeight() {
		textPaint.setTextSize(pointerFontSize);
		return textPaint.descent() - textPaint.ascent();
	}

	private float labelTextHeight() {
		textPaint.setTextSize(fontSize);
		return textPaint.descent() - textPaint.ascent();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The bar band is 1.5 bar heights: the bar plus a quarter above and below for the pointer.
		// A 36 px bar adds 54 px. The +1 makes up for the truncating cast.
		int wanted = (int) (getPaddingTop() + pointerTextHeight() + progressBarHeight * 1.5f
				+ (divideEquallyCount > 0 ? labelTextHeight() : 0) + getPaddingBottom()) + 1;
		// resolveSize lets an exact or at-most height from the parent win over the wanted height.
		setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
	}

	/** Left edge, width and top of the bar. */
	private float barLeft() {
		return getPaddingLeft();
	}

	private float barWidth() {
		// Kept at least 1, so the mapping never divides by zero before layout or when the padding
		// is wider than the view.
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private float barTop() {
		return getPaddingTop() + pointerTextHeight() + progressBarHeight * 0.25f;
	}

	private float xOfProgress(int value) {
		// Bar width 1000 and max 86400 put value 43200 at left + 500.
		return barLeft() + barWidth() * value / maxProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = barLeft();
		float width = barWidth();
		float top = barTop();
		float bottom = top + progressBarHeight;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawRect(left, top, left + width, bottom, paint);

		paint.setColor(dataColor);
		for (Section section : sectionList) {
			// Ends are clamped into [0, max], so sections that run outside the range stop at the
			// bar edges.
			float start = xOfProgress(Math.max(0, section.getStart()));
			float end = xOfProgress(Math.min(maxProgress, section.getEnd()));
			// A 1-second section on a 1000 px bar of 86400 is about 0.01 px wide. With a limit of
			// 4 it is widened to 4 px, but never past the right edge.
			if (end - start < limitMinProportional) {
				end = Math.min(left + width, start + limitMinProportional);
			}
			canvas.drawRect(start, top, end, bottom, paint);
		}

		if (divideEquallyCount > 0 && divideEquallyTextConverter != null) {
			textPaint.setTextSize(fontSize);
			textPaint.setColor(fontColor);
			paint.setColor(fontColor);
			// The baseline sits a quarter bar height below the bar, minus ascent (which is
			// negative), so the tops of the glyphs start there.
			float textY = bottom + progressBarHeight * 0.25f - textPaint.ascent();
			// Marks fall at left + part*i for i below count, so the right edge gets none; 24 parts
			// on 960 px put a mark every 40 px.
			float part = width / divideEquallyCount;
			for (int i = 0; i < divideEquallyCount; i++) {
				float x = left + part * i;
				canvas.drawLine(x, bottom - progressBarHeight / 3f, x, bottom, paint);
				String text = divideEquallyTextConverter.onTextConvert(i);
				if (text != null) {
					// Labels are centred on their mark but kept inside the bar.
					float half = textPaint.measureText(text) / 2f;
					// Centred on the mark and shifted inward just enough that neither half leaves
					// the bar.
					float textX = Math.max(left + half, Math.min(x, left + width - half));
					canvas.drawText(text, textX, textY, textPaint);
				}
			}
		}

		float pointerX = xOfProgress(progress);
		if (indicatorDrawable != null) {
			// A drawable with no intrinsic width is drawn half a bar height wide.
			int w = indicatorDrawable.getIntrinsicWidth() > 0 ? indicatorDrawable.getIntrinsicWidth()
					: (int) (progressBarHeight / 2);
			// The indicator spans a quarter bar height above and below the bar, the band that
			// onMeasure reserves.
			indicatorDrawable.setBounds((int) (pointerX - w / 2f), (int) (top - progressBarHeight * 0.25f),
					(int) (pointerX + w / 2f), (int) (bottom + progressBarHeight * 0.25f));
			indicatorDrawable.draw(canvas);
		} else {
			paint.setColor(pointerFontColor);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			canvas.drawLine(pointerX, top - progressBarHeight * 0.25f, pointerX,
					bottom + progressBarHeight * 0.25f, paint);
		}
		if (pointerConverter != null) {
			String text = pointerConverter.onTextConvert(progress);
			if (text != null && text.length() > 0) {
				textPaint.setTextSize(pointerFontSize);
				textPaint.setColor(pointerFontColor);
				float half = textPaint.measureText(text) / 2f;
				float textX = Math.max(left + half, Math.min(pointerX, left + width - half));
				// The baseline is the top padding minus ascent, so the pointer text starts right
				// at the padding; its x is clamped to the bar like the labels.
				canvas.drawText(text, textX, getPaddingTop() - textPaint.ascent(), textPaint);
			}
		}
	}

	private int progressOfX(float x) {
		// The inverse of xOfProgress. On a 1000 px bar of 86400, x = left+250 gives 21600; touches
		// past the ends give values that setProgress clamps.
		return Math.round((x - barLeft()) / barWidth() * maxProgress);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			isTracking = true;
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops scrolling parents from taking over the drag once it has started.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			if (onChangeListener != null) {
				onChangeListener.onStartTrackingTouch(this);
			}
			// On down the pointer jumps straight to the touched point.
			setProgress(progressOfX(event.getX()), true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (isTracking) {
				setProgress(progressOfX(event.getX()), true);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isTracking) {
				// Cancel keeps the last tracked progress; only up moves to the release point.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					setProgress(progressOfX(event.getX()), true);
				}
				isTracking = false;
				if (onChangeListener != null) {
					onChangeListener.onStopTrackingTouch(this);
				}
			}
			return true;
		}
		// Reached only for other actions, such as a second finger, which get the default handling.
		return super.onTouchEvent(event);
	}
}
