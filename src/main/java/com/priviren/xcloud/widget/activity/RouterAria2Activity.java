/*
 * Shows the router's Aria2 download tasks in two swipeable pages, one for tasks in progress and
 * one for finished tasks, and lets the user add HTTP or torrent downloads, pause or resume a task
 * by tapping it, and delete a task after a confirm dialog. A background poll thread is started in
 * onResume and stopped in onPause. It fetches task lists from RouterAria2Manager for the router
 * key held in curRouterUUID, hands them to the two list adapters and toggles the empty-list tips.
 * Each user action runs on its own worker thread: it calls sleepUpdate first so polling waits,
 * calls notifyUpdate afterwards, and on success asks for a full refresh. A torrent is first
 * uploaded to the router through UploadQueueManager and only then registered with Aria2 as a local
 * BT task, while mode changes from the radio buttons, the pager and the launching intent all pass
 * through setShowModeAndRefreshUI.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadList;
import com.priviren.xcloud.domain.router.aria2.RouterAria2DownloadTask;
import com.priviren.xcloud.domain.router.aria2.RouterAria2ReqDownload;
import com.priviren.xcloud.domain.router.aria2.RouterAria2StartDownload;
import com.priviren.xcloud.interfaces.OnFileUploadListener;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.services.impl.RouterAria2Manager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.BTFileUtil;
import com.priviren.xcloud.widget.adapter.RouterAria2DownloadFinishListViewAdapter;
import com.priviren.xcloud.widget.adapter.RouterAria2DownloadListViewAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 路由器Aria2下载页
 * 
 * @desc：主要功能点：
 * {@ol
 * {@li 下载列表</li>
 * {@li 新建下载(HTTP,BT)</li>
 * {@li 下载删除(单个）</li>
 * {@li 启动/暂停(单个)</li>
 * }
 */
