/*
 * Builds a month view entirely in code: a title, a row of weekday names and 42 day cells in six
 * rows of seven. setDateDisplay sets the month to its first day at midnight and redraws.
 * notifyChanges fills the cells from that month, the current time and the mark string. Each
 * tappable cell carries a CardGridItem tag for its date. The click listener shared by all cells
 * passes that tag to OnCellItemClick. The constructors show the current month right away.
 */
package com.priviren.xcloud.thirdparty.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 一个月的日历卡片<br>
 * A title with the month, a row of weekday names and six weeks of day cells, the week starting on
 * the locale's first day. Days of the neighbouring months stay empty. The mark string holds one
 * character per day of the month (day 1 first); '1' marks a day with records. Past and present
 * days of the month can be tapped; future days are greyed out.
 */
public class CalendarCard extends RelativeLayout {
	private static final int WEEKS = 6;
	private static final int DAYS_OF_WEEK = 7;
	private static final int COLOR_DAY = Color.rgb(0x33, 0x33, 0x33);
	private static final int COLOR_DISABLED = Color.rgb(0xbb, 0xbb, 0xbb);
	private static final int COLOR_MARKED = Color.rgb(0x2e, 0x9b, 0xe6);

	private TextView titleTxv;
	/**
	 * Cells are stored row by row, so index = week * 7 + day.
	 */
	private TextView[] cells = new TextView[WEEKS * DAYS_OF_WEEK];
	/** 本月第一天 */
	private Calendar month;
	private String markRecordStr;
	private OnCellItemClick onCellItemClick;

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		titleTxv = new TextView(context);
		titleTxv.setGravity(Gravity.CENTER);
		titleTxv.setTextSize(16);
		titleTxv.setTextColor(COLOR_DAY);
		content.addView(titleTxv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout weekRow = new LinearLayout(context);
		// The names array is indexed by Calendar's day constants, which the loop below computes.
		String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		int firstDay = Calendar.getInstance().getFirstDayOfWeek();
		// The columns start at the week's first day: with Monday (2) first, column 0 takes
		// (1+0)%7+1 = 2 and column 6 takes (1+6)%7+1 = 1, Sunday.
		for (int i = 0; i < DAYS_OF_WEEK; i++) {
			TextView name = new TextView(context);
			name.setGravity(Gravity.CENTER);
			name.setTextColor(COLOR_DISABLED);
			// Calendar's days run 1 (Sunday) to 7 (Saturday).
			name.setText(weekdays[(firstDay - 1 + i) % DAYS_OF_WEEK + 1]);
			weekRow.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(weekRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		for (int week = 0; week < WEEKS; week++) {
			LinearLayout row = new LinearLayout(context);
			for (int day = 0; day < DAYS_OF_WEEK; day++) {
				final TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						// Empty and future cells have no tag, so tapping them does nothing. The
						// listener field is read at tap time, so setting it later applies to cells
						// already built.
						if (tag instanceof CardGridItem && onCellItemClick != null) {
							onCellItemClick.onCellClick(v, (CardGridItem) tag);
						}
					}
				});
				cells[week * DAYS_OF_WEEK + day] = cell;
				row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			// Each week row gets height 0 and weight 1, so the six weeks share the remaining
			// height equally.
			content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		// The cells are filled once during construction, so the card shows the current month even
		// if setDateDisplay is never called.
		setDateDisplay(Calendar.getInstance());
	}

	/**
	 * 显示date所在的月份
	 */
	public void setDateDisplay(Calendar date) {
		// Cloned so that later changes to the caller's Calendar do not move the card.
		month = (Calendar) date.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		// The title always follows the year-month pattern, whatever the locale.
		titleTxv.setText(new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(month.getTime()));
		notifyChanges();
	}

	/**
	 * Returns the card's own Calendar, so changes the caller makes to it change the month that
	 * notifyChanges draws.
	 */
	public Calendar getDateDisplay() {
		return month;
	}

	public void setTitleVisible(boolean isVisible) {
		titleTxv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
	}

	/**
	 * 设置有录像的日期标记，每天一个字符，'1'表示有录像
	 */
	public void setMarkRecordStr(String markRecordStr) {
		// Only stores the string. Call notifyChanges to redraw the cells with it.
		this.markRecordStr = markRecordStr;
	}

	/**
	 * 按当前月份和标记刷新日期格
	 */
	public void notifyChanges() {
		Calendar now = Calendar.getInstance();
		// The offset is the number of blank cells before day 1. With Sunday (1) first and a month
		// starting on Wednesday (4), (4-1+7)%7 = 3. With Monday (2) first and a month starting on
		// Sunday (1), adding 7 keeps the result positive: (1-2+7)%7 = 6.
		int offset = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + DAYS_OF_WEEK) % DAYS_OF_WEEK;
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < cells.length; i++) {
			TextView cell = cells[i];
			// 42 cells cover any month: the offset is at most 6 and a month has at most 31 days,
			// so the last day lands at index 36 or below.
			int day = i - offset + 1;
			if (day < 1 || day > days) {
				cell.setText("");
				cell.setTag(null);
				cell.setEnabled(false);
				continue;
			}
			Calendar date = (Calendar) month.clone();
			date.set(Calendar.DAY_OF_MONTH, day);
			// The date is midnight of that day, so today is not in the future and stays tappable.
			boolean isFuture = date.after(now);
			// The length check leaves days past the end of a short mark string unmarked.
			boolean isMarked = markRecordStr != null && markRecordStr.length() >= day
					&& markRecordStr.charAt(day - 1) == '1';
			cell.setText(String.valueOf(day));
			// Future days get no tag and are disabled, so a tap never reports them.
			cell.setTag(isFuture ? null : new CardGridItem(date));
			cell.setEnabled(!isFuture);
			cell.setTextColor(isFuture ? COLOR_DISABLED : (isMarked ? COLOR_MARKED : COLOR_DAY));
			cell.setTypeface(null, isMarked ? Typeface.BOLD : Typeface.NORMAL);
		}
	}
}
