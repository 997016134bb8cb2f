/*
 * Shows a camera's recordings as a calendar, one month per pager page, and opens the player for a
 * tapped day. onCreate reads the camera from the launching intent, builds the pager and its
 * adapter, then loads the visible month. Each page change loads the newly shown month; a network
 * query is forced for the current month, and other months are fetched only when not yet cached.
 * Month queries and day searches each run on a new background thread. They share recordDataCache
 * under its own lock, and the adapter receives a snapshot copy of the cache. A successful day
 * search starts the player screen with that day's file list, event list and a copy of its
 * calendar.
 */
package com.priviren.xcloud.widget.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeDateQueryResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.thirdparty.calendar.CalendarCard;
import com.priviren.xcloud.thirdparty.calendar.CalendarCardPager;
import com.priviren.xcloud.thirdparty.calendar.CardGridItem;
import com.priviren.xcloud.thirdparty.calendar.OnCellItemClick;
import com.priviren.xcloud.widget.adapter.RouterDragonEyeCalendarAdpater;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 查看摄像机录像文件的日历年份界面
 */
@SuppressLint("SimpleDateFormat")
public class RouterDragonEyeCalendarFileActivity extends BaseXCloudActivity implements View.OnClickListener {

	/**
	 * Used as the result code, not a request code, when the screen is left through onBackPressed.
	 */
	public static final int REQUEST_CODE_FILE_VIDEO_RESULT = 11;

	private ImageView topVideoFile;

	private ImageButton topRightBtn;

	private TextView topBackTitleTxv;

	private ImageView calendarBack;

	private ImageView calendarForward;

	private CalendarCardPager calendarCardPager;

	private RouterDragonEyeCalendarAdpater routerDragonEyeCalendarAdpater;
	
	/**
	 * Held per screen, so cached months belong to this screen's camera only. Keys are
	 * month strings from getTimeStringForMonth. Entries are written only by a successful month
	 * query and are never removed here.
	 */
	private Map<String, String> recordDataCache = new HashMap<String, String>();
	
	private String currentDate = "";
	
	private RouterDragonEyeCamera camera;
	
	private RouterDragonEyeManager routerDragonEyeManager;
	
	private TextView topText = null;
	
	/**
	 * Holds one character per possible day of a month; initRecordDate fills it before initView
	 * hands it to the current card.
	 */
	private String recordDateStr = "";

	
	/**
	 * @return the recordDateStr
	 */
	public String getRecordDateStr() {
		return recordDateStr;
	}

