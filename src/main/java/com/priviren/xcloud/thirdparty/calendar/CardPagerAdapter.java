/*
 * Supplies month cards to a ViewPager. It creates a CalendarCard for each page as the pager asks
 * for it and tracks the live cards, so changes to title visibility and to the click listener reach
 * them. getCalendarByPosition maps a page to a month counted back from the last page.
 * setPrimaryItem records the card on screen as curCard for callers.
 */
package com.priviren.xcloud.thirdparty.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月历翻页适配器<br>
 * One CalendarCard per month, from maxMonthAgo months ago (position 0) up to the current month
 * (the last position). curCard is the card of the page on screen.
 */
public class CardPagerAdapter extends PagerAdapter {
	protected Context mContext;
	protected CalendarCard curCard;
	/**
	 * The default 12 gives 13 pages: the current month and the twelve before it.
	 */
	private int maxMonthAgo = 12;
	private boolean isTitleVisible = true;
	private OnCellItemClick onCellItemClick;
	private List<CalendarCard> cards = new ArrayList<CalendarCard>();

	public CardPagerAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 最多可以往前翻多少个月
	 */
	public void setMaxMonthAgo(int maxMonthAgo) {
		// Negative values become 0, which leaves a single page holding the current month.
		this.maxMonthAgo = Math.max(0, maxMonthAgo);
		notifyDataSetChanged();
	}

	public void setTitleVisiable(boolean isTitleVisible) {
		this.isTitleVisible = isTitleVisible;
		for (CalendarCard card : cards) {
			card.setTitleVisible(isTitleVisible);
		}
	}

	void setOnCellItemClick(OnCellItemClick onCellItemClick) {
		this.onCellItemClick = onCellItemClick;
		for (CalendarCard card : cards) {
			card.setOnCellItemClick(onCellItemClick);
		}
	}

	public CalendarCard getCurCard() {
		return curCard;
	}

	/**
	 * 第position页的月份(当月1日00:00)
	 */
	public Calendar getCalendarByPosition(int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// With 13 pages, position 0 adds -12 months and position 12 adds 0. The base is read from
		// the clock at every call, so cards made after the month changes shift by one.
		calendar.add(Calendar.MONTH, position - (getCount() - 1));
		return calendar;
	}

	@Override
	public int getCount() {
		return maxMonthAgo + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		CalendarCard card = new CalendarCard(mContext);
		card.setDateDisplay(getCalendarByPosition(position));
		card.setTitleVisible(isTitleVisible);
		card.setOnCellItemClick(onCellItemClick);
		((ViewGroup) collection).addView(card);
		// The list holds only cards the pager has created and not yet destroyed, which are the
		// ones the setters update.
		cards.add(card);
		return card;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewGroup) collection).removeView((View) view);
		// curCard is cleared when its card is destroyed, so getCurCard never returns a detached
		// card. setPrimaryItem sets it again.
		cards.remove(view);
		if (curCard == view) {
			curCard = null;
		}
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		// The object is the card that instantiateItem returned for the page the pager treats as
		// current.
		curCard = (CalendarCard) object;
	}
}
