/*
 * Shows the cameras that a connected router reports, keeps that list current while the screen is
 * visible, and lets the user open a preview, rename a camera or add a camera user. A background
 * poller started in onResume and stopped in onPause fetches the camera list every few seconds. It
 * also merges each camera's manual-recording flag into that list, pushes the result to the adapter
 * and then recomputes which single state view is visible. Connection callbacks, rename and
 * add-user actions restart, stop or wake that same poller, so the poller's running flag and thread
 * field are the state they all share. Network calls run on worker threads and every view change is
 * posted back with runOnUiThread.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeAddCamUserResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCameraInfo;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeManualStatusResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeSetCameraInfoResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginCmdBaseResponse;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.services.impl.RouterAppManager;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.widget.adapter.RouterDragonEyeAdapter;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * 摄像头列表UI
 *
 */
public class RouterDragonEyeActivity extends BaseXCloudActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, OnDeviceConnectChangedListener,
        OnItemViewClickListener {

    public static final int REQUEST_CODE_SCAN = 1;

    /**
     * Holds this activity itself; it is used as the Context for the adapter and for the intents
     * that open other screens.
     */
    private Context mContext;

    private ImageView reconnectBtnPublic;

    private TextView topBackTitleTxv;
    private TextView cameraNotFoundTxv;
    private TextView cameraListInitTxv;
    private ImageButton topRightBtn;
    private ImageView videoFileBtn;
    private ListView cameraListView;
    private View reconnectLayout;
    private View changeNameView;

    /**
     * Replaced wholesale by each successful poll and cleared on disconnect. It is read on the UI
     * thread by updateDragonEyeListUI to choose between the not-found text and the list.
     */
    private List<RouterDragonEyeCamera> routerDragonEyeCameraList = new ArrayList<RouterDragonEyeCamera>();
    private XProgressDialog xProgressDialog;
    private RouterDragonEyeManager routerDragonEyeManager;
    private RouterDragonEyeAdapter routerDragonEyeAdapter;

    /**
     * The single poll thread; the loop compares itself against this field, so assigning a new
     * thread here makes an older loop exit on its next check.
     */
    private Thread updateDragonEyeListThread;
    /**
     * Set true by startUpdateDragonEyeListThread and false by stopUpdateDragonEyeListThread; the
     * poll loop runs only while it is true.
     */
    private boolean isUpdateDragonEyeListRunning;
    /**
     * False until the poller completes its first pass that reaches the UI update; while false and
     * connected, the "initialising" text is shown instead of the list or the not-found text.
     */
    private boolean isCameraListInited;
    /**
     * Milliseconds the poller sleeps between passes; notifyUpdateDragonEyeList interrupts this
     * sleep to force an early refresh.
     */
    private static final int DRAGON_EYE_LIST_UPDATE_INTERVAL = 5000;

    /**
     * Kept so that addCameraUser can refuse to open a second add-user dialog while one is still
     * showing.
     */
    XAlertDialog addCameraUserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs only after the layout is set, and the views are looked up
        // after that.
        setContentView(R.layout.dragon_eye_camera_list);
        super.onCreate(savedInstanceState);
        routerDragonEyeManager = RouterDragonEyeManager.getInstance();
        mContext = this;
        initView();
        // The flag is reset before the first UI update, so a connected device first shows the
        // initialising text until the poller reports.
        isCameraListInited = false;
        updateDragonEyeListUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Polling runs only while the activity is in the foreground, started here and stopped in
        // onPause.
        startUpdateDragonEyeListThread();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdateDragonEyeListThread();
    }

    /**
     * Looks up the views, attaches this activity as click listener, and builds the adapter with
     * check mode off so that a tap opens a camera instead of selecting it.
     */
    private void initView() {
        changeNameView = findViewById(R.id.changeNameView);
        changeNameView.setOnClickListener(this);
        changeNameView.setVisibility(View.GONE);

        topBackTitleTxv = (TextView) findViewById(R.id.topBackTitleTxv);
        topBackTitleTxv.setText(R.string.router_dragon_eye_title);
        topBackTitleTxv.setOnClickListener(this);

        cameraNotFoundTxv = (TextView) findViewById(R.id.cameraNotFoundTxv);
        cameraNotFoundTxv.setVisibility(View.GONE);

        cameraListInitTxv = (TextView) findViewById(R.id.cameraListInitTxv);
        cameraListInitTxv.setVisibility(View.GONE);

        videoFileBtn = (ImageView) findViewById(R.id.videoFile);
        videoFileBtn.setOnClickListener(this);

        cameraListView = (ListView) findViewById(R.id.cameraListView);
        // The adapter gets the list view and the manager as well as the context; the poller later
        // feeds it through setDataAndUpdateUI.
        routerDragonEyeAdapter = new RouterDragonEyeAdapter(mContext,
                cameraListView, routerDragonEyeManager);
        routerDragonEyeAdapter.setCheckMode(false);
        cameraListView.setAdapter(routerDragonEyeAdapter);
        cameraListView.setOnItemClickListener(this);

        topRightBtn = (ImageButton) findViewById(R.id.topRightBtn);
        topRightBtn.setOnClickListener(this);
        reconnectLayout = findViewById(R.id.reconnectLayout);
        reconnectLayout.setOnClickListener(this);
        reconnectLayout.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one of four states, checked in priority order. Disconnected shows the
     * reconnect layout. Connected but not yet initialised shows the init text. An empty list shows
     * the not-found text. Otherwise the list itself is shown. It is safe to call from the poller
     * thread because the work is posted to the UI thread.
     */
    private void updateDragonEyeListUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disconnection wins over everything else, so the cached list or init state is
                // never shown without a connection.
                if (!global.isConnected()) {
                    cameraListInitTxv.setVisibility(View.GONE);
                    cameraNotFoundTxv.setVisibility(View.GONE);
                    cameraListView.setVisibility(View.GONE);
                    reconnectLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (!isCameraListInited) {
                    cameraListInitTxv.setVisibility(View.VISIBLE);
                    cameraNotFoundTxv.setVisibility(View.GONE);
                    cameraListView.setVisibility(View.GONE);
                    reconnectLayout.setVisibility(View.GONE);
                    return;
                }
                // Example: after a successful poll that returned zero cameras, this branch shows
                // only cameraNotFoundTxv.
                if (routerDragonEyeCameraList.isEmpty()) {
                    cameraListInitTxv.setVisibility(View.GONE);
                    cameraNotFoundTxv.setVisibility(View.VISIBLE);
                    cameraListView.setVisibility(View.GONE);
                    reconnectLayout.setVisibility(View.GONE);
                } else {
                    cameraListInitTxv.setVisibility(View.GONE);
                    cameraNotFoundTxv.setVisibility(View.GONE);
                    cameraListView.setVisibility(View.VISIBLE);
                    reconnectLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wakes the poller early without stopping it. The interrupt breaks its sleep, the
     * InterruptedException is caught, and the loop polls again at once because the running flag is
     * still true.
     */
    private void notifyUpdateDragonEyeList() {
        if (updateDragonEyeListThread != null
                && updateDragonEyeListThread.isAlive()) {
            updateDragonEyeListThread.interrupt();
        }
    }

    /**
     * Stops polling: the flag ends the loop after the current pass, and the interrupt cuts short
     * any sleep in progress. It does nothing when no thread is alive.
     */
    private synchronized void stopUpdateDragonEyeListThread() {
        if (updateDragonEyeListThread != null
                && updateDragonEyeListThread.isAlive()) {
            isUpdateDragonEyeListRunning = false;
            updateDragonEyeListThread.interrupt();
        }
    }

    /**
     * Called from onResume and onDeviceConnected, so repeated calls must not spawn duplicate
     * pollers.
     */
    private synchronized void startUpdateDragonEyeListThread() {
        // A new poller is created only when none is running, so at most one poll loop runs.
        // synchronized keeps start and stop from racing on the thread field.
        if (!isUpdateDragonEyeListRunning || updateDragonEyeListThread == null
                || !updateDragonEyeListThread.isAlive()) {
            this.isUpdateDragonEyeListRunning = true;
            updateDragonEyeListThread = new Thread(new Runnable() {
                // Consecutive failed list fetches tolerated before the cached list is dropped.
                // With 2, the first failure still reuses the previous list and the second clears
                // it.
                private static final int MAX_FAILED_TIMES = 2;
                private int curFailedTimes = 0;

                @Override
                public void run() {
                    // The identity check makes a superseded thread exit even if the running flag
                    // was turned back on for a newer thread.
                    while (isUpdateDragonEyeListRunning && Thread.currentThread() == updateDragonEyeListThread) {
                        RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
                                .getCameraList();
                        // Plugin missing: polling stops for good and a dialog offers only OK,
                        // which closes this screen.
                        if (routerDragonEyeGetCameraListResponse
                                .getResponseType() == RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_INSTALLED) {
                            // Called from the poll thread itself; it clears the flag and
                            // interrupts this thread, and the break below leaves the loop right
                            // away.
                            stopUpdateDragonEyeListThread();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XAlertDialog dialog = new XAlertDialog.Builder(
                                            RouterDragonEyeActivity.this)
                                            .setMessage(R.string.dragon_eye_not_installed)
                                            .setPositiveButton(
                                                    R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            finish();
                                                        }
                                                    }).create();
                                    dialog.show();
                                }
                            });
                            break;
                        } else if (routerDragonEyeGetCameraListResponse
                                .getResponseType() == RouterResponseType.FAILED_PLUGIN_MANAGER_PLUGIN_NOT_RUNNING) {
                            // Plugin installed but not running: the code tries to start it. On
                            // success the loop fetches the list again at once, with no sleep in
                            // between.
                            RouterPluginCmdBaseResponse routerPluginCmdBaseResponse = RouterAppManager
                                    .getInstance().startPlugin(10);
                            // If the start fails, the user is told and OK closes the screen. The
                            // break ends this thread, but the running flag stays true, so a later
                            // start call still creates a new poller because this thread is no
                            // longer alive.
                            if (routerPluginCmdBaseResponse.getResponseType() != RouterResponseType.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XAlertDialog dialog = new XAlertDialog.Builder(
                                                RouterDragonEyeActivity.this)
                                                .setMessage(R.string.dragon_eye_cant_start)
                                                .setPositiveButton(
                                                        R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialogInterface,
                                                                    int i) {
                                                                finish();
                                                            }
                                                        }).create();
                                        dialog.show();
                                    }
                                });
                                break;
                            }
                        } else {
                            // Normal path: a successful fetch replaces the list and resets the
                            // failure counter.
                            if (routerDragonEyeGetCameraListResponse
                                    .isGetSuccess()) {
                                routerDragonEyeCameraList.clear();
                                routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse
                                        .getCameraList();
                                curFailedTimes = 0;
                            } else {
                                // Example: first failure sets the counter to 1 and falls through,
                                // so the old list is reused for this pass. A second failure
                                // reaches 2, resets the counter and clears the list. It then waits
                                // 500 ms and retries, skipping the status merge and the UI update.
                                curFailedTimes++;
                                if (curFailedTimes >= MAX_FAILED_TIMES) {
                                    curFailedTimes = 0;
                                    routerDragonEyeCameraList.clear();
                                    try {
                                        // An interrupt here is only logged; the loop condition
                                        // decides whether polling continues.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                            }
                            // The manual-recording status is fetched on every pass that reaches
                            // this point, including after a single failed fetch.
                            RouterDragonEyeManualStatusResponse routerDragonEyeManualStatusResponse = routerDragonEyeManager
                                    .getManualStatus();
                            if (routerDragonEyeManualStatusResponse
                                    .isManualStatusSuccess()) {
                                List<String> cameraIdList = routerDragonEyeManualStatusResponse
                                        .getCameraIdList();
                                // A camera is flagged as manually recording when its MAC equals
                                // any id in the status list, ignoring letter case. If the status
                                // call fails, the flags are left untouched.
                                for (RouterDragonEyeCamera routerDragonEyeCamera : routerDragonEyeCameraList) {
                                    boolean isRecoding = false;
                                    for (String mac : cameraIdList) {
                                        if (routerDragonEyeCamera.getMac()
                                                .equalsIgnoreCase(mac)) {
                                            isRecoding = true;
                                            break;
                                        }
                                    }
                                    routerDragonEyeCamera
                                            .setManualRecording(isRecoding);
                                }
                            }

                            // Any pass that gets this far marks the list as initialised, even one
                            // that reused the list after a single failure.
                            isCameraListInited = true;
                            // An empty result is not pushed to the adapter; updateDragonEyeListUI
                            // then hides the list view and shows the not-found text instead.
                            if (routerDragonEyeCameraList != null
                                    && !routerDragonEyeCameraList.isEmpty()) {
                                routerDragonEyeAdapter
                                        .setDataAndUpdateUI(routerDragonEyeCameraList);
                            }
                            updateDragonEyeListUI();
                            // A notifyUpdateDragonEyeList interrupt ends this wait early; a stop
                            // interrupt ends it and the loop condition then exits.
                            try {
                                Thread.sleep(DRAGON_EYE_LIST_UPDATE_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            updateDragonEyeListThread.start();
        }
    }

    /**
     * Switches the top bar between enabled and greyed-out icons for online and offline. When
     * online in check mode, the edit button is left as updateCheckModeUI set it.
     */
    private void updateNavigationUI(final boolean isOnLine) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOnLine) {
                    if (!routerDragonEyeAdapter.isCheckMode()) {
                        topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
                        topRightBtn.setFocusable(true);
                        topRightBtn.setEnabled(true);
                        videoFileBtn.setImageResource(R.drawable.top_bar_file_btn_bg);
                    }
                } else {
                    topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_grey);
                    topRightBtn.setFocusable(false);
                    topRightBtn.setEnabled(false);
                    videoFileBtn.setImageResource(R.drawable.dragon_eye_file_grey);
                }
            }
        });
    }

    /**
     * Keeps the top-right icon in step with the adapter's check mode, then refreshes the rename
     * button, which is shown only in check mode.
     */
    private void updateCheckModeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (routerDragonEyeAdapter.isCheckMode()) {
                    topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
                } else {
                    topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
                }
                updateChangeDragonEyeNameUI();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reconnect tries the last login device when a previous device is known. Otherwise it
            // opens MainActivity with a showMode extra set to "showDevice".
            case R.id.reconnectLayout:
                if (global.getPreConnectedDevice() != null) {
                    ConnectionUtil.reConnectWithProgressDialog(global.getLastLoginDeviceKey(), null);
                } else {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.putExtra("showMode", "showDevice");
                    startActivity(mainIntent);
                }
                break;
            // Rename needs one checked camera; without a selection only a short toast is shown.
            case R.id.changeNameView:
                if (routerDragonEyeAdapter.getCheckedDragonEyeCamera() != null) {
                    changeDragonEyeName(routerDragonEyeAdapter
                            .getCheckedDragonEyeCamera());
                } else {
                    XToast.showToast(R.string.dragon_eye_change_not_select_tips, 1000);
                }
                break;
            case R.id.topBackTitleTxv:
                // Polling is stopped before leaving; onPause would also stop it.
                stopUpdateDragonEyeListThread();
                onBackPressed();
                break;
            // Toggles between browse mode, where a tap opens a camera, and check mode, where a tap
            // selects one for renaming.
            case R.id.topRightBtn:
                if (routerDragonEyeAdapter != null) {
                    if (routerDragonEyeAdapter.isCheckMode()) {
                        routerDragonEyeAdapter.setCheckMode(false);
                    } else {
                        routerDragonEyeAdapter.setCheckMode(true);
                    }
                    updateCheckModeUI();
                }
                break;
            case R.id.videoFile: {
                Intent intent = new Intent(mContext,
                        RouterDragonEyeRecordFileActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The rename button is visible only when check mode is on and a camera is checked, so both
     * conditions must be re-evaluated after either changes.
     */
    private void updateChangeDragonEyeNameUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (routerDragonEyeAdapter.isCheckMode()
                        && routerDragonEyeAdapter.getCheckedDragonEyeCamera() != null) {
                    changeNameView.setVisibility(View.VISIBLE);
                } else {
                    changeNameView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows an edit dialog pre-filled with the camera's current name. The accepted name is sent
     * through the manager on a worker thread, with a progress dialog shown meanwhile.
     */
    private void changeDragonEyeName(final RouterDragonEyeCamera camera) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final XAlertDialog dialog = new XAlertDialog.Builder(
                        RouterDragonEyeActivity.this)
                        .setEditMode()
                        .setEditMode(
                                getString(R.string.dragon_eye_camera_change_name_hint_text))
                        .setTitle(R.string.dragon_eye_change_camera_name)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                XAlertDialog thizDialog = (XAlertDialog) dialog;
                                // The raw text is kept so it can be compared with the filtered
                                // result below.
                                String name = thizDialog.getEditText().getText().toString();
                                // Filtering can shorten the name or empty it entirely, for example
                                // "##" becomes "". An empty result returns without sending
                                // anything.
                                final String newName = StringFilter(name);
                                if (TextUtils.isEmpty(newName)) {
                                    // don't allow empty name
                                    return;
                                } else if (!TextUtils.isEmpty(name)) {
                                    // Example: "Cam#1" (5 chars) filters to "Cam1" (4 chars), so
                                    // the user is told that characters were removed, and "Cam1" is
                                    // sent.
                                    if (name.length() > newName.length()) {
                                        XToast.showToast(R.string.dragon_eye_change_name_tips, 0);
                                    }
                                    // A fresh info object carries the new name, while ip, model
                                    // and vendor are copied from the camera so that only the name
                                    // changes.
                                    final RouterDragonEyeCameraInfo routerDragonEyeCameraTempInfo = new RouterDragonEyeCameraInfo();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any progress dialog still showing from an earlier
                                            // request is dismissed before a new one is posted.
                                            if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                                xProgressDialog.dismiss();
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    xProgressDialog = XProgressDialog.show(RouterDragonEyeActivity.this,
                                                            getString(R.string.load_dragon_eye_change_name_text));
                                                }
                                            });
                                            routerDragonEyeCameraTempInfo.setNewName(newName);
                                            routerDragonEyeCameraTempInfo.setNewIp(camera.getIp());
                                            routerDragonEyeCameraTempInfo.setModel(camera.getModel());
                                            routerDragonEyeCameraTempInfo.setVendor(camera.getVendor());
                                            // A blocking call, which is why it runs on this worker
                                            // thread and not on the UI thread.
                                            final RouterDragonEyeSetCameraInfoResponse response = routerDragonEyeManager.setCameraInfo(camera, routerDragonEyeCameraTempInfo);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On success the poller is woken so the new name
                                                    // appears at once, and check mode is turned off,
                                                    // which also hides the rename button.
                                                    if (response.isSetCameraInfoSuccess()) {
                                                        notifyUpdateDragonEyeList();
                                                        routerDragonEyeAdapter.setCheckMode(false);
                                                        updateCheckModeUI();
                                                    } else {
                                                        XToast.showToast(R.string.load_dragon_eye_change_name_failed, 0);
                                                    }
                                                    if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                                        xProgressDialog.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).create();
                EditText editText = dialog.getEditText();
                editText.setText(camera.getName());
                // Input is capped at 10 characters before any filtering happens.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                dialog.show();
            }
        });
    }

    /*******************************************************************************
     * @param str @return * @throws PatternSyntaxException *
     * 去除字符串中的特殊字符，不包括空格 *
     ********************************************************************************/
    public static String StringFilter(String str)
            throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        // Removes each listed ASCII and full-width punctuation character, then trims the ends;
        // spaces inside the name are kept. Example: " My Cam! " becomes "My Cam".
        return str.replaceAll(regEx, "").trim();
    }

    /**
     * On connect the state view is refreshed and polling restarts; the start call does nothing if
     * a poller is already alive.
     */
    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        updateDragonEyeListUI();
        startUpdateDragonEyeListThread();
    }

    /**
     * On disconnect polling stops and every cached result is dropped, so a later reconnect shows
     * the init text until the first poll completes.
     */
    @Override
    public void onDeviceDisconnect() {
        stopUpdateDragonEyeListThread();
        isCameraListInited = false;
        routerDragonEyeCameraList.clear();
        // The emptied list is pushed to the adapter explicitly, because the poller never pushes an
        // empty list.
        routerDragonEyeAdapter.setDataAndUpdateUI(routerDragonEyeCameraList);
        updateDragonEyeListUI();
    }

    /**
     * Asks for an account and password for a camera and sends them through the manager. On success
     * the dialog closes and the camera preview opens.
     */
    private void addCameraUser(final RouterDragonEyeCamera camera) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guard against stacking dialogs when the item is tapped again while one is open.
                if (addCameraUserDialog == null || !addCameraUserDialog.isShowing()) {
                    View dialogView = getLayoutInflater().inflate(R.layout.dragon_eye_camera_adduser, null);
                    final EditText accountET = (EditText) dialogView.findViewById(R.id.dragonEyeAccount);
                    final EditText pwdET = (EditText) dialogView.findViewById(R.id.dragonEyePwd);
                    final TextView errorTV = (TextView) dialogView.findViewById(R.id.errorNotice);
                    // INVISIBLE rather than GONE keeps the error line's space reserved, so the
                    // dialog does not resize when the error appears.
                    errorTV.setVisibility(View.INVISIBLE);
                    XAlertDialog.Builder builder = new XAlertDialog.Builder(RouterDragonEyeActivity.this);
                    builder.setTitle(R.string.dragon_eye_camera_add_user_title);
                    builder.setContentView(dialogView);
                    // Auto-dismiss is off so the dialog stays open after a validation failure or a
                    // failed request; cancel and success dismiss it explicitly.
                    builder.setAutoDismiss(false);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final XAlertDialog thizDialog = (XAlertDialog) dialogInterface;
                            final String account = accountET.getText().toString().trim();
                            final String pwd = pwdET.getText().toString().trim();
                            // Both fields are trimmed. An empty account or password only moves
                            // focus to that field; nothing is sent.
                            if (TextUtils.isEmpty(account)) {
                                accountET.requestFocus();
                            } else if (TextUtils.isEmpty(pwd)) {
                                pwdET.requestFocus();
                            } else {
                                // The add request blocks, so it runs off the UI thread, and the
                                // result is handled back on the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final RouterDragonEyeAddCamUserResponse response = routerDragonEyeManager.addCameraUser(camera, account, pwd);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success the poller is woken to refresh the
                                                // camera's state, and the same camera object is
                                                // passed to the preview as the "camera" extra.
                                                if (response.isAddSuccess()) {
                                                    thizDialog.dismiss();
                                                    notifyUpdateDragonEyeList();
                                                    updateCheckModeUI();
                                                    Intent intent = new Intent(mContext, RouterDragonEyePreviewActivity.class);
                                                    intent.putExtra("camera", camera);
                                                    startActivity(intent);
                                                } else {
                                                    // On failure the dialog stays open with the error
                                                    // line shown, so the user can correct the input and
                                                    // retry.
                                                    errorTV.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    });
                    addCameraUserDialog = builder.create();
                    addCameraUserDialog.show();
                }
            }
        });
    }

    /**
     * In browse mode the camera's active value picks the action: 1 opens the preview, 0 shows a
     * not-online toast, and any other value opens the add-user dialog. In check mode the tap only
     * selects the row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        RouterDragonEyeCamera camera = (RouterDragonEyeCamera) routerDragonEyeAdapter
                .getItem(position);
        if (!routerDragonEyeAdapter.isCheckMode()) {
            if (camera.getActive() == 1) {
                Intent intent = new Intent(mContext,
                        RouterDragonEyePreviewActivity.class);
                intent.putExtra("camera", camera);
                startActivity(intent);
            } else if (camera.getActive() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        XToast.showToast(R.string.dragon_eye_camera_not_online, 0);
                    }
                });
            } else {
                addCameraUser(camera);
            }
        } else {
            // Selecting a row can change whether the rename button should be visible, so it is
            // recomputed right after.
            routerDragonEyeAdapter.checkDragonEyeCamera(position);
            updateChangeDragonEyeNameUI();
        }
    }

    /**
     * A click inside a row view may change the checked camera, so the rename button's visibility
     * is recomputed.
     */
    @Override
    public void onItemViewClick(AdapterView<?> parent, View view, int position) {
        updateChangeDragonEyeNameUI();
    }

}