public class RouterAria2Activity extends BaseXCloudActivity implements View.OnClickListener,
        RadioButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnItemViewClickListener{   
    
   

    /**
     * Intent extra read in onCreate: its value picks the first page, and any value other than the
     * two below falls back to the downloading page.
     */
    public static final String EXTRA_PARAMS_KEY_SHOW = "show";
    public static final String EXTRA_PARAMS_VALUE_SHOW_DOWNLOADING = "downloading";
    public static final String EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD_FINISH = "downloadFinish";
    /**
     * Intent extra holding a local file path; onCreate starts the torrent upload flow with it only
     * when BTFileUtil accepts the file as a BT file.
     */
    public static final String EXTRA_VALUE_ADD_TASK_FILE_PATH = "btFilePath";
    public static final int FILE_SIZE_DECIMAL_NUM = 1;
    // ViewPager页索引
    private static final int VIEW_PAGE_INDEX_DOWNLOADING = 0;

    /**
     * Page indexes match the order in which initViews adds the two inflated layouts to the pager
     * adapter, downloading first and finished second.
     */
    private static final int VIEW_PAGE_INDEX_DOWNLOAD_FINISH = 1;

    // 本地文件浏览选择torrent物理结果
    private static final int REQUEST_CODE_CHOICE_TORRENT = 1;

    // 添加HTTP下载结果
    private static final int REQUEST_CODE_CHOICE_HTTP = 2;

    
    /**
     * Shared manager that sends every Aria2 request (list, check, add, pause, resume, delete) to
     * the router identified by curRouterUUID.
     */
    private RouterAria2Manager routerAria2Manager = RouterAria2Manager.getInstance();
    
    // 当前显示ViewPager
    private XViewPager routerAria2ViewPager;

    // 下载中RadioButton
    private RadioButton routerAria2DownloadingRadioBtn;

    // 已完成RadioButton
    private RadioButton routerAria2DownloadFinishRadioBtn;

    // ViewPager适配器
    private ViewPagerAdapter routerAria2ViewPagerAdapter;

    // 顶部右侧添加按钮弹出的添加类型区域
    private View routerAria2AddLayout;

    // "下载中"选中状态下的提示区域
    private RelativeLayout routerAria2DownloadingTipLayout;

    // "已完成"选中状态下的提示区域
    private RelativeLayout routerAria2DownloadFinishTipLayout;

    // 下载中列表
    private ListView downloadingListView;

    // 已完成列表
    private ListView downloadFinishListView;

    // 下载中-列表项适配器
    private RouterAria2DownloadListViewAdapter downloadingListViewAdapter;

    //当前路由器UUID
    private String curRouterUUID = "";
    
    // 已完成-列表项适配器
    private RouterAria2DownloadFinishListViewAdapter downloadFinishListViewAdapter;

    // 新建HTTP下载按钮
    private Button routerAria2AddTypeHttpBtn;

    // 新建BT下载按钮
    private Button routerAria2AddTypeBTBtn;

    // 当前显示模式
    private ShowMode curShowMode;


    /**
     * Which page is shown; it starts as null, so the first setShowModeAndRefreshUI call always
     * counts as a change and refreshes the UI.
     */
    private enum ShowMode {
        MODE_DOWNLOADING, MODE_DOWNLOAD_FINISH
    }
    
  //是否处理完成
    private boolean isHandle = false;
    
    // 超时时间
    private int TIME_OUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.router_aria2_activity);        
        super.onCreate(savedInstanceState);
        // Views and adapters must exist before the mode is set, because setShowModeAndRefreshUI
        // drives the pager and the radio buttons.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            String show = intent.getStringExtra(EXTRA_PARAMS_KEY_SHOW);
            // The equals call is made on the constant, so a missing extra (null) falls through to
            // the downloading page.
            if (EXTRA_PARAMS_VALUE_SHOW_DOWNLOADING.equals(show)) {
                setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOADING);
            } else if (EXTRA_PARAMS_VALUE_SHOW_DOWNLOAD_FINISH.equals(show)) {
                setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD_FINISH);
            } else {
                setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOADING);
            }
        } else {
            setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOADING);
        }

        // A torrent path passed in by another screen is uploaded at once; a path that is empty or
        // not a BT file is ignored without a message.
        if (intent != null) {
            String btFilePath = intent.getStringExtra(EXTRA_VALUE_ADD_TASK_FILE_PATH);
            if (!TextUtils.isEmpty(btFilePath)) {
                File file = new File(btFilePath);
                if (BTFileUtil.isBTFile(file)) {
                    addAsyn(btFilePath);
                }
            }
        }
        
        //获取当前路由器设备
        Device curDevice = global.getCurConnectedDevice();
        // With no connected device curRouterUUID stays empty; onDeviceConnected fills it in later.
        if (curDevice != null) {
            this.curRouterUUID = curDevice.getKey();
        }

    }

    /**
     * Builds both pages from separate layouts, wires the list listeners and the pager, and hooks
     * up the add-type menu opened by the top-right button.
     */
    private void initViews() {
        this.routerAria2DownloadingRadioBtn = (RadioButton) this
                .findViewById(R.id.routerAria2DownloadingRadioBtn);
        routerAria2DownloadingRadioBtn.setOnCheckedChangeListener(this);
        this.routerAria2DownloadFinishRadioBtn = (RadioButton) this
                .findViewById(R.id.routerAria2DownloadFinishRadioBtn);
        routerAria2DownloadFinishRadioBtn.setOnCheckedChangeListener(this);

        routerAria2ViewPager = (XViewPager) this
                .findViewById(R.id.routerAria2ViewPager);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View downloadingLayout = layoutInflater.inflate(
                R.layout.router_aria2_downloading_layout, null);
        View downloadLayout = layoutInflater.inflate(
                R.layout.router_aria2_download_finish_layout, null);
        downloadingListView = (ListView) downloadingLayout
                .findViewById(R.id.routerAria2DownloadingListView);
        routerAria2DownloadingTipLayout = (RelativeLayout) downloadingLayout
                .findViewById(R.id.routerAria2DownloadingTipLayout);
        downloadFinishListView = (ListView) downloadLayout
                .findViewById(R.id.routerAria2DownloadFinishListView);
        routerAria2DownloadFinishTipLayout = (RelativeLayout) downloadLayout
                .findViewById(R.id.routerAria2DownloadFinishTipLayout);

        // 下载中
        downloadingListViewAdapter = new RouterAria2DownloadListViewAdapter(this,
                downloadingListView);
        // Only the downloading list gets item click (pause or resume) and long-click (delete); the
        // finished list reports its delete through onItemViewClick instead.
        downloadingListView.setAdapter(downloadingListViewAdapter);
        downloadingListView.setOnItemClickListener(this);
        downloadingListView.setOnItemLongClickListener(this);
        // 已下载
        downloadFinishListViewAdapter = new RouterAria2DownloadFinishListViewAdapter(this,
                downloadFinishListView);
        downloadFinishListView.setAdapter(downloadFinishListViewAdapter);
        // The finished adapter calls back onItemViewClick for a view inside a row, which this
        // activity uses to confirm and delete that task.
        downloadFinishListViewAdapter.setOnItemViewClickListener(this);

        List<View> mainViews = new ArrayList<View>();
        mainViews.add(downloadingLayout);
        mainViews.add(downloadLayout);
        routerAria2ViewPagerAdapter = new ViewPagerAdapter(mainViews);
        routerAria2ViewPager.setAdapter(this.routerAria2ViewPagerAdapter);
        routerAria2ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                 // Re-evaluates the empty-data tips of both pages, since the newly shown page may
                 // hold a list that changed while it was hidden.
                 RouterAria2Activity.this.refreshNodataOnUI(true);
                switch (index) {
                case VIEW_PAGE_INDEX_DOWNLOADING:
                    // Swiping into a page updates the mode; when the swipe itself came from
                    // refreshPageUIOnUI, the mode already matches and the call does nothing.
                    setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOADING);
                    break;
                case VIEW_PAGE_INDEX_DOWNLOAD_FINISH:
                    setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD_FINISH);
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        routerAria2AddLayout = this.findViewById(R.id.routerAria2AddLayout);
        routerAria2AddTypeHttpBtn = (Button) this
                .findViewById(R.id.routerAria2AddTypeHttpBtn);
        routerAria2AddTypeHttpBtn.setOnClickListener(this);
        routerAria2AddTypeBTBtn = (Button) this
                .findViewById(R.id.routerAria2AddTypeBTBtn);
        routerAria2AddTypeBTBtn.setOnClickListener(this);
        // topRightBtn is not assigned here, so it comes from the base activity; tapping it opens
        // the HTTP/BT add menu.
        topRightBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bumping the refresh counter before starting the poll thread makes its first pass load
        // the full list rather than only the downloading tasks.
        nextUpdateAria2DownloadStatusAll();
        startUpdateAria2DownloadStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the activity is not visible; onResume starts it again, reusing the
        // old thread if it has not finished yet.
        stopUpdateAria2DownloadStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 拦截返回键，隐藏下载类型选择布局
    @Override
    public void onBackPressed() {
        // While the add-type menu is open, Back only closes it; a second Back leaves the activity.
        if (isShowingAddType()) {
            hideAddType();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.topRightBtn:
            showAddType();
            break;
        case R.id.routerAria2AddTypeHttpBtn:
            // Both add paths open their picker only when ConnectionUtil.checkStatus passes; the
            // menu is hidden only after a picker is launched.
            if (ConnectionUtil.checkStatus(this)) {
                Intent intent = new Intent(RouterAria2Activity.this,
                        RouterAria2AddHttpActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CHOICE_HTTP);
                routerAria2AddLayout.setVisibility(View.GONE);
            }
            break;
        case R.id.routerAria2AddTypeBTBtn:
            if (ConnectionUtil.checkStatus(this)) {
                Intent intent = new Intent(RouterAria2Activity.this,
                        LocalFileBrowseActivity.class);
                // The "operate" extra tells LocalFileBrowseActivity the pick is for a torrent
                // task; the chosen paths return in onActivityResult under "resultFiles".
                intent.putExtra("operate", "torrentTask");
                startActivityForResult(intent, REQUEST_CODE_CHOICE_TORRENT);
                routerAria2AddLayout.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }

    }

    /**
     * 设置显示模式
     * 
     * @param showMode
     */
    private void setShowModeAndRefreshUI(ShowMode showMode) {
        // The equality check also stops a loop: refreshPageUIOnUI clicks the radio button and
        // moves the pager, both of which call back here with the same mode.
        if (showMode != curShowMode) {
            curShowMode = showMode;
            refreshPageUIOnUI();
        }
    }

    /**
     * 刷新界面
     */
    private void refreshPageUIOnUI() {
        // Posted to the UI thread so the method can be called from any thread; it moves the pager
        // with animation and checks the matching radio button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (curShowMode) {
                case MODE_DOWNLOADING:
                    routerAria2ViewPager.setCurrentItem(
                            VIEW_PAGE_INDEX_DOWNLOADING, true);
                    // performClick checks the radio button, which fires onCheckedChanged; that
                    // call is ignored because curShowMode already equals the new mode.
                    routerAria2DownloadingRadioBtn.performClick();
                    break;
                case MODE_DOWNLOAD_FINISH:
                    routerAria2ViewPager
                            .setCurrentItem(VIEW_PAGE_INDEX_DOWNLOAD_FINISH,
                                    true);
                    routerAria2DownloadFinishRadioBtn.performClick();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * 从右向左划出新建类型菜单
     */
    private void showAddType() {
        if (!isShowingAddType()) {
            // The slide-in animation starts before the layout becomes visible, and only when the
            // menu is hidden, so repeated taps do not restart it.
            routerAria2AddLayout.startAnimation(AnimationUtils.loadAnimation(this
                    .getApplicationContext(),
                    R.anim.public_slide_in_right_anim));
            routerAria2AddLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 新建类型菜单是否显示
     * 
     * @return true-显示 false-不显示
     */
    private boolean isShowingAddType() {
        return routerAria2AddLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏新建类型菜单
     */
    private void hideAddType() {
        if (isShowingAddType()) {
            // The layout is set to GONE before the slide-out starts, and the call does nothing
            // when the menu is already hidden.
            routerAria2AddLayout.setVisibility(View.GONE);
            routerAria2AddLayout.startAnimation(AnimationUtils.loadAnimation(
                    this.getApplicationContext(),
                    R.anim.public_slide_out_left_anim));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.routerAria2DownloadingRadioBtn:
            // Unchecking also fires this listener; only the newly checked button switches the
            // mode.
            if (isChecked) {
                setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOADING);
            }
            break;
        case R.id.routerAria2DownloadFinishRadioBtn:
            if (isChecked) {
                setShowModeAndRefreshUI(ShowMode.MODE_DOWNLOAD_FINISH);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.routerAria2DownloadingListView:
            try {
                // A tap toggles the task: a downloading task is paused, and a paused task or a
                // task in any other status is resumed.
                RouterAria2DownloadTask routerAria2DownloadTask = (RouterAria2DownloadTask) this.downloadingListViewAdapter
                        .getItem(position);
                switch (routerAria2DownloadTask.getStatus()) {
                case STATUS_DOWNLOADING:
                    pauseTaskAsyn(routerAria2DownloadTask);
                    break;
                case STATUS_DOWNLOAD_PAUSED:
                    resumeTaskAsyn(routerAria2DownloadTask);
                    break;
                default:
                    resumeTaskAsyn(routerAria2DownloadTask);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            break;

        default:
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // A one-element array lets the dialog's anonymous listener read the id chosen here; the id
        // is the task's gID as used by the delete request.
        final String[] deleteIds = new String[1];
        switch (parent.getId()) {
        case R.id.routerAria2DownloadingListView:
            // Only rows of the downloading list fill the id; for any other list the single entry
            // stays null.
            deleteIds[0] = ((RouterAria2DownloadTask) downloadingListViewAdapter
                    .getItem(position)).getgID();
            break;
        default:
            break;
        }
        XAlertDialog dialogExp = new XAlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.router_aria2_delete_confirm_text)
                .setNegativeButton(R.string.global_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setPositiveButton(R.string.global_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs only on confirm; Cancel, or closing the cancelable
                                // dialog, sends no request.
                                deleteAsyn(deleteIds);
                            }
                        }).create();
        dialogExp.setCancelable(true);
        dialogExp.show();
        // Returning true consumes the long press, so onItemClick does not also run and pause or
        // resume the same task.
        return true;

    }

    @Override
    public void onItemViewClick(AdapterView<?> parent, View view, int position) {
        final String[] deleteIds = new String[1];
        switch (parent.getId()) {
        case R.id.routerAria2DownloadFinishListView:
            // Same confirm-then-delete flow as the long press, started from a view inside a row of
            // the finished list.
            deleteIds[0] = ((RouterAria2DownloadTask) downloadFinishListViewAdapter
                    .getItem(position)).getgID();
            break;
        default:
            break;
        }
        XAlertDialog dialogExp = new XAlertDialog.Builder(this)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.router_aria2_delete_confirm_text)
                .setNegativeButton(R.string.global_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setPositiveButton(R.string.global_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAsyn(deleteIds);
                            }
                        }).create();
        dialogExp.setCancelable(true);
        dialogExp.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the first returned path is used; a file that BTFileUtil rejects gets a toast
            // instead of an upload.
            if (REQUEST_CODE_CHOICE_TORRENT == requestCode) {
                ArrayList<String> resultFileList = intent
                        .getStringArrayListExtra("resultFiles");
                if (resultFileList != null && !resultFileList.isEmpty()) {
                    String beAddTaskPath = resultFileList.get(0);
                    File file = new File(beAddTaskPath);
                    if (BTFileUtil.isBTFile(file)) {
                        addAsyn(beAddTaskPath);
                    } else {
                        XToast.showToast(R.string.router_aria2_invalid_bt_file_tip,
                                0);
                    }
                }

            } else if (REQUEST_CODE_CHOICE_HTTP == requestCode) {
                String url = intent.getStringExtra("resultHttp");
                if (!TextUtils.isEmpty(url)) {
                    // URLUtil.isNetworkUrl accepts only http and https URLs; an empty or other URL
                    // is dropped without a message.
                    if (URLUtil.isNetworkUrl(url)) {
                        // 添加下载
                        addAria2Task(url, RouterAria2ReqDownload.Aria2DownloadType.LINK);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        super.onDeviceConnected(curConnectedDevice, isReconnect);
        // A reconnect may switch to a different router, so the key is refreshed before polling
        // resumes against it.
        this.curRouterUUID = curConnectedDevice.getKey();
        startUpdateAria2DownloadStatus();
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        // With the key cleared and polling stopped, both lists are emptied so no task from the old
        // router stays on screen.
        this.curRouterUUID = "";
        stopUpdateAria2DownloadStatus();
        downloadingListViewAdapter.setDataAndUpdateUI(new ArrayList<RouterAria2DownloadTask>());
        downloadFinishListViewAdapter.setDataAndUpdateUI(new ArrayList<RouterAria2DownloadTask>());
    }

    /**
     * Shared by addAsyn and addAria2Task: the upload step shows it and whichever step finishes
     * last dismisses it.
     */
    private XProgressDialog addProgressDialog;
    private Thread addThread;

    /**
     * Uploads a torrent to the router, then adds it to Aria2. A new worker starts only when no
     * earlier add thread is alive, and polling is paused for the whole flow.
     */
    private synchronized void addAsyn(final String torrentFilePath) {
        addProgressDialog = XProgressDialog.show(this,
                R.string.router_aria2_add_task_tip);
        if (addThread == null || !addThread.isAlive()) {
            sleepUpdate();
            addThread = new Thread() {
                @Override
                public void run() {
                    // When the device is not connected, the worker closes the dialog, shows a
                    // no-connection toast and resumes polling without touching the upload queue.
                    if (global.isConnected()) {
                        //是否处理完毕
                        isHandle = false;
                        
                        // 待上传文件
                        final UploadFile uploadFile = new UploadFile(torrentFilePath);
                        // 设置上传文件远程路径
                        final String remotePath = "$DEFAULT_DOC$" + File.separator + uploadFile.getFileName();
                        // The upload path here is also the path later given to Aria2 as the
                        // LOCAL_BT_TASK destination, so the two must stay the same.
                        uploadFile.setUploadFileRemotePath(remotePath);
                        // 设置立即上传
                        uploadFile.setUploadNow(true);
                        // 设置上传任务由于失败进入移除状态
                        uploadFile.setRemoveIfFailed(true);
                        
                        // 上传事件监听
                        final  OnFileUploadListener listener = new OnFileUploadListener() {
                            
                            @Override
                            public void onFileUploading(UploadFile uploadFile, long uploadedSize) {
                            }
                            
                            @Override
                            public void onFileUploadStarted(UploadFile uploadFile) {
                            }
                            
                            @Override
                            public void onFileUploadError(UploadFile newUploadFile) {
                                //处理完毕
                                isHandle = true;
                                // The listener hears every upload, so it reacts only when the
                                // local path matches this torrent.
                                if(newUploadFile.getUploadFileLocalPath().equals(torrentFilePath)){
                                    //反注册监听
                                    UploadQueueManager.unregisterFileUploadListener(this);
                                    RouterAria2Activity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (addProgressDialog != null
                                                    && addProgressDialog.isShowing()) {
                                                addProgressDialog.dismiss();
                                            }

                                            XToast.showToast(
                                                    R.string.router_aria2_failed_add_task_tip,
                                                    0);
                                        }
                                    });
                                    //恢复状态更新
                                    RouterAria2Activity.this.notifyUpdate();
                                }
                                
                            }
                            
                            @Override
                            public void onFileUploadComplete(UploadFile newUploadFile) {
                                //处理完毕
                                isHandle = true;
                                if(newUploadFile.getUploadFileLocalPath().equals(torrentFilePath)){
                                    //往队列插入数据前要先反注册，防止多次执行
                                    UploadQueueManager.unregisterFileUploadListener(this);
                                    // A completed upload hands off to addAria2Task, which sends
                                    // the Aria2 request on its own thread and later dismisses the
                                    // dialog and resumes polling.
                                    RouterAria2Activity.this.addAria2Task(remotePath,
                                            RouterAria2ReqDownload.Aria2DownloadType.LOCAL_BT_TASK);
                                }
                            }
                        };
                        
                        // The listener is registered before the file is queued, so an upload that
                        // finishes at once still reaches it.
                        UploadQueueManager.registerFileUploadListener(listener);
                        AddTransmissionTaskResult  addTransmissionTaskResult = UploadQueueManager.addToUploadQueue(uploadFile, RouterAria2Activity.this, false, true, false);
                        // An upload that already exists in the queue is treated like a new one,
                        // and the thread waits for its result.
                        if(addTransmissionTaskResult == AddTransmissionTaskResult.SUCCESS || addTransmissionTaskResult == AddTransmissionTaskResult.FAILED_TASK_EXISTS){                           
                            // 循环等待上传处理结果
                            int curTime = 0;
                            int interval = 500;
                            
                            // 是否超时
                            boolean isTimeout = false;
                            
                            // Polls isHandle every 500 ms. With TIME_OUT 10000, curTime reaches
                            // 10000 after 20 sleeps and the next check removes the upload,
                            // unregisters the listener and returns.
                            while (!isHandle) {

                                if (curTime >= TIME_OUT) {
                                    // 超时，移除上传任务
                                    try {
                                        UploadQueueManager.removeFromUploadQueue(uploadFile, true);
                                        UploadQueueManager.unregisterFileUploadListener(listener);
                                    } catch (Exception e) {
                                    }
                                    RouterAria2Activity.this.notifyUpdate();
                                    return;
                                }

                                try {
                                    Thread.sleep(interval);
                                    // curTime advances only after a full sleep; an interrupted
                                    // sleep does not add to it.
                                    curTime += interval;
                                } catch (InterruptedException e) {
                                }

                                if (isTimeout) {
                                    RouterAria2Activity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            XToast.showToast(
                                                    R.string.router_aria2_failed_add_task_tip,
                                                    0);
                                        }
                                    });
                                }
                                
                                RouterAria2Activity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (addProgressDialog != null && addProgressDialog.isShowing()) {
                                            addProgressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                                                        
                        }else{
                            // For any other queue result the listener is dropped at once, the
                            // dialog is closed, a failure toast is shown and polling resumes.
                            UploadQueueManager.unregisterFileUploadListener(listener);
                            RouterAria2Activity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (addProgressDialog != null
                                            && addProgressDialog.isShowing()) {
                                        addProgressDialog.dismiss();
                                    }

                                    XToast.showToast(
                                            R.string.router_aria2_failed_add_task_tip,
                                            0);
                                }
                            });
                            RouterAria2Activity.this.notifyUpdate();
                        }
                                                
                    } else {
                        RouterAria2Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                RouterAria2Activity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (addProgressDialog != null
                                                && addProgressDialog.isShowing()) {
                                            addProgressDialog.dismiss();
                                        }
                                    }
                                });
                                XToast.showToast(R.string.connection_no_connect,
                                        0);
                            }
                        });
                        RouterAria2Activity.this.notifyUpdate();

                    }
                }
            };
            // Without start() the upload is never queued and the progress dialog stays on screen.
            addThread.start();
        }
    }

    /**
     * 添加Aria2下载
     * 
     * @param path
     *            下载路径
     * @param aria2DownloadType
     *            下载方式（BT、HTTP）
     */
    private void addAria2Task(final String path,
            final RouterAria2ReqDownload.Aria2DownloadType aria2DownloadType) {
        // 请求路由器执行操作
        new Thread() {
            @Override
            public void run() {
                // First asks the router whether this download may be added; the real add request
                // is sent only when that check both succeeds and allows it.
                RouterAria2ReqDownload reqRouterAria2StartDownload = new RouterAria2ReqDownload();
                reqRouterAria2StartDownload.setDestFileName(path);
                reqRouterAria2StartDownload.setDownloadType(aria2DownloadType);
                // 发送校验是否允许添加下载请求
                RouterAria2ReqDownload resRuoterAria2ReqDowload = routerAria2Manager
                        .checkAria2DownloadTask(curRouterUUID,
                                reqRouterAria2StartDownload);

                // Either not-running response starts the router's Aria2 middle service, using the
                // connected device's key. The failure toast below is still shown, and the user
                // must add the task again.
                if (resRuoterAria2ReqDowload
                        .getResponseType() == RouterResponseType.FAILED_ARIA2_NOT_RUNNING
                        || resRuoterAria2ReqDowload
                                .getResponseType() == RouterResponseType.FAILED_ARIA2_MIDDLE_SERVICE_NOT_RUNNING) {
                    RouterAria2Manager.getInstance()
                            .startAria2MiddleService(global.getCurConnectedDevice().getKey());
                }

                // Stays null on a successful add, so the UI step below shows no toast then.
                String toastResult = null;
                if (resRuoterAria2ReqDowload.isSuccess()) {
                    if (resRuoterAria2ReqDowload.isAllow()) {
                        RouterAria2StartDownload reqRouterAria2StartDownload2 = new RouterAria2StartDownload();
                        reqRouterAria2StartDownload2.setDestFileName(path);
                        reqRouterAria2StartDownload2
                                .setDownloadType(aria2DownloadType);
                        RouterAria2StartDownload resRouterAria2StartDownload = routerAria2Manager
                                .addAria2DownloadTask(curRouterUUID,
                                        reqRouterAria2StartDownload2);
                        // On success the poll thread is woken for an immediate full reload so the
                        // new task shows without waiting for the 3 s interval.
                        if (resRouterAria2StartDownload.isSuccess()) {
                            // 更新
                            forceUpdateAria2DownloadStatusAll();
                        } else {
                            // A connection failure maps to a timeout message; any other failure
                            // maps to the generic add-failed message.
                            if (resRouterAria2StartDownload
                                    .getResponseType() == RouterResponseType.FAILED_CANT_CONNECT) {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.global_network_timeout);
                            } else {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.router_aria2_failed_add_task_tip);
                            }
                        }
                    } else {
                        // A check that succeeds but refuses the task reports isExist for a
                        // duplicate; any other refusal gets the generic failure text.
                        if (resRuoterAria2ReqDowload.isExist()) {
                            toastResult = RouterAria2Activity.this
                                    .getString(R.string.router_aria2_failed_task_exist_tip);
                        } else {
                            toastResult = RouterAria2Activity.this
                                    .getString(R.string.router_aria2_failed_add_task_tip);
                        }
                    }

                } else {
                    if (resRuoterAria2ReqDowload
                            .getResponseType() == RouterResponseType.FAILED_CANT_CONNECT) {
                        toastResult = RouterAria2Activity.this
                                .getString(R.string.global_network_timeout);
                    } else {
                        toastResult = RouterAria2Activity.this
                                .getString(R.string.router_aria2_failed_add_task_tip);
                    }

                }
                final String toastResultFinal = toastResult;
                RouterAria2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Called for both HTTP and torrent adds; when no progress dialog is
                        // showing, the null and isShowing checks make this a no-op.
                        if (addProgressDialog != null
                                && addProgressDialog.isShowing()) {
                            addProgressDialog.dismiss();
                        }
                        if (!TextUtils.isEmpty(toastResultFinal)) {
                            XToast.showToast(toastResultFinal,
                                    0);
                        }
                    }
                });
                // Polling resumes here on every outcome, matching the sleepUpdate made before the
                // torrent upload began.
                notifyUpdate();

            }

        }.start();
    }

    private XProgressDialog deleteProgressDialog;
    private Thread deleteThread;

    /**
     * 删除操作
     * 
     * @param ids
     *            需要删除ID
     */
    private synchronized void deleteAsyn(final String[] ids) {
        deleteProgressDialog = XProgressDialog.show(this,
                R.string.router_aria2_deleting_task_tip);
        // Same single-worker guard as addAsyn: the dialog is shown, but no second delete starts
        // while an earlier delete thread is alive.
        if (deleteThread == null || !deleteThread.isAlive()) {
            sleepUpdate();
            deleteThread = new Thread() {
                public void run() {
                    // All given gIDs go to the router in one delete request.
                    final RouterBaseResponse routerBaseResponse = routerAria2Manager
                            .deleteAria2DownloadTask(curRouterUUID, ids);
                    // Polling is resumed before the result is shown; on success the UI step then
                    // wakes the poll thread for a full reload.
                    notifyUpdate();
                    RouterAria2Activity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (deleteProgressDialog != null
                                    && deleteProgressDialog.isShowing()) {
                                deleteProgressDialog.dismiss();
                            }
                            // A connection failure shows a timeout toast and any other failure a
                            // generic failure toast; the list is then reloaded by the next regular
                            // poll.
                            if (!routerBaseResponse.isSuccess()) {
                                String toastResult;
                                if (routerBaseResponse
                                        .getResponseType() == RouterResponseType.FAILED_CANT_CONNECT) {
                                    toastResult = RouterAria2Activity.this
                                            .getString(R.string.global_network_timeout);
                                } else {
                                    toastResult = RouterAria2Activity.this
                                            .getString(R.string.global_operate_failed);
                                }
                                XToast.showToast(toastResult,
                                        0);
                            } else {
                                forceUpdateAria2DownloadStatusAll();
                            }

                        }
                    });
                }
            };
            deleteThread.start();
        }

    }

    /**
     * 恢复下载
     * 
     * @param routerAria2DownloadTask
     */
    private void resumeTaskAsyn(
            final RouterAria2DownloadTask routerAria2DownloadTask) {
        // Polling is paused before the request so a poll pass does not redraw the list while the
        // router is changing the task.
        sleepUpdate();
        final XProgressDialog progressDialogExp = XProgressDialog.show(this,
                R.string.router_aria2_restoring_task_tip);
        new Thread() {
            public void run() {
                // Only this task's gID is sent, wrapped in a one-element array because the manager
                // call takes a list of ids.
                final RouterBaseResponse routerBaseResponse = routerAria2Manager
                        .resumeAria2DownloadTask(curRouterUUID,
                                new String[] { routerAria2DownloadTask.getgID() });
                // Resumes polling whatever the result; a success also forces a full reload on the
                // UI thread below.
                notifyUpdate();
                RouterAria2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogExp != null
                                && progressDialogExp.isShowing()) {
                            progressDialogExp.dismiss();
                        }
                        if (!routerBaseResponse.isSuccess()) {
                            String toastResult;
                            if (routerBaseResponse
                                    .getResponseType() == RouterResponseType.FAILED_CANT_CONNECT) {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.global_network_timeout);
                            } else {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.global_operate_failed);
                            }
                            XToast.showToast(toastResult, 0);
                        } else {
                            forceUpdateAria2DownloadStatusAll();
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * 暂停下载
     * 
     * @param routerAria2DownloadTask
     */
    private void pauseTaskAsyn(
            final RouterAria2DownloadTask routerAria2DownloadTask) {
        // Same flow as resumeTaskAsyn, but it pauses the task; the list switches to paused after
        // the forced full reload.
        sleepUpdate();
        final XProgressDialog progressDialogExp = XProgressDialog.show(this,
                R.string.router_aria2_pause_task_tip);
        new Thread() {
            public void run() {
                final RouterBaseResponse routerBaseResponse = routerAria2Manager
                        .pauseAria2DownloadTask(curRouterUUID,
                                new String[] { routerAria2DownloadTask.getgID() });
                // Polling is resumed before the dialog closes so that the forced update below
                // finds the poll loop running.
                notifyUpdate();
                RouterAria2Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialogExp != null
                                && progressDialogExp.isShowing()) {
                            progressDialogExp.dismiss();
                        }
                        if (!routerBaseResponse.isSuccess()) {
                            String toastResult;
                            if (routerBaseResponse
                                    .getResponseType() == RouterResponseType.FAILED_CANT_CONNECT) {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.global_network_timeout);
                            } else {
                                toastResult = RouterAria2Activity.this
                                        .getString(R.string.global_operate_failed);
                            }
                            XToast.showToast(toastResult, 0);
                        } else {
                            forceUpdateAria2DownloadStatusAll();
                        }
                    }
                });
            }
        }.start();

    }

    // 更新"下载中"所有数据
    private int updateAria2DonwloadStatusAllLeaves = 0;

    /**
     * 强制更新全体Aria2下载状态
     */
    public synchronized void forceUpdateAria2DownloadStatusAll() {
        // Interrupting the poll thread cuts its current sleep short so the full reload runs at
        // once instead of after up to 3 s.
        updateAria2DonwloadStatusAllLeaves++;
        if (updateAria2DownloadStatusThread != null
                && updateAria2DownloadStatusThread.isAlive()) {
            updateAria2DownloadStatusThread.interrupt();
        }
    }

    /**
     * 下次更新全体Aria2下载状态
     */
    public synchronized void nextUpdateAria2DownloadStatusAll() {
        // Unlike forceUpdate, this only flags the request; the full reload runs on the poll
        // thread's next pass.
        updateAria2DonwloadStatusAllLeaves++;
    }

    /**
     * Cleared by sleepUpdate and set by notifyUpdate; while it is false the poll loop checks again
     * every second and sends no request.
     */
    private boolean isCanUpdate = true;

    /**
     * 让更新线程休眠
     */
    public synchronized void sleepUpdate() {
        isCanUpdate = false;
    }

    /**
     * 恢复更新线程
     */
    public synchronized void notifyUpdate() {
        isCanUpdate = true;
    }

    // 更新Aria2下载状态间隔时间
    private int updateAria2DownloadStatusInterval = 3000;

    // 正在更新Aria2下载状态
    private boolean isUpdatingAria2DownloadStatus = false;

    // "更新Aria2下载状态"线程
    private Thread updateAria2DownloadStatusThread;
    
    /**
     * Set after the first successful full load. Until then the empty-data tips stay hidden, so an
     * empty list is not shown as "no tasks" while still loading.
     */
    private boolean isDataInitialized = false;

    /**
     * 启动更新"Aria2下载状态"
     */
    private synchronized void startUpdateAria2DownloadStatus() {
        // Only one poll thread runs at a time; a call while it is alive keeps it running.
        isUpdatingAria2DownloadStatus = true;
        if (updateAria2DownloadStatusThread == null
                || !updateAria2DownloadStatusThread.isAlive()) {
            updateAria2DownloadStatusThread = new Thread() {
                public void run() {
                    // Counts passes that fetched only the downloading list; after 20 such passes
                    // in a row a full reload is requested.
                    int maxLoadDownloadingTime = 20;
                    int curLoadDowndingTime = 0;
                    while (isUpdatingAria2DownloadStatus) {
                        if (!isCanUpdate) {
                            try {
                                // Interrupts from forceUpdate only cut this wait short; the loop
                                // still waits until isCanUpdate is set again.
                                Thread.sleep(1000); // 休息时间
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Every pass that is allowed to poll first bumps the refresh counter, and
                        // the counter is checked right after.
                        nextUpdateAria2DownloadStatusAll();
                        boolean isSuccess = false;
                        if (updateAria2DonwloadStatusAllLeaves > 0) {
                            // Full pass: fetches every task and rebuilds both lists from scratch.
                            RouterAria2DownloadList routerAria2DownloadList = routerAria2Manager
                                    .getAria2DownloadTaskList(curRouterUUID,
                                            RouterAria2DownloadList.ReqDownloadListType.LIST_ALL);
                            if (routerAria2DownloadList.isSuccess()) {
                                List<RouterAria2DownloadTask> allDownloadList = routerAria2DownloadList
                                        .getDownloadList();
                                List<RouterAria2DownloadTask> downloadingList = new ArrayList<RouterAria2DownloadTask>();
                                List<RouterAria2DownloadTask> downloadFinishList = new ArrayList<RouterAria2DownloadTask>();
                                int size = allDownloadList.size();
                                for (int i = 0; i < size; i++) {
                                    RouterAria2DownloadTask routerAria2DownloadTask = allDownloadList
                                            .get(i);
                                    // 不是非法数据
                                    if (routerAria2DownloadTask
                                            .getStatus() != RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_TASK_NOT_EXIST) {
                                        if (routerAria2DownloadTask
                                                .getStatus() == RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOAD_FINISHED) {
                                            downloadFinishList
                                                    .add(routerAria2DownloadTask);
                                        } else {
                                            downloadingList
                                                    .add(routerAria2DownloadTask);
                                        }
                                    }
                                }
                                downloadingListViewAdapter
                                        .setDataAndUpdateUI(downloadingList);
                                downloadFinishListViewAdapter
                                        .setDataAndUpdateUI(downloadFinishList);
                                RouterAria2Activity.this
                                        .refreshNodataOnUI();
                                // The counters are reset only after a successful full fetch; a
                                // failed fetch leaves the request pending so the next pass tries
                                // again.
                                updateAria2DonwloadStatusAllLeaves = 0;
                                curLoadDowndingTime = 0;
                                isSuccess = true;
                                isDataInitialized = true;
                            }
                        } else {
                            // Light pass: fetches only tasks the router reports as downloading and
                            // merges their progress into the task objects the adapter already
                            // holds.
                            curLoadDowndingTime++;
                            RouterAria2DownloadList routerAria2DownloadList = routerAria2Manager
                                    .getAria2DownloadTaskList(curRouterUUID,
                                            RouterAria2DownloadList.ReqDownloadListType.LIST_DOWNLOADING);
                            if (routerAria2DownloadList.isSuccess()) {
                                boolean isNeedRefreshAll = false;
                                List<RouterAria2DownloadTask> downloadingList = routerAria2DownloadList
                                        .getDownloadList();
                                // Walks the adapter's tasks, counting those currently shown as
                                // downloading and copying rate, sizes and status from the fresh
                                // entry with the same gID.
                                Iterator<RouterAria2DownloadTask> iterator = RouterAria2Activity.this.downloadingListViewAdapter
                                        .getDataList().iterator();
                                int downloadingCount = 0;
                                while (iterator.hasNext()) {
                                    RouterAria2DownloadTask task = iterator
                                            .next();
                                    if (task.getStatus() == RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING) {
                                        downloadingCount++;
                                    }
                                    int size = downloadingList.size();
                                    for (int i = 0; i < size; i++) {
                                        RouterAria2DownloadTask downloadingTask = downloadingList
                                                .get(i);
                                        if (task.getgID()
                                                .equals(downloadingTask.getgID())) {
                                            task.setDownloadRate(downloadingTask
                                                    .getDownloadRate());
                                            task.setDownloadedFileSize(
                                                    downloadingTask
                                                            .getDownloadedFileSize());
                                            task.setDownloadTotalFileSize(
                                                    downloadingTask
                                                            .getDownloadTotalFileSize());
                                            task.setStatus(downloadingTask.getStatus());
                                            break;
                                        } else {
                                            // A fresh entry with a different gID that is not in
                                            // downloading state means the lists differ, so a full
                                            // reload is requested.
                                            if (downloadingTask
                                                    .getStatus() != RouterAria2DownloadTask.Aria2DownloadTaskStatus.STATUS_DOWNLOADING) {
                                                isNeedRefreshAll = true;
                                            }
                                        }
                                    }
                                }
                                // Counts must match: for example, 3 tasks shown as downloading and
                                // 2 reported by the router give 3 != 2, which asks for a full
                                // reload so the finished task can move pages.
                                if (downloadingCount != downloadingList.size()) {
                                    isNeedRefreshAll = true;
                                }
                                if (isNeedRefreshAll) {
                                    nextUpdateAria2DownloadStatusAll();
                                }
                                isSuccess = true;
                                RouterAria2Activity.this
                                        .refreshNodataOnUI();
                            }
                        }
                        // After 20 light passes, for example 20 passes at 3 s each or about a
                        // minute, a full reload is requested even when nothing looked changed.
                        if (curLoadDowndingTime >= maxLoadDownloadingTime) {
                            nextUpdateAria2DownloadStatusAll();
                        }
                        if (isSuccess) {
                            // Redraws the downloading list so progress copied into the task
                            // objects during a light pass is shown.
                            downloadingListViewAdapter.updateUI();
                            // A pending full reload skips the 3 s pause and runs on the next loop
                            // pass at once.
                            if (updateAria2DonwloadStatusAllLeaves <= 0) {
                                try {
                                    Thread.sleep(updateAria2DownloadStatusInterval);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // After a failed fetch the thread waits 1 s, or 2 s when a full reload
                            // is pending, before trying again.
                            long sleepMillis = updateAria2DonwloadStatusAllLeaves <= 0 ? 1000
                                    : 2000;
                            try {
                                Thread.sleep(sleepMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Only a new thread is started; when the old one is still alive, the flag set above
            // keeps it looping.
            updateAria2DownloadStatusThread.start();
        }
    }

    /**
     * 停止更新"Aria2下载状态"
     */
    private synchronized void stopUpdateAria2DownloadStatus() {
        // When the thread is alive, clearing the flag ends its loop and the interrupt wakes it
        // from any sleep; the pending refresh count is dropped with it.
        if (updateAria2DownloadStatusThread != null
                && updateAria2DownloadStatusThread.isAlive()) {
            isUpdatingAria2DownloadStatus = false;
            updateAria2DonwloadStatusAllLeaves = 0;
            updateAria2DownloadStatusThread.interrupt();
        }
    }

    /**
     * 刷新数据为空时的UI
     */
    private void refreshNodataOnUI() {
        // Shorthand used by the poll thread: only the page that is shown has its tip re-evaluated.
        refreshNodataOnUI(false);
    }

    /**
     * 刷新数据为空时的UI
     * 
     * @param isRefreshAll true-刷新两个页面 false-只刷新当前显示页面
     */
    private void refreshNodataOnUI(final boolean isRefreshAll) {
        // Runs on the UI thread because callers include the poll thread. A tip is shown only when
        // data has loaded once and that page's adapter holds no rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRefreshAll) {
                    if (isDataInitialized && RouterAria2Activity.this.downloadingListViewAdapter
                            .getCount() == 0) {
                        RouterAria2Activity.this.routerAria2DownloadingTipLayout
                                .setVisibility(View.VISIBLE);
                    } else {
                        RouterAria2Activity.this.routerAria2DownloadingTipLayout
                                .setVisibility(View.GONE);
                    }
                    if (isDataInitialized && RouterAria2Activity.this.downloadFinishListViewAdapter
                            .getCount() == 0) {
                        RouterAria2Activity.this.routerAria2DownloadFinishTipLayout
                                .setVisibility(View.VISIBLE);
                    } else {
                        RouterAria2Activity.this.routerAria2DownloadFinishTipLayout
                                .setVisibility(View.GONE);
                    }
                } else {
                    switch (RouterAria2Activity.this.curShowMode) {
                    case MODE_DOWNLOADING:
                        if (isDataInitialized && RouterAria2Activity.this.downloadingListViewAdapter
                                .getCount() == 0) {
                            RouterAria2Activity.this.routerAria2DownloadingTipLayout
                                    .setVisibility(View.VISIBLE);
                        } else {
                            RouterAria2Activity.this.routerAria2DownloadingTipLayout
                                    .setVisibility(View.GONE);
                        }
                        break;
                    case MODE_DOWNLOAD_FINISH:
                        if (isDataInitialized && RouterAria2Activity.this.downloadFinishListViewAdapter
                                .getCount() == 0) {
                            RouterAria2Activity.this.routerAria2DownloadFinishTipLayout
                                    .setVisibility(View.VISIBLE);
                        } else {
                            RouterAria2Activity.this.routerAria2DownloadFinishTipLayout
                                    .setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        });
    }
}
