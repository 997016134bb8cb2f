/*
 * Holds the date of a tappable day cell, keeping the given Calendar as it is, without copying it.
 */
package com.priviren.xcloud.thirdparty.calendar;

import java.util.Calendar;

/**
 * One day cell of a CalendarCard.
 */
public class CardGridItem {
	private Calendar date;

	public CardGridItem(Calendar date) {
		this.date = date;
	}

	/** 这一天(00:00) */
	public Calendar getDate() {
		return date;
	}
}
