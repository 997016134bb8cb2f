/*
 * Runs the app's main screen: a two-page ViewPager holding the feature grid and the online-device
 * list, with a settings fragment in a sliding menu behind it. The single field curShowMode ties
 * the pages, tabs and menu together, and every mode change passes through
 * setShowModeAndRefreshUIOnUI and refreshPageUIOnUI. Login, connection, device-list, mount and
 * head-portrait events arrive through the listeners registered in onCreate and removed in
 * onDestroy. Each event reruns the refresh*UIOnUI methods, which read the shared global state
 * again. Slow work such as login, device connect, device listing, router plugin lookup and service
 * start runs on worker threads, each allowed one live instance at a time, and results return
 * through runOnUiThread.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserPayInfo;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.basic.RouterBasicInfo;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformRequest;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformVersion;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnDeviceConnectingChangedListener;
import com.priviren.xcloud.interfaces.OnLoginSessionChangedListener;
import com.priviren.xcloud.interfaces.OnLoginStatusChangedListener;
import com.priviren.xcloud.interfaces.OnRemoteStorageMountStatusListener;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.interfaces.OnUserDeviceListChangedListener;
import com.priviren.xcloud.interfaces.OnUserHeadPortraitUpdateListener;
import com.priviren.xcloud.rewrite.SlidingFragmentActivity;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.ForceUpdateServiceImpl;
import com.priviren.xcloud.services.impl.HeadPortraitServiceImpl;
import com.priviren.xcloud.services.impl.MainAppManager;
import com.priviren.xcloud.services.impl.RouterAppManager;
import com.priviren.xcloud.services.impl.RouterAria2Manager;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.services.impl.RouterVerifyServiceImpl;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.services.impl.VersionUpdater;
import com.priviren.xcloud.thirdparty.slidingmenu.lib.SlidingMenu;
import com.priviren.xcloud.thirdparty.thunder.XLDownloadManager;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.MainAppType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.router.LoginAccountInRouterResult;
import com.priviren.xcloud.type.router.QueryLoginAccountInRouterResult;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.adapter.DeviceListViewAdapter;
import com.priviren.xcloud.widget.adapter.MainAppGridViewAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.fragment.SettingFragment;
import com.priviren.xunlei_lib.api.RemoteDownloadAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 描述： 程序主页面
 *  
 */
