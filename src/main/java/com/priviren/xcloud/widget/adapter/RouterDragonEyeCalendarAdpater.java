/*
 * Extends a calendar card pager adapter so the visible month card shows markers taken from a
 * shared map of month keys to mark strings. instantiateItem and setPrimaryItem record each card by
 * its pager position in a SparseArray and prune entries two pages from the pager's current item.
 * updateCurCard then points the inherited curCard at the cached card for that item.
 * setDataAndUpdateUI replaces the map, and notifyDataSetChanged looks up the current month's entry
 * and pushes it into the current card before the superclass refresh.
 */
package com.priviren.xcloud.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.calendar.CalendarCard;
import com.priviren.xcloud.thirdparty.calendar.CalendarCardPager;
import com.priviren.xcloud.thirdparty.calendar.CardPagerAdapter;
import com.priviren.xcloud.util.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RouterDragonEyeCalendarAdpater extends CardPagerAdapter implements AdapterMapInterface {

    private Handler mHandler = new Handler();
    /**
     * Maps pager positions to the cards built for them, so the current card can be found by
     * position; destroyItem drops entries as the pager discards pages.
     */
    private SparseArray<CalendarCard> calendarCardMap = new SparseArray<CalendarCard>();
    /**
     * Static, so every instance of this adapter reads and replaces the same month-to-marks data.
     * It is keyed by the yyyyMM strings built in getTimeStringForMonth.
     */
    private static Map<String, String> recordData = new HashMap<String, String>();
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sdfForMonth = new SimpleDateFormat("yyyyMM");
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat sdfForDay = new SimpleDateFormat("yyyy-MM-dd");
    private CalendarCardPager mPager;

    public RouterDragonEyeCalendarAdpater(Context ctx, CalendarCardPager pager) {
        super(ctx);
        mPager = pager;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        // Every new card is cached first, then pruning and the curCard update use the pager's
        // current item, which need not equal the position just built.
        Object obj = super.instantiateItem(collection, position);
        calendarCardMap.put(position, (CalendarCard) obj);
        removeByCurrentPosition(mPager.getCurrentItem());
        updateCurCard(mPager.getCurrentItem());
        return obj;
    }

    @Override
    public CalendarCard getCurCard() {
        removeByCurrentPosition(mPager.getCurrentItem());
        updateCurCard(mPager.getCurrentItem());
        return super.getCurCard();
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        calendarCardMap.remove(position);
        super.destroyItem(collection, position, view);
    }

    // Drops the cached cards two pages away from the current one.
    private void removeByCurrentPosition(int curPosition) {
        // With a current item of 5 this removes keys 3 and 7 and keeps 4, 5 and 6;
        // SparseArray.remove on a missing key, including a negative one, does nothing.
        calendarCardMap.remove(curPosition - 2);
        calendarCardMap.remove(curPosition + 2);
    }

    private void updateCurCard(int curPosition) {
        CalendarCard newCard = calendarCardMap.get(curPosition);
        // When the current position has no cached card, get returns null and curCard becomes null,
        // which notifyDataSetChanged then skips.
        if (newCard != curCard) {
            curCard = newCard;
        }
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        // Stores the card the pager reports as primary under its position, so the current card is
        // cached even if instantiateItem's entry was pruned.
        CalendarCard card = (CalendarCard) object;
        calendarCardMap.put(position, card);
        removeByCurrentPosition(mPager.getCurrentItem());
        updateCurCard(mPager.getCurrentItem());
    }

    @Override
    public void updateUI() {

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                RouterDragonEyeCalendarAdpater.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final Map<? extends Object, ? extends Object> dataMapTemp) {

    }

    @Override
    public void setDataAndUpdateUI(Map<? extends Object, ? extends Object> dataMapTemp) {
        setDataAndUpdateUI(dataMapTemp, null);
    }

    @Override
    public void setDataAndUpdateUI(final Map<? extends Object, ? extends Object> dataMapTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                // A null map clears all marks here, whereas the list adapters keep their rows on
                // null.
                if (dataMapTemp != null) {
                    recordData.clear();
                    recordData.putAll((Map<String, String>) dataMapTemp);
                } else {
                    recordData.clear();
                }
                // The callback runs before the redraw is posted, so it fires before the marks are
                // pushed into the current card.
                if (callback != null) {
                    callback.call();
                }
                updateUI();
            }
        });
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                recordData.clear();
                updateUI();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        // getCurCard also refreshes curCard from the cache before returning, so the marks go to
        // the card at the pager's current item.
        CalendarCard curCard = getCurCard();
        if (curCard != null) {
            // The calendar comes from the pager's own adapter cast to this class, so it assumes
            // the pager is set up with an adapter of this type.
            Calendar cal = ((RouterDragonEyeCalendarAdpater) mPager.getAdapter()).getCalendarByPosition(mPager
                    .getCurrentItem());
            // Looks up marks for the month the pager shows, by that month's yyyyMM key. With no
            // entry the card receives null.
            String markRecordStr = recordData.get(getTimeStringForMonth(cal));
            curCard.setMarkRecordStr(markRecordStr);
            curCard.notifyChanges();
        }
        super.notifyDataSetChanged();
    }

    public final static String getTimeStringForMonth(Calendar calendar) {
        String result = sdfForMonth.format(calendar.getTime());
        return result;
    }

    public final static String getTimeStringForDay(Calendar calendar) {
        String result = sdfForDay.format(calendar.getTime());
        return result;
    }

}
