/*
 * Shows a month calendar for the camera passed in the "camera" extra and asks the router which
 * days of each month hold recordings. Swipes and the arrow buttons move between months: each move
 * builds a fresh GridView, points the shared DragonEyeCalendarViewAdapter at the new month offset,
 * swaps the grid into the ViewFlipper, then queries that month on a background thread. Month
 * results are cached per month string, and a copy of the whole cache is pushed to the adapter.
 * Tapping a day queries that day's file and event lists and opens
 * RouterDragonEyeRecordFilePlayerActivity with them, with isCanClick limiting taps to one query at
 * a time.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeDateQueryResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeVideoSearchResponse;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.widget.adapter.DragonEyeCalendarViewAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 查询日历界面
 */
public class RouterDragonEyeCalendarActivity extends BaseXCloudActivity implements
        View.OnClickListener, GestureDetector.OnGestureListener {
    /**
     * Result code that onBackPressed passes to setResult, so the calling screen can recognise a
     * return from this calendar.
     */
    public static final int REQUEST_CODE_FILE_VIDEO_RESULT = 11;
    
    /**
     * Held per screen, so month results belong to this screen's camera only. Keyed by
     * the month string from getTimeStringForMonth, valued by the record string the router returns
     * for that month.
     */
    private Map<String, String> recordDataCache = new HashMap<String, String>();

    /**
     * Shared manager instance that performs both the month query and the day query against the
     * router.
     */
    private RouterDragonEyeManager routerDragonEyeManager;

    /**
     * Camera read from the intent; it supplies the screen title and is the target of every router
     * query made here.
     */
    private RouterDragonEyeCamera camera;

    /**
     * Filled by initRecordDate with one "0" per day for 31 days and handed to the adapter through
     * setMark_recordMonth before any month data has arrived.
     */
    private String recordDateStr;  //图标数据

    public String getRecordDateStr() {
        return recordDateStr;
    }

    public void setRecordDateStr(String recordDateStr) {
        this.recordDateStr = recordDateStr;
    }

    private ImageView topVideoFile; // 回放

    private ImageButton topRightBtn; // 右侧按钮

    private TextView topBackTitleTxv; // 顶部标题

    private ImageView perMonth, nextMonth; // 上一月和下一月

    private TextView day1, day2, day3, day4, day5, day6, day7;

    private XProgressDialog xProgressDialog;

    /**
     * Today's year, month and day, parsed once in initDate; the adapter applies jumpMonth and
     * jumpYear as offsets from this base each time the month changes.
     */
    private int year_c = 0;

    private int month_c = 0;

    private int day_c = 0;

    private ViewFlipper flipper = null;

    private String currentDate = "";

    private GestureDetector gestureDetector = null;

    private DragonEyeCalendarViewAdapter calendarViewAdapter = null;

    /**
     * Month offset from today's month: getPerMonth decrements it and getNextMonth increments it,
     * and both pass it to setCalendarView.
     */
    private int jumpMonth = 0; // 每次滑动，增加或减去一个月,默认为0（即显示当前月）

    private int jumpYear = 0; // 滑动跨越一年，则增加或者减去一年,默认为0(即当前年)

    private TextView topText = null;

    /**
     * Set false while a day query runs and true when it ends, so repeated taps don't start
     * parallel queries; onPause and onResume also switch it.
     */
    private boolean isCanClick = true;

    /**
     * "yyyy/MM" is used both for the title and to test whether the shown month is the real current
     * month, which decides whether a cached month is fetched again.
     */
    SimpleDateFormat sdfForMonth = new SimpleDateFormat("yyyy/MM");

    private GridView gridView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dragon_eye_calendar);

        // This activity is the listener, but only onFling acts; the other gesture callbacks return
        // false or do nothing.
        gestureDetector = new GestureDetector(this); // 手势
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Clearing the flipper means the grid added in initDate is its only child, at index 0,
        // which the index arithmetic in getPerMonth and getNextMonth relies on.
        flipper.removeAllViews();

        topText = (TextView) findViewById(R.id.topDate); // 年月日
        routerDragonEyeManager = RouterDragonEyeManager.getInstance();
        
        if (getIntent() != null) {
            camera = (RouterDragonEyeCamera) getIntent().getSerializableExtra("camera");
        } else {
            finish();
        }

        // Must run before initDate, because initDate hands recordDateStr to the new adapter.
        initRecordDate();

        initDate();// 初始化日期
        setTopTextView(); //设置日期显示（当前月）

        // If the adapter's month formats the same as today's month, the query is forced even when
        // cached, so the month still in progress is re-read each time it is shown, while other
        // months are fetched only once per screen.
        Calendar calendar = Calendar.getInstance();
        String curDate = sdfForMonth.format(calendar.getTime());
        String curMonth = sdfForMonth.format(calendarViewAdapter.getCurCalendarofMonth().getTime());
        
        if (curDate.equals(curMonth)) {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), true);
        } else {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), false);
        }
    }
    
    /**
     * Runs on a new thread so the network call stays off the UI thread. A month is queried when it
     * has no cache entry, or when forced even though it has one. Only a successful response is
     * stored, so a month whose query failed is asked for again the next time it is shown. In every
     * case, including failure, the adapter receives a snapshot of the whole cache.
     */
    private void updateRecordDataToCacheAndUI(final String timeString, final boolean isForceUpdateIfHasCache) {
        new Thread() {
            @Override
            public void run() {
                boolean needUpdateFromNet = false;
                boolean isCached;
                // Several of these threads can run at once when the user changes month quickly, so
                // every access to the map holds its lock.
                synchronized (recordDataCache) {
                    isCached = recordDataCache.containsKey(timeString);
                }
                if (isCached) {
                    if (isForceUpdateIfHasCache) {
                        needUpdateFromNet = true;
                    }
                } else {
                    needUpdateFromNet = true;
                }
                
                if (needUpdateFromNet) {
                    RouterDragonEyeDateQueryResponse response = routerDragonEyeManager
                        .getVideoRecodingInfoFromMonth(camera, timeString);
                    if (response.isDateQuerySuccess()) {
                        synchronized (recordDataCache) {
                            recordDataCache.put(timeString, response.getRecordDate());
                        }
                    }
                } 
                // A copy taken under the lock gives the adapter a map that later puts from other
                // threads can't change underneath it.
                Map<String, String> cacheCopy;
                synchronized (recordDataCache) {
                    cacheCopy = new HashMap<String, String>(recordDataCache);
                }
                calendarViewAdapter.setDataAndUpdateUI(cacheCopy);
            }
        }.start();
        
    }

    /*
     * 设置年月显示
     */
    private void setTopTextView() {
        // Reads the adapter's current month, so it must be called after setCalendarView for the
        // title to match the grid.
        Calendar calendar = calendarViewAdapter.getCurCalendarofMonth();
        String title = sdfForMonth.format(calendar.getTime());
        topText.setText(title);
    }

    private void initRecordDate() {
        for (int i = 0; i < 31; i++) {
            recordDateStr = recordDateStr + "0";
        }
    }

    /*
     * 设置打开时间
     */
    private void initDate() {

        Date date = new Date();
        // The "yyyy-M-d" pattern has no zero padding, and splitting on "-" yields year, month and
        // day in that order; a month part of "5", for instance, parses to 5.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");

        currentDate = sdf.format(date); // 当期日期
        year_c = Integer.parseInt(currentDate.split("-")[0]);
        month_c = Integer.parseInt(currentDate.split("-")[1]);
        day_c = Integer.parseInt(currentDate.split("-")[2]);

        // The adapter is built only once; month changes later reconfigure this same instance
        // through setCalendarView.
        calendarViewAdapter = new DragonEyeCalendarViewAdapter(RouterDragonEyeCalendarActivity.this,
                getResources(), jumpMonth, jumpYear, year_c, month_c, day_c);
        calendarViewAdapter.getCurCalendarofMonth();
        calendarViewAdapter.setMark_recordMonth(recordDateStr);

        // initView has to run first because it needs camera for the title; initGridView creates
        // the gridView used in the next line.
        initView();
        initGridView();

        gridView.setAdapter(calendarViewAdapter);
        flipper.addView(gridView, 0);
        
    }

    /*
     * 设置顶部标题等
     */
    private void initView() {
        topVideoFile = (ImageView) findViewById(R.id.videoFile);// 回放
        // The playback icon and the right-hand button are hidden on this screen.
        topVideoFile.setVisibility(View.INVISIBLE);
        topRightBtn = (ImageButton) findViewById(R.id.topRightBtn);
        topRightBtn.setVisibility(View.INVISIBLE);

        topBackTitleTxv = (TextView) findViewById(R.id.topBackTitleTxv); // 顶部标题
        // The title shows the camera name, and tapping it works as back through onClick.
        topBackTitleTxv.setText(camera.getName());
        topBackTitleTxv.setOnClickListener(this);
        perMonth = (ImageView) findViewById(R.id.perMonth); // 前一月
        perMonth.setOnClickListener(this);
        nextMonth = (ImageView) findViewById(R.id.nextMonth); // 后一月
        nextMonth.setOnClickListener(this);

        initCalendarWeekView();
    }

    /*
     * 设置星期显示
     */
    private void initCalendarWeekView() {
        // The array must hold at least seven entries: index 0 goes to Sunday and indexes 1 to 6 to
        // Monday through Saturday.
        String[] weeks = this.getResources().getStringArray(R.array.calendar_item);
        day7 = (TextView) findViewById(R.id.SUN);
        day7.setText(weeks[0]);

        day6 = (TextView) findViewById(R.id.SAT);
        day6.setText(weeks[6]);

        day5 = (TextView) findViewById(R.id.FRI);
        day5.setText(weeks[5]);

        day4 = (TextView) findViewById(R.id.THU);
        day4.setText(weeks[4]);

        day3 = (TextView) findViewById(R.id.WED);
        day3.setText(weeks[3]);

        day2 = (TextView) findViewById(R.id.TUE);
        day2.setText(weeks[2]);

        day1 = (TextView) findViewById(R.id.MON);
        day1.setText(weeks[1]);
    }

    /*
     * 初始化gridview
     */
    private void initGridView() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each call makes a new grid, so a month change gets a fresh view while the adapter is
        // shared.
        gridView = new GridView(this);
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER_VERTICAL);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setVerticalSpacing(2);
        gridView.setHorizontalSpacing(2);

        // Touches go to the gesture detector, which is how horizontal swipes on the grid reach
        // onFling.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event); // / 滑动事件交给手势处理。
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> v, final View view, final int position,
                    long id) {

                // Any dialog still showing is dismissed before a new one is posted, so a second
                // tap doesn't stack two dialogs.
                if (xProgressDialog != null && xProgressDialog.isShowing()) {
                    xProgressDialog.dismiss();
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        xProgressDialog = XProgressDialog.show(
                                RouterDragonEyeCalendarActivity.this,
                                RouterDragonEyeCalendarActivity.this
                                        .getString(R.string.dragon_eye_check_record_file_list_tips));
                    }
                });

                // Guarded so a tap during a running query starts no second request.
                if (isCanClick) {
                    isCanClick = false;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The grid position is turned by the adapter into that day's Calendar
                            // and into the time string the router expects.
                            Calendar calendar = calendarViewAdapter.getCurCalendar(position);
                            String date = calendarViewAdapter.getTimeStringForDay(position);
                            RouterDragonEyePlayInfo playInfo = new RouterDragonEyePlayInfo();
                            playInfo.setTimeParams(date);
                            playInfo.setRouterDragonEyeVideoSearchType(RouterDragonEyePlayInfo.RouterDragonEyeVideoSearchType.ALL);
                            RouterDragonEyeVideoSearchResponse response = routerDragonEyeManager
                                    .getVideoRecodingInfoFromDay(camera, playInfo);
                            if (response.isVideoSearchSuccess()) {
                                // The response lists are copied into ArrayLists, which are passed
                                // to the player as extras.
                                ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo> fileInfoList = new ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordFileInfo>();
                                fileInfoList.addAll(response.getFileInfoList());
                                ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo> eventInfoList = new ArrayList<RouterDragonEyeVideoSearchResponse.RouterDragonEyeRecordEventInfo>();
                                eventInfoList.addAll(response.getEventInfoList());

                                // 传入recordcamera
                                Intent intent = new Intent(
                                        RouterDragonEyeCalendarActivity.this,
                                        RouterDragonEyeRecordFilePlayerActivity.class);
                                intent.putExtra("recordcamera", camera);
                                intent.putExtra("filelist", fileInfoList);
                                intent.putExtra("eventlist", eventInfoList);
                                // The clone gives the player its own Calendar, apart from the
                                // adapter's instance.
                                intent.putExtra("calendar", (Serializable) calendar.clone());
                                startActivity(intent);

                                // Reset only after the player has been started, so taps stay
                                // blocked until the query either succeeds or fails.
                                isCanClick = true;

                                // 取消进度等待框
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                            xProgressDialog.dismiss();
                                        }
                                    }
                                });

                            } else {
                                // 取消进度等待框
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                            xProgressDialog.dismiss();
                                        }
                                    }
                                });
                                
                                XToast.showToast(R.string.dragon_eye_record_of_curday_failed, Toast.LENGTH_SHORT);

                                isCanClick = true;
                            }
                        }
                    }).start();
                }
            }
        });
        gridView.setLayoutParams(params);
    }

    public boolean onDown(MotionEvent e) {

        return false;
    }

    /**
     * A fling counts only when the horizontal travel is over 100 pixels. For example, a start x of
     * 400 and an end x of 250 gives 150, which is a leftward swipe and shows the next month. A
     * start x of 250 and an end x of 400 gives -150, which shows the previous month. gvFlag is
     * always 0, so the new grid goes in at index 1.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean isFling = false;

        int gvFlag = 0; // 每次添加gridview到viewflipper中时给的标记

        if (e1.getX() - e2.getX() > 100.0F) {
            getNextMonth(gvFlag);
            isFling = true;
        } else if (e1.getX() - e2.getX() < -100.0F) {
            getPerMonth(gvFlag);
            isFling = true;
        }

        return isFling;

    }

    /**
     * With the old grid at index 0 and the new one added at index 1, showPrevious wraps from 0 to
     * the new grid, and removeViewAt(0) then drops the old one. That leaves a single child at
     * index 0 again, ready for the next move.
     */
    private void getPerMonth(int gvFlag) {
        // 上个月
        initGridView();
        jumpMonth--; // 上一个月

        calendarViewAdapter.setCalendarView(RouterDragonEyeCalendarActivity.this, getResources(),
                jumpMonth, jumpYear, year_c, month_c, day_c);
        gridView.setAdapter(calendarViewAdapter);

        setTopTextView();
        flipper.addView(gridView, gvFlag + 1);

        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        flipper.showPrevious();
        flipper.removeViewAt(0);
        
        // Uses the same current-month test as onCreate, now applied to the month just shown.
        Calendar calendar = Calendar.getInstance();
        String curDate = sdfForMonth.format(calendar.getTime());
        String curMonth = sdfForMonth.format(calendarViewAdapter.getCurCalendarofMonth().getTime());
        
        if (curDate.equals(curMonth)) {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), true);
        } else {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), false);
        }        
    }

    /**
     * Mirrors getPerMonth, but showNext moves from index 0 to the new grid at index 1, and the
     * left-push animations are used.
     */
    private void getNextMonth(int gvFlag) {

        // 下个月
        initGridView();
        jumpMonth++; // 下一个月

        calendarViewAdapter.setCalendarView(RouterDragonEyeCalendarActivity.this, getResources(),
                jumpMonth, jumpYear, year_c, month_c, day_c);
        gridView.setAdapter(calendarViewAdapter);

        setTopTextView();
        flipper.addView(gridView, gvFlag + 1);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        flipper.showNext();
        flipper.removeViewAt(0);
        
        // Uses the same current-month test as onCreate, now applied to the month just shown.
        Calendar calendar = Calendar.getInstance();
        String curDate = sdfForMonth.format(calendar.getTime());
        String curMonth = sdfForMonth.format(calendarViewAdapter.getCurCalendarofMonth().getTime());
        
        if (curDate.equals(curMonth)) {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), true);
        } else {
            updateRecordDataToCacheAndUI(DragonEyeCalendarViewAdapter.getTimeStringForMonth(calendarViewAdapter.getCurCalendarofMonth()), false);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // An empty intent goes with the result code; only the code itself carries meaning.
        Intent intent = new Intent();
        setResult(REQUEST_CODE_FILE_VIDEO_RESULT, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.perMonth:

                // The buttons pass 0, as onFling does, so the new grid is inserted at index 1 next
                // to the one on screen.
                getPerMonth(0);
                break;
            case R.id.nextMonth:
                getNextMonth(0);
                break;
            case R.id.topBackTitleTxv:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Re-enables day taps on return to this screen, for example after the player activity
        // closes.
        isCanClick = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Blocks new day taps while the screen is not in the foreground; a query already running
        // still sets the flag back to true when it ends.
        isCanClick = false;
        super.onPause();
    }
}