public class MainActivity extends SlidingFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, OnLoginSessionChangedListener,
        OnLoginStatusChangedListener, OnDeviceConnectingChangedListener,
        OnUserHeadPortraitUpdateListener, OnUserDeviceListChangedListener,
        OnRemoteStorageMountStatusListener {
        
    /**
     * Intent extra key read once in onCreate. Its value picks the first ShowMode: showApp,
     * showDevice or showSetting; a missing or unknown value falls back to the app page.
     */
    public static final String EXTRA_PARAMS_KEY_SHOW_MODE = "showMode";
    public static final String EXTRA_PARAMS_VALUE_SHOW_DEVICE = "showDevice";
    public static final String EXTRA_PARAMS_VALUE_SHOW_APP = "showApp";
    public static final String EXTRA_PARAMS_VALUE_SHOW_SETTING = "showSetting";

    /**
     * The three values curShowMode can hold. MODE_MAIN_APP and MODE_MAIN_DEVICE match pager pages
     * 0 and 1. MODE_SETTING means the sliding menu is open over the device page, with the device
     * tab underlined.
     */
    public enum ShowMode {
        /** 应用界面 */
        MODE_MAIN_APP,
        /** 设备列表界面 */
        MODE_MAIN_DEVICE,
        /** 设置界面 */
        MODE_SETTING
    }
    
    // 表示： 已经检测过强制更新，本次程序进程中就不再检测
    private static boolean isExecutedForceUpdate = false;
    // 表示： 已经自动程序更新，本次程序进程中就不再更新
    private static boolean isExecutedAutoUpdateApp = false;
    /**
     * Static, so the last head portrait outlives a recreated activity and refreshLoginUIOnUI can
     * apply it again. refreshUserHeadPortraitUI is its only writer, and it stores whatever bitmap
     * it was given, null included.
     */
    private static Bitmap userHeadPortraitBitmap;
    /**
     * Static result of the ubusManager.IsXunleiExist() query. onResume sets it, and so does the
     * polling thread started from onItemClick. Other classes read it through the static
     * isXunleiExist() getter.
     */
    private static boolean isXunleiExist = false;
    /**
     * Static, so checkVersion runs at most once per process. It is cleared only when a resume
     * finds the user logged in, so resumes before login keep trying.
     */
    private static boolean isFirstTipVersion = true;
    /**
     * Static once-per-process gate for ConnectionUtil.initRouter. Like the version check, it is
     * consumed only on a resume where global.isLogin() is true.
     */
    private static boolean isFirstCheckXunlei = true;
    /**
     * Loaded lazily from main_app_auto_login_anim the first time the auto-login state is drawn,
     * then reused. It is stopped when refreshLoginUIOnUI sees auto-login has ended.
     */
    private AnimationDrawable autoLoginAnim;
    /**
     * Output of calcDeviceDiskInfo, read right after it by refreshConnectUIOnUI. It holds an
     * HTML-formatted "used of total" label, or an empty string when the disk info is unusable.
     */
    private String devDiskInfoStr;
    /**
     * Used disk space as a whole percent, truncated. It is 0 when disk info is missing, and
     * negative if the reported usable size exceeds the total.
     */
    private int devDiskUsedPercent;
    /**
     * romVersion and romProductType are filled only in the DRAGON_EYE branch from the router's
     * cached basic info. When a later cache read fails they keep the values from an earlier
     * success.
     */
    private String romVersion = null;
    private String romProductType = null;
    private RouterBasicInfo routerBasicInfo = null;
    /**
     * Shared device service, used for the online-device list, LAN discovery and recomputing each
     * listed device's connect status.
     */
    private DeviceServiceImpl deviceService = DeviceServiceImpl.getInstance();
    private RouterManger routerManger;
    /**
     * Both SQLite helpers are created in onCreate and closed in onDestroy. Nothing else in this
     * class uses them.
     */
    private DeviceConnectedWithUserSqliteHelper deviceConnectedWithUserSqliteHelper;
    private DeviceSqliteHelper deviceSqliteHelper;
    private SettingFragment settingFragment;
    private ViewPager mainPager;
    private ViewPagerAdapter mainPagerAdapter;
    /**
     * Page indices. They must match the order in which initViews adds the views to mainViews: app
     * view first, device view second.
     */
    private final int VIEW_PAGE_INDEX_MAIN_APP = 0;
    private final int VIEW_PAGE_INDEX_MAIN_DEVICE = 1;
    private View mainTabAppLayout;
    private View mainTabDeviceLayout;
    private View mainTabAppLine;
    private View mainTabDeviceLine;
    /**
     * Full-screen guide overlay and its tip image, shown until the settings mode is first entered.
     * The image changes with the current page.
     */
    private View mainGuideLayout;
    private ImageView mainGuideTip;
    private ImageView mainAppIconVIPNas;
    private TextView mainAppDeviceSpaceTxv;
    private TextView mainConnectedDeviceNameTxv;
    private Button mainAppLoginBtn;
    /**
     * This one widget is both the user's head portrait (image or background) and a ring showing
     * disk usage through setProgress.
     */
    private CircleProgressBar mainAppLogo;
    private ImageButton mainDeviceRefreshBtn;
    private ImageView mainAppGuideLogin;
    private Button mainDeviceLanScanBtn;
    private TextView mainAppUserNameTxv;
    private GridView mainAppGridView;
    private ListView mainDeviceListView;
    private MainAppGridViewAdapter mainAppGridViewAdapter;
    private DeviceListViewAdapter deviceListViewAdapter;
    /**
     * Master list of every main app, filled once in initData. updateMainAppUsableStatus changes
     * its entries in place, and the grid shows a filtered and sorted copy built again on each
     * refresh.
     */
    private List<MainAppManager.MainApp> allMainAppList = new ArrayList<MainAppManager.MainApp>();
    private View mainDeviceTipLayout;
    private TextView mainDeviceTipText;
    private View mainAppDeviceSpaceLayout;
    private SlidingMenu slidingMenu;
    /**
     * Null until onCreate picks the first mode. Because setShowModeAndRefreshUIOnUI compares
     * against it, that first call always refreshes the page.
     */
    private ShowMode curShowMode;
    private ForceUpdateServiceImpl forceUpdateService = new ForceUpdateServiceImpl();
    /**
     * Shared verifier that shows the router credential dialog and reports a RouterResponseType to
     * a callback. The XROUTER_MANAGER, DRAGON_EYE and ARIA2_DOWNLOAD entries all use it.
     */
    private RouterVerifyServiceImpl routerVerifyService = RouterVerifyServiceImpl.getInstance();
    /**
     * True while the guide overlay is up. onItemClick then ignores all clicks, and onClick accepts
     * only the two tab layouts.
     */
    private boolean isMainGuiding = false;
    /**
     * Set when the activity is launched with the showSetting extra. It makes refreshPageUIOnUI
     * wait 200 ms before opening the menu the first time, and is cleared when that delayed open
     * runs.
     */
    private boolean isInitShowSetting = false;
    /**
     * Set as the last step of initViews. onDeviceConnected delays its refresh by 500 ms while this
     * is still false.
     */
    private boolean isViewInited = false;
    /**
     * Rotation played on the refresh button while a device-list load is running. It is loaded once
     * and cancelled, reset and cleared when the load finishes.
     */
    private Animation refreshOnlineDeviceAnim;
    /**
     * One thread field per kind of job. New work of that kind starts only when the field is null
     * or its thread is no longer alive, so repeated taps during a running job are dropped.
     */
    private Thread loginThread;
    private Thread connectDeviceThread;
    private Thread refreshOnlineDeviceThread;
    private Thread startRouterAriaServceThread;
    /**
     * Router helper used to check for, install and poll the state of the component behind the
     * XUNLEI_PLUGS grid entry.
     */
    private RouterUbusManager ubusManager = new RouterUbusManager(); 
    //记录短时期内用户按下物理回退按钮的次数，配合Toast提示用户再次按下以退出程序使用
    private int pressBackKeyTimer = 0;
    //二次退出提示定时器
    private Timer exitTimer = new Timer();
    /**
     * Consumes the first change in grid item count after creation, so that change is applied
     * without the layout animation.
     */
    private boolean isFirstPlayMainAppAnim = true;
    
    /**
     * Lowest ROM version that opens RouterDragonEyeActivity. When compareVersion reports LESS_THAN
     * against it, the DRAGON_EYE entry opens RouterVideoSurveillanceEntranceActivity instead.
     */
    private static final String ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION = "2.0.0.0";
    /**
     * Kept in a field so the UI callback of startRouterAriaServceThread can dismiss it. It is set
     * back to null after dismissal.
     */
    XProgressDialog goIntoAriaProgressDialog;
    /**
     * Plugin id looked for in the router's installed-plugin list, sent in the platform request,
     * and checked again on the server's response.
     */
    private static final int ARIA2_PLUGIN_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // A failure to initialise RemoteDownloadAPI is printed and ignored, so the rest of the
        // screen still builds.
        try {
            RemoteDownloadAPI.Init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters here. initViews creates mainAppGridViewAdapter and mainPager, which
        // initData and the sliding-menu listeners use, so it must run first.
        initViews();
        initSlidingMenu(savedInstanceState);
        initData();

        // The guide stays up until MODE_SETTING is first shown. refreshPageUIOnUI then saves the
        // shown flag and hides the overlay.
        if (!global.isShownMainGuide()) {
            showMainGuide();
        }

        deviceSqliteHelper = new DeviceSqliteHelper(getApplicationContext());
        deviceConnectedWithUserSqliteHelper = new DeviceConnectedWithUserSqliteHelper(
                getApplicationContext());

        // Every registration here has a matching unregistration in onDestroy. The three refresh
        // calls that follow draw the state as it is now; later changes arrive through these
        // callbacks.
        global.registerOnDeviceConnectingChangedListener(this);
        global.registerOnLoginSessionChangedListener(this);
        global.registerOnLoginStatusChangedListener(this);
        global.registerOnUserDeviceListChangedListener(this);
        global.registerOnRemoteStorageMountStatusListener(this);
        HeadPortraitServiceImpl.registerOnUserHeadPortraitUpdateListener(this);
        refreshMainAppUIOnUI();
        refreshLoginUIOnUI();
        refreshConnectUIOnUI();

        // 刷新当前用户的在线设备
        refreshOnlineDeviceListAndUI(false);
        
        // Turns the showMode extra into the first ShowMode. Only showSetting also sets
        // isInitShowSetting, so the menu opens after a short delay instead of during layout.
        Intent intent = getIntent();
        if (intent != null) {
            String extraShowMode = intent
                    .getStringExtra(EXTRA_PARAMS_KEY_SHOW_MODE);
            if (EXTRA_PARAMS_VALUE_SHOW_APP.equals(extraShowMode)) {
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
            } else if (EXTRA_PARAMS_VALUE_SHOW_DEVICE.equals(extraShowMode)) {
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
            } else if (EXTRA_PARAMS_VALUE_SHOW_SETTING.equals(extraShowMode)) {
                isInitShowSetting = true;
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_SETTING);
            } else {
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
            }
        } else {
            setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
        }

        // Static flags make the force-update and auto-update checks run once per process, even
        // when MainActivity is created again.
        if (!isExecutedForceUpdate) {
            // 检测服务器端是否有强制更新内容
            forceUpdateService.executeForceUpdate(this);
            isExecutedForceUpdate = true;
        }
        if (!isExecutedAutoUpdateApp) {
            // 检测服务器端是否有版本更新
            VersionUpdater.autoUpdateApp(this);
            isExecutedAutoUpdateApp = true;
        }

        exitAllAcitivty(MainActivity.class, ShareHandleActivity.class,
                WelcomeActivity.class);
        exitAllAcitivty(this, MainActivity.class);

        // 绑定迅雷下载服务
        XLDownloadManager.getInstance().bindDownloadService(this);

        // Only starts loading the portrait. The bitmap comes back through onHeadPortraitUpdate,
        // which this activity registered for above.
        loadUserHeadPortrait();
    }
    
    /**
     * Undoes onCreate before calling super: closes the database helpers, removes every listener
     * registered there, and unbinds the download service.
     */
    @Override
    protected void onDestroy() {
        deviceSqliteHelper.close();
        deviceConnectedWithUserSqliteHelper.close();
        global.unregisterOnDeviceConnectingChangedListener(this);
        global.unregisterOnLoginSessionChangedListener(this);
        global.unregisterOnLoginStatusChangedListener(this);
        global.unregisterOnUserDeviceListChangedListener(this);
        global.unregisterOnRemoteStorageMountStatusListener(this);
        HeadPortraitServiceImpl
                .unregisterOnUserHeadPortraitUpdateListener(this);

        XLDownloadManager.getInstance().unbindDownloadService(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the resume to the force-update service on every resume, not only the first.
        forceUpdateService.onResume(this);
        // 检查是否有新版本
        if (isFirstTipVersion) {
            // The version check waits for a logged-in resume. Until one happens the flag stays
            // true and later resumes try again.
            if (global.isLogin()) {
                isFirstTipVersion = false;
                ConnectionUtil.checkVersion(new Handler(), this);
            }
        }

        if (global.isLogin()) {
            if (isFirstCheckXunlei) {
                isFirstCheckXunlei = false;
                // Sent once per process. Arguments are the app version code, device serial, the
                // literal 5, a fresh random UUID, phone name, user name, and the password passed
                // through ConnectionUtil.getDesEncrypt.
                ConnectionUtil.initRouter(
                        VersionUtil.getVersionCode(this),
                        SystemUtil.getDeviceSerNum(this),
                        5,
                        UUID.randomUUID().toString(),
                        SystemUtil.getPhoneName(),
                        global.getUser().getUserName(),
                        ConnectionUtil
                                .getDesEncrypt(global.getUser().getPassword()));

            }

            // Waits 500 ms on the calling thread, then asks the router whether the component
            // exists and redraws the grid so XUNLEI_PLUGS reflects the answer.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isXunleiExist = ubusManager.IsXunleiExist();
            refreshMainAppUIOnUI();
        }
    }

    /**
     * Shows the master list once, unfiltered. The refreshMainAppUIOnUI call later in onCreate
     * replaces the adapter contents with the visible, sorted subset.
     */
    private void initData() {
        allMainAppList.addAll(MainAppManager.createMainAppAll());
        mainAppGridViewAdapter.setDataAndUpdateUI(allMainAppList);
    }

    /**
     * Inflates the two pages into the pager, looks up every widget on both pages and on the
     * activity, and routes clicks to this activity. isViewInited is set only after all lookups
     * succeed.
     */
    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        mainPager = (ViewPager) findViewById(R.id.mainViewPager);
        View mainAppView = layoutInflater.inflate(R.layout.main_app_layout,
                null);
        View mainDeviceView = layoutInflater.inflate(
                R.layout.main_device_layout, null);
        // The add order fixes the page indices: app view at 0 and device view at 1, matching
        // VIEW_PAGE_INDEX_MAIN_APP and VIEW_PAGE_INDEX_MAIN_DEVICE.
        List<View> mainViews = new ArrayList<View>();
        mainViews.add(mainAppView);
        mainViews.add(mainDeviceView);

        mainPagerAdapter = new ViewPagerAdapter(mainViews);
        mainPager.setAdapter(mainPagerAdapter);
        // Keeps the sliding menu's touch mode and curShowMode in step with swipes, so a swipe
        // changes the mode the same way a tab tap does.
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 (devices) uses touch mode 1 and any other page uses 2, the same value
                // initSlidingMenu ends with.
                if (position == 1) {
                    slidingMenu.setTouchModeAbove(1);
                } else {
                    slidingMenu
                            .setTouchModeAbove(2);
                }

                // A tab tap sets curShowMode and then calls setCurrentItem, which fires this
                // callback. The mode already matches, so setShowModeAndRefreshUIOnUI returns at
                // once and no refresh loop starts.
                switch (position) {
                case VIEW_PAGE_INDEX_MAIN_APP:
                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
                    break;
                case VIEW_PAGE_INDEX_MAIN_DEVICE:
                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        mainAppGridView = (GridView) mainAppView
                .findViewById(R.id.mainAppGridView);

        // The adapter is also given the GridView itself, and its setDataAndUpdateUI can run a
        // callback once the grid is updated.
        mainAppGridViewAdapter = new MainAppGridViewAdapter(this, mainAppGridView);
        mainAppGridView.setAdapter(mainAppGridViewAdapter);
        // The grid and the device list share onItemClick, which tells them apart by
        // parent.getId().
        mainAppGridView.setOnItemClickListener(this);

        mainAppLoginBtn = (Button) mainAppView
                .findViewById(R.id.mainAppLoginBtn);
        mainAppLoginBtn.setOnClickListener(this);

        mainAppLogo = (CircleProgressBar) mainAppView
                .findViewById(R.id.mainAppLogo);
        mainAppLogo.setOnClickListener(this);
        mainAppDeviceSpaceLayout = mainAppView
                .findViewById(R.id.mainAppDeviceSpaceLayout);
        mainAppIconVIPNas = (ImageView) mainAppView
                .findViewById(R.id.mainAppIconVIPNas);
        mainAppGuideLogin = (ImageView) mainAppView
                .findViewById(R.id.mainAppGuideLogin);
        mainAppUserNameTxv = (TextView) mainAppView
                .findViewById(R.id.mainAppUserNameTxv);
        mainConnectedDeviceNameTxv = (TextView) mainAppView
                .findViewById(R.id.mainConnectedDeviceNameTxv);
        mainAppDeviceSpaceTxv = (TextView) mainAppView
                .findViewById(R.id.mainAppDeviceSpaceTxv);

        // The tab layouts and their underline views belong to the activity layout, not to a page.
        // refreshPageUIOnUI shows exactly one underline for each mode.
        mainTabAppLayout = findViewById(R.id.mainTabAppLayout);
        mainTabAppLayout.setOnClickListener(this);
        mainTabDeviceLayout = findViewById(R.id.mainTabDeviceLayout);
        mainTabDeviceLayout.setOnClickListener(this);
        mainTabAppLine = findViewById(R.id.mainTabAppLine);
        mainTabDeviceLine = findViewById(R.id.mainTabDeviceLine);

        mainDeviceListView = (ListView) mainDeviceView
                .findViewById(R.id.mainDeviceListView);
        mainDeviceListView.setOnItemClickListener(this);
        deviceListViewAdapter = new DeviceListViewAdapter(this,
                mainDeviceListView);
        mainDeviceListView.setAdapter(deviceListViewAdapter);

        mainDeviceRefreshBtn = (ImageButton) mainDeviceView
                .findViewById(R.id.mainDeviceRefreshBtn);
        mainDeviceRefreshBtn.setOnClickListener(this);

        mainDeviceTipLayout = mainDeviceView
                .findViewById(R.id.mainDeviceTipLayout);
        mainDeviceTipText = (TextView) mainDeviceView
                .findViewById(R.id.mainDeviceTipText);
        mainDeviceLanScanBtn = (Button) mainDeviceView
                .findViewById(R.id.mainDeviceLanScanBtn);
        mainDeviceLanScanBtn.setOnClickListener(this);

        // The guide views sit in the activity layout, so the overlay covers both pages and the tab
        // bar.
        mainGuideLayout = findViewById(R.id.mainGuideLayout);
        mainGuideTip = (ImageView) findViewById(R.id.mainGuideTip);

        isViewInited = true;
    }

    /**
     * Places SettingFragment in the behind view and configures the menu. Its open and close
     * callbacks keep curShowMode matching what the user actually sees.
     */
    private void initSlidingMenu(Bundle savedInstanceState) {
        setBehindContentView(R.layout.sliding_menu_frame);
        FragmentTransaction t = this.getSupportFragmentManager()
                .beginTransaction();
        settingFragment = new SettingFragment();
        // The fragment reference is kept because onOpen calls refreshUnLoginUIOnUI on it each time
        // the menu starts opening.
        t.replace(R.id.sliding_menu_frame, settingFragment);
        t.commit();
        slidingMenu = getSlidingMenu();
        // Menu mode 1, no shadow, behind offset taken from slidingmenu_offset, and a fade of
        // degree 0.35.
        slidingMenu.setMode(1);
        slidingMenu.setShadowWidth(0);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.35f);
        // Picks the touch mode from the auto-login state. The last call in this method sets 2
        // regardless, so when initSlidingMenu returns the mode is 2 until a page change sets it.
        if (global.isAutoLogining()) {
            slidingMenu.setTouchModeAbove(2);
        } else {
            slidingMenu.setTouchModeAbove(1);
        }

        // Hides the soft keyboard as the menu starts closing, because the settings fragment may
        // have had focus.
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                SystemUtil.hideSoftInputMethod(MainActivity.this);
            }
        });

        // Sets curShowMode directly, not through setShowModeAndRefreshUIOnUI, so no page refresh
        // runs. 50 ms later adjustShowMode corrects it from the real state; for example, a menu
        // closed over pager page 0 ends as MODE_MAIN_APP.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                curShowMode = ShowMode.MODE_MAIN_DEVICE;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustShowMode();
                    }
                }, 50);
            }
        });

        // After a gesture-driven open, this moves the mode to SETTING. If refreshPageUIOnUI opened
        // the menu, the mode is already SETTING, the call returns at once, and showMenu is not
        // called a second time.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_SETTING);
            }
        });

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                settingFragment.refreshUnLoginUIOnUI();
            }
        });

        setOnBackShowContent(false);
        setSlidingActionBarEnabled(false);
        slidingMenu.setTouchModeAbove(2);
    }
    
    /**
     * Static getter for the flag written in onResume and by the install-polling thread. It returns
     * the last value written, which may be stale while polling is still running.
     */
    public static boolean isXunleiExist(){
        return isXunleiExist;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // While the guide overlay is showing, every grid and list click is ignored.
        if (!isMainGuiding) {
            switch (parent.getId()) {
            case R.id.mainAppGridView:

                final MainAppManager.MainApp mainApp = (MainAppManager.MainApp) mainAppGridViewAdapter
                        .getItem(position);

                // XUNLEI_PLUGS skips this check and runs its own login, connection and USB checks.
                // Every other entry marked VISIBLE_DISABLE only shows the not-connected toast.
                if (mainApp.getMainAppType() != MainAppType.XUNLEI_PLUGS) {
                    switch (mainApp.getMainAppUseableStatus()) {
                    case VISIBLE_DISABLE:
                        XToast.showToast(R.string.main_app_not_connected_tip,
                                0);
                        return;
                    }
                }
                switch (mainApp.getMainAppType()) {
                // checkStatus can answer at once through its return value or later through the
                // callback. Either path opens RemoteMediaActivity when it reports true, and the
                // callback hops to the UI thread first.
                case ONLINE_PLAY:
                    // 在线影音
                    boolean localCheck = ConnectionUtil.checkStatus(MainActivity.this,
                            false, true, null,
                            new ConnectionUtil.CheckStatusCallback() {
                                @Override
                                public void callback(final boolean result) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (result) {
                                                Intent intent = new Intent(
                                                        MainActivity.this,
                                                        RemoteMediaActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }, true, true);
                    if (localCheck) {
                        Intent intent = new Intent(MainActivity.this,
                                RemoteMediaActivity.class);
                        startActivity(intent);
                    }
                    break;
                case FILE_TRANSMISSION:
                    // 文件传输
                    Intent intent = new Intent(MainActivity.this,
                            FileTransferActivity.class);
                    startActivity(intent);
                    break;
                case DEVICE_ON_OFF:
                    // 设备远程开关机
                    intent = new Intent(MainActivity.this,
                            DeviceOnOffActivity.class);
                    startActivity(intent);
                    break;
                case XCLOUD_FILE_SHARE:
                    // X-Cloud共享
                    intent = new Intent(MainActivity.this,
                            XCloudShareActivity.class);
                    startActivity(intent);
                    break;
                case AUTO_SYNCHRONIZATION:
                    // 自动备份
                    intent = new Intent(MainActivity.this,
                            XCloudAutoSyncActivity.class);
                    startActivity(intent);
                    break;
                // Same two-path pattern as ONLINE_PLAY, but the second checkStatus argument is
                // false here, and the target is XCloudCameraActivity.
                case TAKE_PHOTO_INSTANT:
                    // 即时拍摄
                    
                    localCheck = ConnectionUtil.checkStatus(MainActivity.this,
                            false, false, null,
                            new ConnectionUtil.CheckStatusCallback() {
                                @Override
                                public void callback(final boolean result) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (result) {
                                                Intent intent = new Intent(
                                                        MainActivity.this,
                                                        XCloudCameraActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }, true, true);
                    if (localCheck) {
                        intent = new Intent(MainActivity.this,
                                XCloudCameraActivity.class);
                        startActivity(intent);
                    }
                    
                    break;
                case TRANSMISSION_MANAGER:
                    // 传输管理
                    intent = new Intent(MainActivity.this,
                            TransmissionManagerActivity.class);
                    startActivity(intent);
                    break;
                case DLNA_PROJECTION:
                    // DLNA投屏
                    intent = new Intent(MainActivity.this,
                            DlnaProjectionActivity.class);
                    startActivity(intent);
                    break;
                case VIDEO_SURVEILLANCE:
                    // 视频监控
                    intent = new Intent(MainActivity.this,
                            RouterVideoSurveillanceEntranceActivity.class);
                    startActivity(intent);
                    break;
                // This reads getCurConnectedDevice() without a null check, so it relies on a
                // device being connected. If that device is not a router, the not-connected toast
                // is shown instead.
                case XROUTER_MANAGER:
                    // 路由器管理
                    boolean isRouter = Device.DeviceType.isRouter(global
                            .getCurConnectedDevice().getDeviceType());
                    if (isRouter) {
                        // Shows the credential dialog built from router_authentication_layout and
                        // its two EditText ids. The callback may arrive off the UI thread, so the
                        // result is handled inside runOnUiThread, and only SUCCESS opens
                        // RouterManagerActivity.
                        routerVerifyService.startVerifyRouterUser(this,
                                new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {

                                    @Override
                                    public void call(
                                            final RouterResponseType responseType) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (responseType == RouterResponseType.SUCCESS) {
                                                    Intent intent = new Intent(
                                                            MainActivity.this,
                                                            RouterManagerActivity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    }
                                }, R.layout.router_authentication_layout,
                                R.id.routerUserNameET, R.id.routerPasswordET);
                    } else {
                        XToast.showToast(R.string.main_app_not_connected_tip,
                                0);
                    }

                    break;
                case ROUTER_MIGRATION:
                    // 路由器迁移
                    intent = new Intent(MainActivity.this,
                            TPRouterMigrationActivity.class);
                    startActivity(intent);
                    break;
                // After verification succeeds, reads the router's cached basic info and needs both
                // a ROM version and a product type. If either is empty, a toast is shown and
                // nothing opens. Otherwise the compare result against
                // ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION picks the activity.
                case DRAGON_EYE:
                    // 后台监控
                    routerVerifyService.startVerifyRouterUser(this,
                            new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {
                                @Override
                                public void call(final RouterResponseType responseType) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (responseType == RouterResponseType.SUCCESS) {
                                                routerManger = RouterManger
                                                        .getInstance(getApplicationContext());
                                                routerBasicInfo = routerManger
                                                        .getCacheRouterBasicInfo();
                                                if (routerBasicInfo != null
                                                        && routerBasicInfo
                                                                .isSuccess()) {
                                                    romVersion = routerBasicInfo
                                                            .getRomVersion();
                                                    romProductType = routerBasicInfo
                                                            .getProductType();
                                                }
                                                if (TextUtils
                                                        .isEmpty(romVersion)
                                                        || TextUtils
                                                                .isEmpty(romProductType)) {
                                                    XToast.showToast(
                                                            R.string.main_app_not_get_router_info,
                                                            1);
                                                } else {
                                                    CompareResult compareResult = VersionUtil
                                                            .compareVersion(
                                                                    romVersion,
                                                                    ROUTER_DRAGON_EYE_LOWEST_SUPPORT_VERSION);
                                                    // Only LESS_THAN leads to the surveillance entrance
                                                    // screen. Every other compare result, including
                                                    // equal, opens RouterDragonEyeActivity.
                                                    if (compareResult == CompareResult.LESS_THAN) {
                                                        Intent intent = new Intent(
                                                                MainActivity.this,
                                                                RouterVideoSurveillanceEntranceActivity.class);
                                                        startActivity(intent);
                                                    } else {
                                                        Intent intent = new Intent(
                                                                MainActivity.this,
                                                                RouterDragonEyeActivity.class);
                                                        startActivity(intent);
                                                    }
                                                }
                                            } else if (responseType == RouterResponseType.FAILED_AUTHENTICATION) {
                                                XToast.showToast(
                                                        R.string.router_admin_auth_failed_tip,
                                                        0);
                                            } else {
                                                XToast.showToast(
                                                        R.string.router_admin_verify_connect_error,
                                                        0);
                                            }
                                        }
                                    });
                                }
                            }, R.layout.router_authentication_layout,
                            R.id.routerUserNameET, R.id.routerPasswordET);
                    break;
                // Three gates in order: router credential verification, then a connection status
                // check, then the plugin version lookup. goIntoRotuerAria2Download receives the
                // server's compare result, or NONE when there is no usable response.
                case ARIA2_DOWNLOAD:
                    routerVerifyService.startVerifyRouterUser(this,
                            new RouterVerifyServiceImpl.CallBackVerifyRouterUser() {
                                @Override
                                public void call(final RouterResponseType responseType) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (responseType == RouterResponseType.SUCCESS) {
                                                boolean localCheck = ConnectionUtil.checkStatus(MainActivity.this,
                                                        false, false, null,
                                                        new ConnectionUtil.CheckStatusCallback() {
                                                            @Override
                                                            public void callback(final boolean result) {
                                                                runOnUiThread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        if (result) {
                                                                            getRouterPluginPlatformInfo(true, new VersionCallBack() {
                                                                                @Override
                                                                                public void callBack(RouterPluginPlatformResponse routerPluginPlatformResponse) {
                                                                                    // The response counts only if it is present and for
                                                                                    // ARIA2_PLUGIN_ID. A null response (plugin not
                                                                                    // installed or server list empty) becomes NONE,
                                                                                    // which lets the service start continue.
                                                                                    if(routerPluginPlatformResponse != null && routerPluginPlatformResponse.getPluginId() == ARIA2_PLUGIN_ID) {
                                                                                        goIntoRotuerAria2Download(routerPluginPlatformResponse.getCompareResult());
                                                                                    } else {
                                                                                        goIntoRotuerAria2Download(CompareResult.NONE);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }, true, true);
                                                
                                                if (localCheck) {
                                                    getRouterPluginPlatformInfo(true,
                                                            new VersionCallBack() {
                                                                @Override
                                                                public void callBack(RouterPluginPlatformResponse routerPluginPlatformResponse) {
                                                                    if(routerPluginPlatformResponse != null && routerPluginPlatformResponse.getPluginId() == ARIA2_PLUGIN_ID) {
                                                                        goIntoRotuerAria2Download(routerPluginPlatformResponse.getCompareResult());
                                                                    } else {
                                                                        goIntoRotuerAria2Download(CompareResult.NONE);
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    });
                                }
                            }, R.layout.router_authentication_layout,
                            R.id.routerUserNameET, R.id.routerPasswordET);
                    break;
                // If the component already exists, it opens only when the user is logged in and
                // connected. Otherwise an install is tried, and only when ubusManager reports a
                // positive USB status.
                case XUNLEI_PLUGS:
                    if (ubusManager.IsXunleiExist()) {
                        if (global.isLogin() && global.isConnected()) {
                            final Intent intentXunlei = new Intent(
                                    MainActivity.this, XunleiLoginActivity.class);
                            startActivity(intentXunlei);
                        } else {
                            Toast.makeText(
                                    MainActivity.this,
                                    R.string.xunlei_not_login_tip_text,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (ubusManager.GetUsbStatus()) {
                            if (ubusManager.InstallXunlei()) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.xunlei_download_xunlei_text,
                                        Toast.LENGTH_LONG).show();
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Polls every 1000 ms. A state of 0 records the component
                                        // as present and stops; 5 and 6 keep polling; any other
                                        // value records it as absent and stops. The loop has no
                                        // upper bound while the state stays 5 or 6.
                                        boolean reCheck = true;
                                        while (reCheck) {
                                            int result = ubusManager
                                                    .CheckXunleiInstallState();
                                            if (result == 0) {
                                                isXunleiExist = true;
                                                reCheck = false;
                                            } else if (result != 6 && result != 5) {
                                                isXunleiExist = false;
                                                reCheck = false;
                                            }

                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Runs after polling ends. A toast reports the outcome
                                        // from isXunleiExist, and the grid is redrawn only on
                                        // success.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (mainAppGridViewAdapter != null && isXunleiExist) {
                                                    refreshMainAppUIOnUI();
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            R.string.xunlei_finish_download_xunlei_text,
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                } else {
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            R.string.xunlei_finish_download_xunlei_text_fail,
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }

                                            }
                                        });

                                    }
                                }).start();
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.xunlei_finish_download_xunlei_text_fail,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.xunlei_nodisk_text,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                }

                break;
            // While any connection is in progress, a toast names the device being connected and
            // the tap is ignored. Tapping the device that is already connected does nothing.
            case R.id.mainDeviceListView:
                final Device device = (Device) deviceListViewAdapter
                        .getItem(position);
                if (global.isConnecting()) {
                    Device connectingDevice = global.getConnectingDevice();
                    XToast.showToast(getString(
                            R.string.main_device_connect_repeat_tip,
                            connectingDevice.getName()), 0);
                } else {
                    if (global.isConnected()
                            && global.getCurConnectedDevice().getKey()
                                    .equals(device.getKey())) {
                        // 已连接到该设备，不做处理
                    } else {
                        // When logged in, connects with the stored user's credentials. When not
                        // logged in, it calls refreshOnlineDeviceListAndUI, which only shows the
                        // not-logged-in tip.
                        if (global.isLogin()) {
                            connectDeviceAndRefreshUI(global.getUser()
                                    .getUserName(), global.getUser()
                                    .getPassword(), device);
                        } else {
                            refreshOnlineDeviceListAndUI(true);
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Receives the plugin platform response on the UI thread. The response is null when the plugin
     * is not installed locally or the server returned no entries.
     */
    private interface VersionCallBack {
        void callBack(RouterPluginPlatformResponse routerPluginPlatformResponse);
    }
    
    /**
     * Can show a non-cancelable progress dialog, then looks on a worker thread for ARIA2_PLUGIN_ID
     * among the connected router's installed plugins. Only if it is found does it send the server
     * a one-entry request with the plugin's and the app's formatted versions. The dialog is
     * dismissed and the callback called on the UI thread.
     */
    private void getRouterPluginPlatformInfo(boolean showDialog, final VersionCallBack callBack) {
        XProgressDialog progressDialog = null;
        if (showDialog) {
            progressDialog = XProgressDialog.show(this,
                    getString(R.string.get_router_info_msg));
            progressDialog.setCancelable(false);
        }
        final XProgressDialog finalProgressDialog = progressDialog;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connected device's key names the router. It is null when nothing is
                // connected, and is passed on as null.
                String routerUUID = null;
                if (global.getCurConnectedDevice() == null) {
                    routerUUID = null;
                } else {
                    routerUUID = global.getCurConnectedDevice().getKey();
                }
                RouterAppManager pluginManager = RouterAppManager.getInstance();
                RouterPluginManagerInstalledList localPluginList = pluginManager
                        .getRouterInstalledPluginList(routerUUID);
                List<RouterPluginManagerPlugin> allLocalPluginList = null;
                if (localPluginList != null) {
                    allLocalPluginList = localPluginList.getPluginList();
                }
                RouterPluginManagerPlugin aria2PluginInLocal = null;
                // Linear search; the first plugin whose id matches wins.
                if (allLocalPluginList != null) {
                    for (RouterPluginManagerPlugin plugin : allLocalPluginList) {
                        if (plugin.getPluginID() == ARIA2_PLUGIN_ID) {
                            aria2PluginInLocal = plugin;
                            break;
                        }
                    }
                }
                RouterPluginPlatformResponse routerPluginPlatformResponse = null;
                // The server is asked only when the plugin is installed; otherwise the callback
                // gets null.
                if (aria2PluginInLocal != null) {
                    RouterPluginPlatformVersion requestBody = new RouterPluginPlatformVersion();
                    List<RouterPluginPlatformRequest> allRequestList = new ArrayList<>();
                    // The app version code and the plugin version code are both turned into
                    // strings with VersionUtil.formatVersion, so the server compares values in the
                    // same format.
                    int appVersionCode = VersionUtil
                            .getVersionCode(MainActivity.this);
                    String appVersion = VersionUtil.formatVersion(appVersionCode);
                    RouterPluginPlatformRequest oneRequest = new RouterPluginPlatformRequest();
                    oneRequest.setPluginId(aria2PluginInLocal.getPluginID());
                    String pluginVersion = VersionUtil
                            .formatVersion(aria2PluginInLocal
                                    .getPluginVersionCode());
                    oneRequest.setPluginVersion(pluginVersion);
                    oneRequest.setAppVersion(appVersion);
                    allRequestList.add(oneRequest);
                    // The literal 5 is sent as the platform value, the same number passed to
                    // initRouter in onResume.
                    requestBody
                            .setPlatform(5);
                    requestBody.setRouterPluginPlatformRequestList(allRequestList);
                    RouterPluginPlatformVersion responseBody = pluginManager
                            .getPlatformVersionCompareResultFromServer(requestBody);
                    List<RouterPluginPlatformResponse> allPluginPlatformResponseList = responseBody
                            .getRouterPluginPlatformResponseList();
                    // Exactly one request was sent, so only the first response entry is used. An
                    // absent or empty list leaves the result null.
                    if (allPluginPlatformResponseList != null
                            && !allPluginPlatformResponseList.isEmpty()) {
                        routerPluginPlatformResponse = allPluginPlatformResponseList.get(0);
                    }
                }
                final RouterPluginPlatformResponse finalRouterPluginPlatformResponse = routerPluginPlatformResponse;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalProgressDialog != null && finalProgressDialog.isShowing()) {
                            finalProgressDialog.dismiss();
                        }
                        if (callBack != null) {
                            callBack.callBack(finalRouterPluginPlatformResponse);
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * Synchronized gate before starting the service. MORE_THAN asks the user to update the router
     * plugin and LESS_THAN asks them to update the app; NONE or any other result continues. A tap
     * while a start thread is alive is dropped.
     */
    private synchronized void goIntoRotuerAria2Download(CompareResult compareResult) {
        if (CompareResult.MORE_THAN.equals(compareResult)) {
            XToast.showToast(R.string.router_plugin_need_update_text, 0);
            return;
        } else if (CompareResult.LESS_THAN.equals(compareResult)) {
            XToast.showToast(R.string.router_plugin_need_update_app_text, 0);
            return;
        }
        
        
        if (startRouterAriaServceThread == null || !startRouterAriaServceThread.isAlive()) {
            // The dialog is kept in a field so the UI callback below can dismiss it and set it
            // back to null.
            goIntoAriaProgressDialog = XProgressDialog.show(MainActivity.this, R.string.router_aria2_starting_service_tip);
            startRouterAriaServceThread = new Thread() {
                public void run() {
                    // Starts the middle service on the connected router, identified by its key, on
                    // this worker thread. It reads getCurConnectedDevice() directly, so a device
                    // must still be connected.
                    final RouterBaseResponse startServiceResponse = RouterAria2Manager.getInstance().
                            startAria2MiddleService(global.getCurConnectedDevice().getKey());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (goIntoAriaProgressDialog != null && goIntoAriaProgressDialog.isShowing()) {
                                goIntoAriaProgressDialog.dismiss();
                                goIntoAriaProgressDialog = null;
                            }
                            // Success opens RouterAria2Activity. Failures map three specific
                            // response types to their own toasts, and everything else gets the
                            // generic init-failed toast.
                            if (startServiceResponse.isSuccess()) {
                                Intent intent = new Intent(
                                        MainActivity.this,
                                        RouterAria2Activity.class);
                                startActivity(intent);
                            } else {
                                RouterResponseType responseType = startServiceResponse.getResponseType();
                                switch(responseType) {
                                case FAILED_ARIA2_NOT_INSTALL:
                                    XToast.showToast(R.string.router_aria2_not_install_tip, 0);
                                    break;
                                case FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING:
                                    XToast.showToast(R.string.router_aria2_service_not_start_tip, 0);
                                    break;
                                case FAILED_ARIA2_NOT_RUNNING:
                                    XToast.showToast(R.string.router_aria2_not_running_tip, 0);
                                    break;
                                default:
                                    XToast.showToast(R.string.router_aria2_init_failed_tip, 0);
                                }
                            }
                        }
                    });
                }
            };
            startRouterAriaServceThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        // While the guide is up, only the two tab layouts respond. This lets the user switch pages
        // to read both guide tips, and every other click is ignored.
        if (!isMainGuiding || v.getId() == R.id.mainTabDeviceLayout
                || v.getId() == R.id.mainTabAppLayout) {
            switch (v.getId()) {
            case R.id.mainTabDeviceLayout:
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                break;
            case R.id.mainTabAppLayout:
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
                break;
            case R.id.mainAppLoginBtn:
                Intent intent = new Intent(MainActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.mainDeviceRefreshBtn:
                refreshOnlineDeviceListAndUI(true);
                break;
            case R.id.mainDeviceLanScanBtn:
                intent = new Intent(MainActivity.this, LanDeviceActivity.class);
                startActivity(intent);
                break;
            // A logged-out, non-tourist user who is not online gets an automatic login retry with
            // the stored user. A logged-in user goes to change the head portrait. Every other case
            // does nothing.
            case R.id.mainAppLogo:
                if (!global.isLogin() && !global.isTourist()
                        && !global.getUser().isOnline()) {
                    login(global.getUser());
                } else {
                    if (global.isLogin()) {
                        intent = new Intent(MainActivity.this,
                                ChangeHeadPortraitActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    }

    /**
     * Back steps outward: settings to devices, devices to apps. On the app page it either asks for
     * confirmation while transfers are running, or needs a second press within 3000 ms before it
     * exits.
     */
    @Override
    public void onBackPressed() {
        if (getShowMode() == ShowMode.MODE_SETTING) {
            setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
        } else if (getShowMode() == ShowMode.MODE_MAIN_DEVICE) {
            setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
        } else if (UploadQueueManager.isUploading()
                && !UploadQueueManager.getUploadFileList().isEmpty()
                || DownloadQueueManager.isDownloading()
                && !DownloadQueueManager.getDownloadFileList().isEmpty()) {
            // Reached when either queue is active with a non-empty list. Because && binds tighter
            // than ||, each queue's active flag and its list are tested as a pair.
            XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
            builder.setMessage(R.string.main_exit_tip_when_has_trasimission_task);
            builder.setTitle(R.string.global_dialog_title_notice);
            builder.setPositiveButton(R.string.global_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On yes, background services are kept only when CameraUploadUtil
                            // allows sync and Wi-Fi auto-sync is on. The false or true second
                            // argument of exitSystem follows that choice.
                            dialog.dismiss();

                            // 判断是否应该只停止执行前台流程
                            if (CameraUploadUtil
                                    .isCanExecuteSync(getApplicationContext())
                                    && global.isWifiAutoSync()) {
                                // 关闭程序，但是不停止后台服务
                                XLog.d("xCloud", "退出程序，未关闭后台服务");
                                SystemUtil.exitSystem(MainActivity.this, false);
                            } else {
                                XLog.d("xCloud", "完全退出程序");
                                // 系统退出
                                SystemUtil.exitSystem(MainActivity.this, true);
                            }
                        }
                    });

            builder.setNegativeButton(R.string.global_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing()) {
                builder.create().show();
            }
        } else if (pressBackKeyTimer == 0) {
            // 第一次退出响应显示提示，同时定时重置pressBackKeyTimer
            XToast.showToast(R.string.global_exit_tip, 0);
            // The counter becomes 1, so the next back press within the window falls into the final
            // exit branch.
            pressBackKeyTimer++;

            // After 3000 ms, the timer thread sets the counter back to 0, so a later press shows
            // the toast again instead of exiting.
            exitTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // 重置计数并取消定时任务
                    pressBackKeyTimer = 0;
                    this.cancel();
                }
            }, 3000);
        } else {
            
            // 判断是否应该只停止执行前台流程
            if (CameraUploadUtil.isCanExecuteSync(getApplicationContext())
                    && (global.isWifiAutoSync() || (global.isChangeOpenSync() && global.isCharge()))) {
                // 关闭程序，但是不停止后台服务
                XLog.d("xCloud", "退出程序，未关闭后台服务");
                // Unlike the confirmation dialog, this exit also keeps background services when
                // charge-open sync is enabled and the device is charging.
                SystemUtil.exitSystem(MainActivity.this, false);
            } else {
                XLog.d("xCloud", "完全退出程序");
                // 系统退出
                SystemUtil.exitSystem(MainActivity.this, true);
            }
        }
    }

    /**
     * 功能描述： 设置界面显示模式
     * 
     * @param showMode
     */
    public void setShowModeAndRefreshUIOnUI(ShowMode showMode) {
        // Does nothing when the requested mode is already current. This stops the pager and menu
        // callbacks from triggering refreshes in a loop.
        if (showMode != curShowMode) {
            curShowMode = showMode;
            refreshPageUIOnUI();
        }
    }

    /**
     * 功能描述： 根据SlidingMenu的状态，调整当前的Mode
     */
    private void adjustShowMode() {
        // Only changes the field, without redrawing. The open menu wins over the pager; a pager
        // index other than 0 or 1 leaves the mode as it was.
        if (slidingMenu.isMenuShowing()) {
            curShowMode = ShowMode.MODE_SETTING;
        } else if (mainPager.getCurrentItem() == 0) {
            curShowMode = ShowMode.MODE_MAIN_APP;
        } else if (mainPager.getCurrentItem() == 1) {
            curShowMode = ShowMode.MODE_MAIN_DEVICE;
        }
    }
    
    public ShowMode getShowMode() {
        return curShowMode;
    }

    /**
     * Only one login thread at a time. It reads the last connected device key, sets the
     * auto-logining flag so refreshLoginUIOnUI draws the animation, and calls ConnectionUtil.login
     * with the stored credentials.
     */
    private void login(final User user) {
        if (loginThread == null || !loginThread.isAlive()) {
            loginThread = new Thread() {
                @Override
                public void run() {
                    String lastConnectedDeviceKey = global
                            .getLastLoginDeviceKey();
                    global.setAutoLogining(true);
                    ConnectionUtil.login(getApplicationContext(),
                            user.getUserName(), user.getPassword(), 
                            new OnUserAutoLoginAndConnectEndListener() {
                                @Override
                                public void onUserAutoLoginAndConnectEnd(
                                        final LoginResult loginResult, User loginedUser) {
                                    // The flag is cleared on the listener's thread before the UI
                                    // work is posted, so any UI refresh reads the final state.
                                    global.setAutoLogining(false);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any exception thrown while showing the result is
                                            // printed and swallowed, so one bad result cannot stop
                                            // the UI thread.
                                            try {
                                                switch (loginResult) {
                                                case SUCCESS_AND_CONNECTED:
                                                    XToast.showToast(
                                                            getString(
                                                                    R.string.welcome_connected_to_device_tip,
                                                                    global.getCurConnectedDevice()
                                                                            .getName()),
                                                            1);
                                                    break;
                                                case SUCCESS_NOT_CONNECTED:
                                                    // The not-connected, still-connecting,
                                                    // connect-failed and multiple-device results all
                                                    // switch to the device page, where the user can
                                                    // choose a device.
                                                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                                                    break;
                                                case SUCCESS_AND_CONNECTING:
                                                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                                                    break;
                                                case FAILED_NO_DEVICE:
                                                    XToast.showToast(
                                                            R.string.welcome_login_success_no_online_device_tip,
                                                            1);
                                                    break;
                                                case FAILED_LOGGING:
                                                    break;
                                                case FAILED_NET_ERROR:
                                                    XToast.showToast(
                                                            R.string.welcome_login_auto_failed,
                                                            1);
                                                    break;
                                                case FAILED_USERNAME_PASSWORD_ERROR:
                                                    // On a wrong password, falls back to tourist login.
                                                    // It also clears rememberLogin on the saved Setting
                                                    // for this user id, when such a setting exists.
                                                    ConnectionUtil.touristLogin(getApplicationContext());
                                                    XToast.showToast(
                                                            R.string.welcome_auto_login_failed_password_error_tip,
                                                            1);
                                                    Setting savedSetting = SettingUtil
                                                            .getInstance(
                                                                    getApplicationContext())
                                                            .getSettingById(
                                                                    user.getId());
                                                    if (savedSetting != null) {
                                                        savedSetting
                                                                .setRememberLogin(false);
                                                        SettingUtil.getInstance(
                                                                MainActivity.this)
                                                                .updateSettingById(
                                                                        savedSetting);
                                                    }
                                                    break;
                                                case FAILED_CONNECT_DEVICE:
                                                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                                                    break;
                                                case FAILED_MULTI_ONLINE_DEVICE:
                                                    setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                                                    break;
                                                case FAILED_NO_FREE_TIME:
                                                    XToast.showToast(
                                                            R.string.welcome_login_failed_no_free_time_tip,
                                                            1);
                                                    break;
                                                default:
                                                    XToast.showToast(
                                                            R.string.welcome_login_auto_failed,
                                                            1);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }, lastConnectedDeviceKey, false, false);
                }
            };
            loginThread.start();
        }
    }

    /**
     * Synchronized, and skipped while any global connection is in progress. It marks the tapped
     * device CONNECTING and redraws at once, then connects on a worker over LAN or WAN depending
     * on device.isLanDevice().
     */
    private synchronized void connectDeviceAndRefreshUI(final String userName,
            final String password, final Device device) {
        if (!global.isConnecting()) {
            device.setConnectStatus(Device.DeviceConnectStatus.CONNECTING);
            deviceListViewAdapter.updateUI();
            connectDeviceThread = new Thread() {
                @Override
                public void run() {
                    boolean isConnectSuccess = true;
                    if (device.isLanDevice()) {
                        isConnectSuccess = ConnectionUtil.userConnectLANDevice(
                                getApplicationContext(), userName, password,
                                device);
                    } else {
                        isConnectSuccess = ConnectionUtil
                                .userConnectWANDevice(getApplicationContext(),
                                        userName, password, device);
                    }

                    final boolean connectSuccess = isConnectSuccess;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success, every listed device is set to DISCONNECT first, so only
                            // the new device shows CONNECTED. On failure the list is reloaded from
                            // the server and the tapped device is marked DISCONNECT.
                            if (connectSuccess) {
                                for (Device deviceTemp : deviceListViewAdapter
                                        .getDataList()) {
                                    deviceTemp
                                            .setConnectStatus(Device.DeviceConnectStatus.DISCONNECT);
                                }
                                device.setConnectStatus(Device.DeviceConnectStatus.CONNECTED);
                                deviceListViewAdapter.updateUI();
                                XToast.showToast(
                                        getString(
                                                R.string.main_device_connected_tip,
                                                device.getName()),
                                        0);
                            } else {
                                refreshOnlineDeviceListAndUI(true);
                                device.setConnectStatus(Device.DeviceConnectStatus.DISCONNECT);
                                deviceListViewAdapter.updateUI();
                                XToast.showToast(
                                        getString(
                                                R.string.main_device_connect_failed_tip,
                                                device.getName()),
                                        0);
                            }
                        }
                    });
                }
            };
            connectDeviceThread.start();
        }
    }

    /**
     * When logged out, shows the not-logged-in tip and hides the list. When logged in, and no load
     * is running, it spins the refresh button, clears the list and starts a worker. The worker
     * loads from the server or from the cache, both filtered by deviceFilterForDragon.
     */
    private synchronized void refreshOnlineDeviceListAndUI(
            final boolean loadFromServer) {
        if (!global.isLogin()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainDeviceTipText
                            .setText(R.string.main_device_not_login_tip_text);
                    mainDeviceTipLayout.setVisibility(View.VISIBLE);
                    mainDeviceListView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the tip before checking whether a load is already running, so a
                    // dropped repeat tap still clears a stale tip.
                    mainDeviceTipLayout.setVisibility(View.GONE);
                }
            });
            if (refreshOnlineDeviceThread == null
                    || !refreshOnlineDeviceThread.isAlive()) {
                if (refreshOnlineDeviceAnim == null) {
                    refreshOnlineDeviceAnim = AnimationUtils.loadAnimation(
                            getApplicationContext(), R.anim.refresh);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainDeviceRefreshBtn
                                .startAnimation(refreshOnlineDeviceAnim);
                        deviceListViewAdapter.clearDataAndUpdateUI();
                        refreshOnlineDeviceThread = new Thread() {
                            @Override
                            public void run() {
                                List<Device> onlineDeviceList = null;
                                if (loadFromServer) {
                                    onlineDeviceList = deviceService.getOnlineDeviceListByUser(getApplicationContext(),
                                            global.getUser(), DeviceServiceImpl.deviceFilterForDragon);
                                } else {
                                    onlineDeviceList = deviceService.getUserDeviceListCache(
                                            DeviceServiceImpl.deviceFilterForDragon);
                                }
                                // A null or empty result stops the spin, hides the list and shows
                                // the no-device tip. The adapter was already cleared before the
                                // worker started.
                                if (onlineDeviceList == null
                                        || onlineDeviceList.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshOnlineDeviceAnim.cancel();
                                            refreshOnlineDeviceAnim.reset();
                                            mainDeviceRefreshBtn.clearAnimation();
                                            mainDeviceListView
                                                    .setVisibility(View.INVISIBLE);
                                            mainDeviceTipText
                                                    .setText(R.string.main_device_no_device_tip_text);
                                            mainDeviceTipLayout
                                                    .setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    // Connect status is computed on the worker before the adapter
                                    // gets the list. This way the rows show the connection state
                                    // as soon as they appear.
                                    deviceService
                                            .refreshDeviceConnectStatus(onlineDeviceList);
                                    deviceListViewAdapter
                                            .setDataAndUpdateUI(onlineDeviceList);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mainDeviceListView
                                                    .setVisibility(View.VISIBLE);
                                            refreshOnlineDeviceAnim.cancel();
                                            refreshOnlineDeviceAnim.reset();
                                            mainDeviceRefreshBtn.clearAnimation();
                                        }
                                    });
                                }
                            }
                        };
                        refreshOnlineDeviceThread.start();
                    }
                });
            }
        }
    }

    /**
     * Recomputes usability on the master list from login, connection, permission and device type,
     * then filters and sorts the visible entries. The layout animation plays only when the count
     * changes, it is not the first change, and this activity is on top showing the app page. For
     * example, 4 visible entries becoming 7 after a connect animates; a change while on the device
     * page does not.
     */
    private void refreshMainAppUIOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device type stays null when nothing is connected. updateMainAppUsableStatus
                // and sortMainApp both receive that null.
                Device.DeviceType connectedDeviceType = null;
                if (global.isConnected()) {
                    connectedDeviceType = global.getCurConnectedDevice()
                            .getDeviceType();
                }
                MainAppManager.updateMainAppUsableStatus(allMainAppList,
                        global.isLogin(), global.isConnected(),
                        global.getCurDeviceConnectedPermissionType(),
                        connectedDeviceType);
                List<MainAppManager.MainApp> visibleMainAppList = MainAppManager
                        .getMainAppVisibleList(allMainAppList);
                MainAppManager.sortMainApp(visibleMainAppList, true,
                        connectedDeviceType);
                int preCount = mainAppGridViewAdapter.getCount();
                int nowCount = visibleMainAppList.size();
                boolean playAnim = (nowCount != preCount) ? true : false;
                if (playAnim && isFirstPlayMainAppAnim) {
                    isFirstPlayMainAppAnim = false;
                    playAnim = false;
                }
                boolean isAtMainApp = false;
                if (MainActivity.this.curShowMode == ShowMode.MODE_MAIN_APP
                        && global.getCurActivity() == MainActivity.this
                        && SystemUtil.isTopActivity(MainActivity.this)) {
                    isAtMainApp = true;
                }
                final boolean isPlayAnim = (playAnim && isAtMainApp) ? true
                        : false;
                mainAppGridViewAdapter.setDataAndUpdateUI(visibleMainAppList,
                        new CallBack() {
                    
                    @Override
                    public void call() {
                        if (isPlayAnim) {
                            // The layout animation controller is loaded only once and then reused
                            // for every later animated refresh.
                            if (mainAppGridView.getLayoutAnimation() == null) {
                                LayoutAnimationController controller = AnimationUtils
                                        .loadLayoutAnimation(
                                                MainActivity.this,
                                                R.anim.main_app_layout_anim);
                                mainAppGridView
                                        .setLayoutAnimation(controller);
                            }
                            mainAppGridView.startLayoutAnimation();
                        }
                    }
                });
            }
        });
    }

    private void refreshLoginUIOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When logged in, the head portrait comes from the static bitmap, the login button
                // and prompt are hidden, and the user name is shown.
                if (global.isLogin()) {
                    refreshUserHeadPortraitUI(userHeadPortraitBitmap);
                    mainAppLoginBtn.setVisibility(View.INVISIBLE);
                    mainAppGuideLogin.setVisibility(View.INVISIBLE);
                    mainAppUserNameTxv.setVisibility(View.VISIBLE);
                    mainAppUserNameTxv.setText(global.getUser().getUserName());
                    List<UserPayInfo> userPayInfoList = global
                            .getUserPayInfoList();
                    // vipState 0 means no pay info, so the icon is hidden. 1 means a list exists
                    // with no NAS entry still running, so the icon is shown disabled; an empty
                    // list also gives 1. 2 means some NAS entry has leaving time above 0, so the
                    // icon is enabled. Example: entries NAS/0 and NAS/30 give 2.
                    int vipState = 0;
                    if (userPayInfoList != null) {
                        vipState = 1;
                        for (UserPayInfo info : userPayInfoList) {
                            if (Device.DeviceType.isNAS(info.getDeviceType()
                                    .getValue()) && info.getLeavingTime() > 0) {
                                vipState = 2;
                                break;
                            }
                        }
                    }
                    switch (vipState) {
                    case 0:
                        mainAppIconVIPNas.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        mainAppIconVIPNas.setEnabled(false);
                        mainAppIconVIPNas.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mainAppIconVIPNas.setEnabled(true);
                        mainAppIconVIPNas.setVisibility(View.VISIBLE);
                        break;
                    }
                } else {
                    // When logged out, everything is hidden first, then one of three states is
                    // drawn: the auto-login animation, a login prompt, or a failed auto-login
                    // label.
                    mainAppGuideLogin.setVisibility(View.INVISIBLE);
                    mainAppLoginBtn.setVisibility(View.INVISIBLE);
                    mainAppIconVIPNas.setVisibility(View.INVISIBLE);
                    mainAppUserNameTxv.setVisibility(View.INVISIBLE);
                    if (global.isAutoLogining()) {
                        if (autoLoginAnim == null) {
                            autoLoginAnim = (AnimationDrawable) getResources()
                                    .getDrawable(
                                            R.drawable.main_app_auto_login_anim);
                        }
                        mainAppLogo.setBackgroundDrawable(autoLoginAnim);
                        mainAppLogo.setImageDrawable(null);
                        autoLoginAnim.start();
                        mainAppLoginBtn.setVisibility(View.INVISIBLE);
                        mainAppUserNameTxv
                                .setText(R.string.main_app_auto_login_label);
                        mainAppUserNameTxv.setTextColor(getResources()
                                .getColor(R.color.white));
                        mainAppUserNameTxv.setVisibility(View.VISIBLE);
                    } else {
                        if (autoLoginAnim != null) {
                            autoLoginAnim.stop();
                        }
                        mainAppLogo
                                .setBackgroundResource(R.drawable.main_head_default_gray);
                        mainAppLogo.setImageDrawable(null);

                        // The login button shows when connected, or when the user is a tourist or
                        // marked online. Otherwise the auto-login-failed label is shown in its own
                        // color.
                        if (global.isConnected()) {
                            mainAppGuideLogin.setVisibility(View.VISIBLE);
                            mainAppLoginBtn.setVisibility(View.VISIBLE);
                        } else {
                            if (global.isTourist() || global.getUser().isOnline()) {
                                mainAppGuideLogin.setVisibility(View.VISIBLE);
                                mainAppLoginBtn.setVisibility(View.VISIBLE);
                            } else {
                                mainAppUserNameTxv
                                        .setText(R.string.main_app_auto_login_failed_label);
                                mainAppUserNameTxv
                                        .setTextColor(getResources()
                                                .getColor(
                                                        R.color.main_app_auto_login_failed_color));
                                mainAppUserNameTxv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (!global.isConnected()) {
                        mainConnectedDeviceNameTxv
                                .setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Scales the reported sizes by 1024 three times and derives the used size and percent.
     * Example: disk 2.0 with 0.5 usable gives 2147483648 total, 536870912 usable, 1610612736 used,
     * so 75 percent. A total of 0 or less, or a negative usable size, yields 0 and an empty
     * string.
     */
    private void calcDeviceDiskInfo(Device device) {
        long totalSizeL = 0;
        long usableSizeL = 0;
        DeviceDiskInfo devDiskInfo = device.getDevDiskInfo();
        if (devDiskInfo != null) {
            double totalSize = devDiskInfo.getDiskSize();
            double usableSize = devDiskInfo.getUsableSize();
            totalSizeL = (long) (totalSize * 1024 * 1024 * 1024);
            usableSizeL = (long) (usableSize * 1024 * 1024 * 1024);
        }

        if (totalSizeL > 0 && usableSizeL >= 0) {
            long usedSizeL = totalSizeL - usableSizeL;
            String totalSizeStr = FileUtil.formateFileSizeUnit(totalSizeL, 0);
            String usedSizeStr = FileUtil.formateFileSizeUnit(usedSizeL, 0);
            // The float division keeps the fraction, and the cast truncates. Example: 0.999 gives
            // 99.9, which becomes 99.
            devDiskUsedPercent = (int) ((float) usedSizeL / totalSizeL * 100);
            devDiskInfoStr = getString(
                    R.string.main_app_device_space_info_label, usedSizeStr,
                    totalSizeStr);
        } else {
            devDiskUsedPercent = 0;
            devDiskInfoStr = "";
        }
    }

    /**
     * When connected, shows the device name with an icon for its type. The disk ring and label
     * appear only when the device's remote storage is mounted and the disk info is usable. When
     * not connected, it shows the no-connection label, which a running connection replaces with
     * the connecting label.
     */
    private void refreshConnectUIOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (global.isConnected()) {
                    Device device = global.getCurConnectedDevice();
                    if (device != null) {
                        // The value 2 is used when the device has no type, and goes through the
                        // same isPC, isNAS and isRouter tests. A value that matches none of them
                        // leaves the name without an icon.
                        int deviceTypeValue = 2;
                        if (device.getDeviceType() != null) {
                            deviceTypeValue = device.getDeviceType().getValue();
                        }
                        Drawable deviceTypeDrawable = null;
                        if (Device.DeviceType.isPC(deviceTypeValue)) {
                            deviceTypeDrawable = getResources()
                                    .getDrawable(
                                            R.drawable.main_app_connected_device_icon_pc);
                        } else if (Device.DeviceType.isNAS(deviceTypeValue)) {
                            deviceTypeDrawable = getResources()
                                    .getDrawable(
                                            R.drawable.main_app_connected_device_icon_nas);
                        } else if (Device.DeviceType.isRouter(deviceTypeValue)) {
                            deviceTypeDrawable = getResources()
                                    .getDrawable(
                                            R.drawable.main_app_connected_device_icon_router);
                        }
                        mainConnectedDeviceNameTxv
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        deviceTypeDrawable, null, null, null);
                        mainConnectedDeviceNameTxv.setText(device.getName());
                        mainConnectedDeviceNameTxv.setEnabled(true);
                        mainConnectedDeviceNameTxv.setVisibility(View.VISIBLE);
                        if (device.getRemoteStorageMountStatus() == RemoteStorageMountStatus.STATUS_MOUNTED) {
                            calcDeviceDiskInfo(device);
                            // calcDeviceDiskInfo can return a negative percent, so the ring and
                            // text are applied only for a percent of 0 or more. Otherwise both are
                            // reset.
                            if (devDiskUsedPercent >= 0) {
                                mainAppLogo.setProgress(devDiskUsedPercent);
                            }
                            if (devDiskUsedPercent >= 0
                                    && !TextUtils.isEmpty(devDiskInfoStr)) {
                                mainAppDeviceSpaceTxv.setText(Html
                                        .fromHtml(devDiskInfoStr));
                                mainAppDeviceSpaceLayout
                                        .setVisibility(View.VISIBLE);
                            } else {
                                mainAppLogo.setProgress(0);
                                mainAppDeviceSpaceTxv.setText("");
                                mainAppDeviceSpaceLayout
                                        .setVisibility(View.INVISIBLE);
                            }
                        } else {
                            mainAppLogo.setProgress(0);
                            mainAppDeviceSpaceTxv.setText("");
                            mainAppDeviceSpaceLayout
                                    .setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    mainConnectedDeviceNameTxv.setCompoundDrawables(null, null,
                            null, null);
                    mainConnectedDeviceNameTxv
                            .setText(R.string.main_app_no_connec_label);
                    mainConnectedDeviceNameTxv.setEnabled(false);
                    mainAppDeviceSpaceLayout.setVisibility(View.INVISIBLE);
                    mainAppLogo.setProgress(0);
                    // The no-connection label is shown only to a logged-in user. The connecting
                    // check below runs afterwards, so it can make the label visible again for
                    // anyone.
                    if (!global.isLogin()) {
                        mainConnectedDeviceNameTxv
                                .setVisibility(View.INVISIBLE);
                    } else {
                        mainConnectedDeviceNameTxv.setVisibility(View.VISIBLE);
                    }

                    if (global.isConnecting()) {
                        mainConnectedDeviceNameTxv.setVisibility(View.VISIBLE);
                        mainConnectedDeviceNameTxv.setEnabled(true);
                        mainConnectedDeviceNameTxv
                                .setText(getString(R.string.main_device_connecting_tip));
                    }
                }
            }
        });
    }

    /**
     * Draws whatever curShowMode holds. The two page modes close the menu, change page with
     * animation, underline their tab and set the matching guide tip. MODE_SETTING moves to the
     * device page without animation and opens the menu.
     */
    private void refreshPageUIOnUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (curShowMode) {
                case MODE_MAIN_APP:
                    slidingMenu.showContent(true);
                    mainPager.setCurrentItem(VIEW_PAGE_INDEX_MAIN_APP, true);
                    mainTabAppLine.setVisibility(View.VISIBLE);
                    mainTabDeviceLine.setVisibility(View.INVISIBLE);
                    if (!global.isShownMainGuide()) {
                        mainGuideTip
                                .setImageResource(R.drawable.guide_main_tip1);
                    }
                    curShowMode = ShowMode.MODE_MAIN_APP;
                    break;
                case MODE_MAIN_DEVICE:
                    slidingMenu.showContent(true);
                    mainPager.setCurrentItem(VIEW_PAGE_INDEX_MAIN_DEVICE, true);
                    mainTabAppLine.setVisibility(View.INVISIBLE);
                    mainTabDeviceLine.setVisibility(View.VISIBLE);
                    if (!global.isShownMainGuide()) {
                        mainGuideTip
                                .setImageResource(R.drawable.guide_main_tip2);
                    }
                    curShowMode = ShowMode.MODE_MAIN_DEVICE;
                    break;
                case MODE_SETTING:
                    // The first time settings is entered, the guide is saved as shown and faded
                    // out. After that, the page modes no longer change the tip image.
                    if (!global.isShownMainGuide()) {
                        global.setShownMainGuide(true);
                        global.saveGlobalConfigToPref();
                        hideMainGuide();
                    }
                    // The device page sits under the menu. Closing the menu therefore reveals it,
                    // which matches onClosed setting MODE_MAIN_DEVICE before adjustShowMode runs.
                    mainPager.setCurrentItem(VIEW_PAGE_INDEX_MAIN_DEVICE, false);
                    mainTabAppLine.setVisibility(View.INVISIBLE);
                    mainTabDeviceLine.setVisibility(View.VISIBLE);
                    if (isInitShowSetting) {
                        // Only the launch that carries the showSetting extra waits 200 ms before
                        // showMenu. Every later settings entry opens the menu straight away.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isInitShowSetting = false;
                                slidingMenu.showMenu(true);
                            }
                        }, 200);
                    } else {
                        slidingMenu.showMenu(true);
                    }
                    curShowMode = ShowMode.MODE_SETTING;
                    break;
                }
            }
        });
    }

    /**
     * Shows the overlay and sets isMainGuiding, which limits clicks to the two tabs until
     * hideMainGuide runs.
     */
    private void showMainGuide() {
        if (mainGuideLayout.getVisibility() != View.VISIBLE) {
            mainGuideLayout.setVisibility(View.VISIBLE);
        }
        isMainGuiding = true;
    }

    /**
     * Starts a fade-out and sets GONE on the overlay, then clears isMainGuiding so clicks work
     * again.
     */
    private void hideMainGuide() {
        if (mainGuideLayout.getVisibility() == View.VISIBLE) {
            Animation alphaAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), android.R.anim.fade_out);
            mainGuideLayout.startAnimation(alphaAnimation);
            mainGuideLayout.setVisibility(View.GONE);
        }
        isMainGuiding = false;
    }

    /**
     * Redraws login and grid, reloads the device list from the cache, and requests the portrait.
     * It then looks for a router on the local network that could be bound to the new account.
     */
    @Override
    public void onLogin(User beforeUser, final User nowUser) {
        refreshLoginUIOnUI();
        refreshMainAppUIOnUI();
        refreshOnlineDeviceListAndUI(false);
        loadUserHeadPortrait();

        // 如果网络类型为WiFi则尝试查找局域网内的路由器
        findXRouterAndHandle(nowUser);
    }

    /**
     * Only on Wi-Fi. A worker scans the LAN and picks the first router whose IP matches the DHCP
     * gateway, ignoring case. It then asks that router whether this account is logged in there.
     */
    private void findXRouterAndHandle(final User nowUser) {
        if (global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI) {
            new Thread() {
                @Override
                public void run() {
                    List<Device> lanDeviceList = deviceService
                            .getLanDeviceList(getApplicationContext(), false,
                                    null,
                                    DeviceServiceImpl.deviceFilterForDragon);

                    DHCPInfo dhcpInfo = SystemUtil
                            .getDHCPInfo(getApplicationContext());
                    Device xRouter = null;
                    for (Device device : lanDeviceList) {
                        if (device.getDeviceType().isRouter()
                                && device.getIp().equalsIgnoreCase(dhcpInfo
                                        .getGateway())) {
                            xRouter = device;
                            break;
                        }
                    }

                    if (xRouter != null) {
                        // 查询路由器上的账号登录状态
                        QueryLoginAccountInRouterResult result = ConnectionUtil
                                .queryAcountByBrodcastRemote(
                                        getApplicationContext(),
                                        global.getUser().getUserName(),
                                        xRouter.getIp());
                        final Device xRouterFinal = xRouter;
                        // The bind offer needs three things: the router reports NOT_LOGIN, the
                        // user is not a tourist, and the account logged in here is still the
                        // current user. It is also skipped when that router is already the
                        // connected device.
                        if (result == QueryLoginAccountInRouterResult.NOT_LOGIN
                                && !global.isTourist()
                                && nowUser.getUserName().equals(
                                        global.getUser().getUserName())) {
                            if (!global.isConnected()
                                    || (global.isConnected()
                                            && !global.getCurConnectedDevice()
                                                    .getKey()
                                                    .equals(xRouterFinal
                                                            .getKey()))) {
                                // The dialog is shown on the current foreground activity when it
                                // exists and is not finishing; otherwise on this activity.
                                final Activity activity = (global
                                        .getCurActivity() != null && !global
                                        .getCurActivity().isFinishing()) ? global
                                        .getCurActivity() : MainActivity.this;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View view = activity
                                                .getLayoutInflater()
                                                .inflate(
                                                        R.layout.router_bind_dialog_layout,
                                                        null);
                                        TextView routerBindRouterName = (TextView) view
                                                .findViewById(R.id.routerBindRouterName);
                                        TextView routerBindHint = (TextView) view
                                                .findViewById(R.id.routerBindHint);
                                        routerBindRouterName
                                                .setText(xRouterFinal.getName());
                                        routerBindHint
                                                .setText(Html
                                                        .fromHtml(getString(
                                                                R.string.router_bind_hint_tip,
                                                                nowUser.getUserName())));
                                        XAlertDialog dialog = new XAlertDialog.Builder(
                                                activity)
                                                .setContentView(view)
                                                .setPositiveButton(
                                                        R.string.router_bind_now_label,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                final XProgressDialog progressDialog = XProgressDialog
                                                                        .show(activity,
                                                                                R.string.router_bind_binding_tip);
                                                                // Sends the stored credentials to the router by its
                                                                // IP on a new worker, then turns the result into a
                                                                // message and a success flag.
                                                                progressDialog
                                                                        .show();
                                                                new Thread() {
                                                                    public void run() {
                                                                        LoginAccountInRouterResult result = ConnectionUtil
                                                                                .loginAccountInRouterByBrodcastRemote(
                                                                                        getApplicationContext(),
                                                                                        global.getUser()
                                                                                                .getUserName(),
                                                                                        global.getUser()
                                                                                                .getPassword(),
                                                                                        xRouterFinal
                                                                                                .getIp());
                                                                        String resultMessage;
                                                                        boolean isSuccess = false;
                                                                        switch (result) {
                                                                        // BIND_BY_OTHER fails, and BIND_BY_SELF succeeds
                                                                        // with no further action. SUCCESS also reloads the
                                                                        // device list from the server and switches to the
                                                                        // device page. Both of those route their view work
                                                                        // through runOnUiThread, so calling them from this
                                                                        // worker still updates the views on the UI thread.
                                                                        case BIND_BY_OTHER:
                                                                            isSuccess = false;
                                                                            resultMessage = getString(R.string.router_bind_by_other_tip);
                                                                            break;
                                                                        case BIND_BY_SELF:
                                                                            isSuccess = true;
                                                                            resultMessage = getString(
                                                                                    R.string.router_bind_success_tip,
                                                                                    nowUser.getUserName());
                                                                            break;
                                                                        case SUCCESS:
                                                                            isSuccess = true;
                                                                            resultMessage = getString(
                                                                                    R.string.router_bind_success_tip,
                                                                                    nowUser.getUserName());
                                                                            refreshOnlineDeviceListAndUI(true);
                                                                            setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_DEVICE);
                                                                            exitAllAcitivty(MainActivity.class);
                                                                            break;
                                                                        default:
                                                                            isSuccess = false;
                                                                            resultMessage = getString(R.string.router_bind_failed_tip);
                                                                            break;
                                                                        }
                                                                        final boolean finalIsBindSuccess = isSuccess;
                                                                        final String finalResultMessage = resultMessage;
                                                                        runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (progressDialog != null
                                                                                                && progressDialog
                                                                                                        .isShowing()) {
                                                                                            progressDialog
                                                                                                    .dismiss();
                                                                                        }
                                                                                        // A success toast uses length argument 1 and a
                                                                                        // failure toast uses 0, so successes stay on screen
                                                                                        // longer.
                                                                                        XToast.showToast(
                                                                                                finalResultMessage,
                                                                                                finalIsBindSuccess ? 1
                                                                                                        : 0);
                                                                                    }
                                                                                });
                                                                    }
                                                                }.start();
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        R.string.router_bind_later_label,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                exitAllAcitivty(MainActivity.class);
                                                            }
                                                        }).create();
                                        // The dialog is shown only if its host activity is not
                                        // finishing.
                                        if (!activity.isFinishing()) {
                                            dialog.show();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Passing true here reaches the logged-out branch of refreshOnlineDeviceListAndUI, which shows
     * the not-logged-in tip without loading. The portrait falls back to the default image.
     */
    @Override
    public void onUnLogin(User beforeUser, User nowUser) {
        refreshLoginUIOnUI();
        refreshMainAppUIOnUI();
        refreshOnlineDeviceListAndUI(true);
        refreshUserHeadPortraitUI(null);
    }

    /**
     * Waits 500 ms if the views are not ready yet. It then redraws the connection and grid,
     * reloads an empty device list or recomputes the statuses of the existing rows, and switches
     * to the app page.
     */
    @Override
    public void onDeviceConnected(Device curConnectedPCDevice,
            boolean isReconnect) {
        super.onDeviceConnected(curConnectedPCDevice, isReconnect);
        long delayTime = 0;
        if (!isViewInited) {
            delayTime = 500;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshConnectUIOnUI();
                refreshMainAppUIOnUI();
                // Exceptions from the device list update are printed and swallowed, so the switch
                // to the app page still happens.
                try {
                    if (deviceListViewAdapter.getCount() == 0) {
                        refreshOnlineDeviceListAndUI(false);
                    } else {
                        deviceService
                                .refreshDeviceConnectStatus(deviceListViewAdapter
                                        .getDataList());
                        deviceListViewAdapter.updateUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setShowModeAndRefreshUIOnUI(ShowMode.MODE_MAIN_APP);
            }
        }, delayTime);
    }

    /**
     * The connection area is redrawn at once, and the grid 2000 ms later. If the global state
     * reports the connection as cut, the list is reloaded from the server; otherwise only the
     * existing rows' statuses are recomputed.
     */
    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        refreshConnectUIOnUI();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMainAppUIOnUI();
            }
        }, 2000);
        if (global.isConnectCut()) {
            refreshOnlineDeviceListAndUI(true);
        } else {
            deviceService.refreshDeviceConnectStatus(deviceListViewAdapter
                    .getDataList());
            deviceListViewAdapter.updateUI();
        }
    }

    /**
     * Login start and end redraw the login and connection areas. Login end also repaints the
     * device rows, whose statuses may have changed.
     */
    @Override
    public void onLoginStarted() {
        refreshLoginUIOnUI();
        refreshConnectUIOnUI();
    }

    @Override
    public void onLoginEnd() {
        refreshLoginUIOnUI();
        refreshConnectUIOnUI();
        deviceListViewAdapter.updateUI();
    }

    /**
     * The list reloads from the cache and the connection area redraws, which shows the connecting
     * label while the connection runs.
     */
    @Override
    public void onConnectStart(Device connetDevice) {
        refreshOnlineDeviceListAndUI(false);
        refreshConnectUIOnUI();
    }

    /**
     * Recomputes the connect status of each listed row from the global state, then redraws the
     * rows and the connection area.
     */
    @Override
    public void onConnectEnd(Device connetDevice) {
        deviceService.refreshDeviceConnectStatus(deviceListViewAdapter
                .getDataList());
        deviceListViewAdapter.updateUI();
        refreshConnectUIOnUI();
    }

    /**
     * Applies only to the current user, matched by user name. The file is decoded and given corner
     * radius of half its width, so a 200-pixel-wide square becomes a circle of radius 100. An
     * empty path or a failed decode shows the default image.
     */
    @Override
    public void onHeadPortraitUpdate(User user, String headPortraitPath) {
        if (global.getUser() != null && user != null
                && user.getUserName().equals(global.getUser().getUserName())) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(headPortraitPath)) {
                bitmap = BitmapFactory.decodeFile(headPortraitPath);
                if (bitmap != null) {
                    bitmap = ImageUtil
                            .createRoundedCornerBitmap(bitmap,
                                    (float) (bitmap.getWidth() * 0.5));
                }
            }
            refreshUserHeadPortraitUI(bitmap);
        }
    }

    /**
     * Only for a logged-in, non-tourist user. The result arrives later through
     * onHeadPortraitUpdate.
     */
    private void loadUserHeadPortrait() {
        if (global.isLogin() && !global.isTourist()) {
            HeadPortraitServiceImpl headPortraitService = new HeadPortraitServiceImpl();
            headPortraitService.loadHeadPortraitPath(global.getUser(), null);
        }
    }

    /**
     * A null or recycled bitmap shows the default background; otherwise the bitmap replaces the
     * background. Either way it is stored in the static field, so refreshLoginUIOnUI draws the
     * same image again later.
     */
    private synchronized void refreshUserHeadPortraitUI(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null || bitmap.isRecycled()) {
                    mainAppLogo
                            .setBackgroundResource(R.drawable.main_head_default_default);
                    mainAppLogo.setImageBitmap(null);
                } else {
                    mainAppLogo.setImageBitmap(bitmap);
                    mainAppLogo.setBackgroundDrawable(null);
                }
                userHeadPortraitBitmap = bitmap;
            }
        });
    }

    /**
     * The list passed in is ignored. The device list is reloaded from the service cache instead,
     * filtered the same way as every other load.
     */
    @Override
    public void OnUserDeviceListChanged(List<Device> userDeviceList) {
        refreshOnlineDeviceListAndUI(false);
    }

    /**
     * A mount change only affects the disk ring and label, which are drawn in
     * refreshConnectUIOnUI.
     */
    @Override
    public void onRemoteStorageMountStatusChanged(
            RemoteStorageMountStatus prestatus,
            RemoteStorageMountStatus currentStatus) {
        super.onRemoteStorageMountStatusChanged(prestatus, currentStatus);
        refreshConnectUIOnUI();
    }

    /**
     * After a restore, the login area is redrawn from the static portrait and the portrait is
     * requested again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        refreshLoginUIOnUI();
        loadUserHeadPortrait();
    }
}
