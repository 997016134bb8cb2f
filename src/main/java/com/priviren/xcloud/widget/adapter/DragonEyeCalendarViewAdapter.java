/*
 * setCalendarView fixes the shown month, the number of leading cells and the cell count.
 * getCurCalendar then maps any cell to its date by offsetting from the 1st, and getView uses that
 * date for the label, the color and the record mark. Record strings arrive later through
 * setDataAndUpdateUI, which replaces the map on the UI thread, the same thread where getView reads
 * it.
 */
package com.priviren.xcloud.widget.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Day grid of one month for the camera recordings calendar, seven columns starting on Sunday. The
 * cells before the 1st and after the last day of the month, up to whole weeks, show the days of
 * the months around it in gray.
 * <p>
 * The shown month is the month of year_c/month_c (month 1-based) moved by jumpYear years and
 * jumpMonth months. A day is marked as recorded when its character (day 1 at index 0) in the
 * month's record string is '1'. The record strings come from setDataAndUpdateUI, keyed by
 * getTimeStringForMonth; a month without one uses the string given to setMark_recordMonth.
 */
public class DragonEyeCalendarViewAdapter extends BaseAdapter {

	private static SimpleDateFormat sdfForMonth = new SimpleDateFormat("yyyyMM");
	private static SimpleDateFormat sdfForDay = new SimpleDateFormat("yyyy-MM-dd");

	private Activity activity;
	private Resources resources;
	private LayoutInflater layoutInflater;
	/**
	 * First day of the shown month.
	 */
	private Calendar curCalendarOfMonth;
	/**
	 * Cells before the 1st of the month.
	 */
	private int firstDayOffset;
	/**
	 * Cells in the grid: the leading cells, the month's days, and the trailing cells up to a
	 * multiple of 7.
	 */
	private int cellCount;
	/**
	 * Today's date as passed in, with the month 1-based. It is used only to color today and is
	 * never shifted by the jumps.
	 */
	private int year_c;
	private int month_c;
	private int day_c;
	private String mark_recordMonth;
	private Map<String, String> recordData = new HashMap<String, String>();

	public DragonEyeCalendarViewAdapter(Activity activity, Resources resources, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c) {
		setCalendarView(activity, resources, jumpMonth, jumpYear, year_c, month_c, day_c);
	}

	/**
	 * Shows another month; the caller sets the adapter on its grid again.
	 */
	public void setCalendarView(Activity activity, Resources resources, int jumpMonth, int jumpYear, int year_c,
			int month_c, int day_c) {
		this.activity = activity;
		this.resources = resources;
		this.layoutInflater = LayoutInflater.from(activity);
		this.year_c = year_c;
		this.month_c = month_c;
		this.day_c = day_c;

		Calendar calendar = Calendar.getInstance();
		// Clearing drops the current time fields, so the calendar holds midnight of the 1st and no
		// leftover time of day.
		calendar.clear();
		calendar.set(year_c, month_c - 1, 1);
		// Years are added before months. For example, 2014/3 with jumpYear 0 and jumpMonth -3
		// gives December 2013, because Calendar carries the month into the year.
		calendar.add(Calendar.YEAR, jumpYear);
		calendar.add(Calendar.MONTH, jumpMonth);
		curCalendarOfMonth = calendar;

		// Sunday gives 0 and Saturday gives 6, matching a grid whose first column is Sunday.
		firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Rounds up to whole weeks. For example, a 31-day month starting on a Saturday gives (6 +
		// 31 + 6) / 7 * 7 = 42 cells.
		cellCount = (firstDayOffset + days + 6) / 7 * 7;
	}

	/**
	 * @return 当前显示月份的第一天
	 */
	public Calendar getCurCalendarofMonth() {
		// Returns the adapter's own instance, not a copy, so changing it changes what
		// getCurCalendar and getView compute.
		return curCalendarOfMonth;
	}

	/**
	 * @return 该格子对应的日期
	 */
	public Calendar getCurCalendar(int position) {
		// Cloned so that the shown month's 1st is not moved.
		Calendar calendar = (Calendar) curCalendarOfMonth.clone();
		// For example, with offset 3, cell 0 is the 1st minus 3 days, a day of the month before,
		// and cell 3 is the 1st.
		calendar.add(Calendar.DAY_OF_MONTH, position - firstDayOffset);
		return calendar;
	}

	/**
	 * @return 该格子的日期，如"2014-03-08"
	 */
	public String getTimeStringForDay(int position) {
		return sdfForDay.format(getCurCalendar(position).getTime());
	}

	/**
	 * @return 月份，如"201403"，也是录像数据的key
	 */
	public static String getTimeStringForMonth(Calendar calendar) {
		return sdfForMonth.format(calendar.getTime());
	}

	public void setMark_recordMonth(String mark_recordMonth) {
		this.mark_recordMonth = mark_recordMonth;
	}

	/**
	 * May be called from any thread; the grid is refreshed on the UI thread.
	 */
	public void setDataAndUpdateUI(final Map<String, String> recordDataMap) {
		// The map is replaced on the UI thread, where getView reads it, so no bind sees it half
		// filled.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordData.clear();
				if (recordDataMap != null) {
					recordData.putAll(recordDataMap);
				}
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return cellCount;
	}

	@Override
	public Object getItem(int position) {
		return getCurCalendar(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.dragon_eye_calendar_item, null);
			holder = new ViewHolder();
			holder.dateTxv = (TextView) convertView.findViewById(R.id.calendarDate);
			holder.markImg = (ImageView) convertView.findViewById(R.id.dragon_eye_calendar_mark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Calendar calendar = getCurCalendar(position);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		holder.dateTxv.setText(String.valueOf(day));

		// Leading and trailing cells fail this test; they are drawn gray and never get a record
		// mark.
		boolean isInMonth = position >= firstDayOffset
				&& calendar.get(Calendar.MONTH) == curCalendarOfMonth.get(Calendar.MONTH);
		// Today is only drawn blue when it falls inside the shown month; out-of-month cells stay
		// gray.
		boolean isToday = calendar.get(Calendar.YEAR) == year_c && calendar.get(Calendar.MONTH) == month_c - 1
				&& day == day_c;
		if (!isInMonth) {
			holder.dateTxv.setTextColor(resources.getColor(R.color.gray));
		} else if (isToday) {
			holder.dateTxv.setTextColor(resources.getColor(R.color.blue));
		} else {
			holder.dateTxv.setTextColor(resources.getColor(R.color.black));
		}

		boolean isRecorded = false;
		if (isInMonth) {
			String markStr = recordData.get(getTimeStringForMonth(curCalendarOfMonth));
			if (markStr == null) {
				markStr = mark_recordMonth;
			}
			// The length check covers short strings. For example, "0010" marks day 3 and leaves
			// day 5 unmarked.
			isRecorded = markStr != null && markStr.length() >= day && markStr.charAt(day - 1) == '1';
		}
		holder.markImg.setVisibility(isRecorded ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private static class ViewHolder {
		TextView dateTxv;
		ImageView markImg;
	}
}