	/**
	 * @param recordDateStr the recordDateStr to set
	 */
	public void setRecordDateStr(String recordDateStr) {
		this.recordDateStr = recordDateStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dragon_eye_calendar_file);
		topText = (TextView) this.findViewById(R.id.topDate); 
		routerDragonEyeManager = RouterDragonEyeManager.getInstance();
		// The camera extra is needed later: initView reads its name, and both the month query and
		// the day search pass it to the manager.
		if (getIntent() != null) {
			camera = (RouterDragonEyeCamera) (getIntent().getSerializableExtra("camera"));
		} else {
			this.finish();
		}
		// initRecordDate must come first so the card receives the full 31-character string, and
		// initView must come before the month load below because that load reads the pager and its
		// adapter.
		initRecordDate();
		initView();
		// The first month shown is force-refreshed.
		Calendar calendar = routerDragonEyeCalendarAdpater.getCalendarByPosition(calendarCardPager.getCurrentItem());
		updateRecordDataToCacheAndUI(RouterDragonEyeCalendarAdpater.getTimeStringForMonth(calendar), true);
	}

	private void setTopTextView(final String title) {
		// runOnUiThread runs the action at once when already on the UI thread and posts it
		// otherwise, so the title can be set from any thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				topText.setText(title);
			}
		});
	}
	
	private void initRecordDate() {
		// Appends "0" thirty-one times, one character for each day of the longest month.
		for(int i = 0; i < 31; i ++) {
			recordDateStr = recordDateStr + "0";
		}
	}
	
	/**
	 * Runs on a new thread so the month query stays off the caller's thread; it always ends by
	 * giving the adapter a fresh copy of the cache, whether or not a query ran.
	 */
	private void updateRecordDataToCacheAndUI(final String timeString, final boolean isForceUpdateIfHasCache) {
		new Thread() {
			@Override
			public void run() {
				// Fetch when the month is missing or a refresh is forced. For example, a cached
				// month with isForceUpdateIfHasCache false makes no query and only republishes the
				// cache.
				boolean needUpdateFromNet = false;
				boolean isCached;
				synchronized (recordDataCache) {
					isCached = recordDataCache.containsKey(timeString);
				}
				if(isCached) {
					if(isForceUpdateIfHasCache) {
						needUpdateFromNet = true;
					}
				} else {
					needUpdateFromNet = true;
				}
				// The network call runs outside the lock, so other threads can still read and
				// write the cache while it waits.
				if(needUpdateFromNet) {
					RouterDragonEyeDateQueryResponse response = routerDragonEyeManager.getVideoRecodingInfoFromMonth(camera, timeString);
					// On a failed query the cache keeps its old entry for the month, if any, and
					// the adapter is still refreshed below.
					if(response.isDateQuerySuccess()) {
						synchronized (recordDataCache) {
							recordDataCache.put(timeString, response.getRecordDate());
						}
					}
				}
				// The adapter gets a snapshot, so later puts from other threads cannot change the
				// map it is drawing from.
				Map<String, String> cacheCopy;
				synchronized (recordDataCache) {
					cacheCopy = new HashMap<String, String>(recordDataCache);
				}
				((RouterDragonEyeCalendarAdpater) calendarCardPager.getAdapter()).setDataAndUpdateUI(cacheCopy);
			}
		}.start();
	}
	
	private void initView() {

		topVideoFile = (ImageView) findViewById(R.id.videoFile);
		topVideoFile.setVisibility(View.INVISIBLE);

		topRightBtn = (ImageButton) findViewById(R.id.topRightBtn);
		topRightBtn.setVisibility(View.INVISIBLE);

		topBackTitleTxv = (TextView) findViewById(R.id.topBackTitleTxv);
		topBackTitleTxv.setText(camera.getName());
		topBackTitleTxv.setOnClickListener(this);

		calendarBack = (ImageView) findViewById(R.id.calendarBack);
		calendarBack.setOnClickListener(this);

		calendarForward = (ImageView) findViewById(R.id.calendarForward);
		calendarForward.setOnClickListener(this);

		calendarCardPager = (CalendarCardPager) findViewById(R.id.calendarCarPager);
		routerDragonEyeCalendarAdpater = new RouterDragonEyeCalendarAdpater(this, calendarCardPager);
		// 240 months is twenty years.
		routerDragonEyeCalendarAdpater.setMaxMonthAgo(240);
		calendarCardPager.setAdapter(routerDragonEyeCalendarAdpater);
		
		Calendar cal = ((RouterDragonEyeCalendarAdpater) calendarCardPager.getAdapter()).getCalendarByPosition(calendarCardPager
				.getCurrentItem());
		// The title is the four-digit year, a literal character, then the month name abbreviated
		// for the default locale.
		String title = new SimpleDateFormat("yyyy年MMM", Locale.getDefault()).format(cal.getTime());
		setTopTextView(title);
		((RouterDragonEyeCalendarAdpater) calendarCardPager.getAdapter()).setTitleVisiable(false);
		
		CalendarCard card = ((RouterDragonEyeCalendarAdpater) calendarCardPager.getAdapter()).getCurCard();
		// A mark string is set only when the adapter already has a current card.
		if(card != null) {
			card.setMarkRecordStr(recordDateStr);
		}

		calendarCardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				Calendar cal = ((RouterDragonEyeCalendarAdpater) calendarCardPager.getAdapter()).getCalendarByPosition(position);
				String title = new SimpleDateFormat("yyyy年MMM", Locale.getDefault()).format(cal.getTime());
				setTopTextView(title);
				
				Calendar calendar = Calendar.getInstance();
				String curDate = new SimpleDateFormat("yyyy年MMM", Locale.getDefault()).format(calendar.getTime());
				// Both strings use the same pattern and locale, so they match only when the
				// selected page is this month. This month's page always forces a query; a page for
				// an earlier month reuses its cached entry.
				if(curDate.equalsIgnoreCase(title)) {
					updateRecordDataToCacheAndUI(RouterDragonEyeCalendarAdpater.getTimeStringForMonth(cal), true);
				} else {
					updateRecordDataToCacheAndUI(RouterDragonEyeCalendarAdpater.getTimeStringForMonth(cal), false);
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});

		calendarCardPager.setOnCellItemClick(new OnCellItemClick() {
			@Override
			public void onCellClick(View v, CardGridItem item) {
				final Calendar calendar = item.getDate();
				// The day string from the tapped cell's calendar becomes the search's time
				// parameter.
				final String date = RouterDragonEyeCalendarAdpater.getTimeStringForDay(calendar);
				new Thread(new Runnable() {

					@Override
					public void run() {
						RouterDragonEyePlayInfo playInfo = new RouterDragonEyePlayInfo();
						playInfo.setTimeParams(date);
						playInfo.setRouterDragonEyeVideoSearchType(RouterDragonEyePlayInfo.RouterDragonEyeVideoSearchType.ALL);
						RouterDragonEyeVideoSearchResponse response = routerDragonEyeManager.getVideoRecodingInfoFromDay(camera, playInfo);
						if(response.isVideoSearchSuccess()) {
							// The results are copied into ArrayLists because putExtra takes a
							// Serializable here and ArrayList is one.
							ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo> fileInfoList = new ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo>();
							fileInfoList.addAll(response.getFileInfoList());
							ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo> eventInfoList = new ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo>();
							eventInfoList.addAll(response.getEventInfoList());
							Intent intent = new Intent(RouterDragonEyeCalendarFileActivity.this, RouterDragonEyeRecordFilePlayerActivity.class);
							intent.putExtra("recordcamera", camera);
							intent.putExtra("filelist", fileInfoList);
							intent.putExtra("eventlist", eventInfoList);
							// Calendar.clone returns Object, so the cast chooses the Serializable
							// overload of putExtra. The player receives its own copy, separate
							// from the grid item's calendar.
							intent.putExtra("calendar", (Serializable) calendar.clone());
							startActivity(intent);
						} else {
							// On failure no screen opens and a short toast reports it.
							XToast.showToast(R.string.dragon_eye_record_of_curday_failed, Toast.LENGTH_SHORT);
						}
					}
				}).start();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// setResult runs before super.onBackPressed, which finishes the screen, so the caller
		// receives code 11 with an empty intent.
		setResult(REQUEST_CODE_FILE_VIDEO_RESULT, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendarBack: {
			// Changing the page fires onPageSelected, which updates the title and loads that
			// month.
			calendarCardPager.setCurrentItem(calendarCardPager.getCurrentItem() - 1);
			break;
		}
		case R.id.calendarForward: {
			calendarCardPager.setCurrentItem(calendarCardPager.getCurrentItem() + 1);
			break;
		}
		case R.id.topBackTitleTxv: {
			onBackPressed();
			break;
		}
		}
	}

	/**
	 * A Scroller that ignores the duration callers ask for and always animates for mDuration
	 * milliseconds, 1500 by default.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 1500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The passed duration is dropped in favour of mDuration.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// The four-argument form also uses mDuration rather than Scroller's default length.
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		/**
		 * The new time applies only to scrolls started after this call.
		 */
		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}

	}
}
