/*
 * Shows the devices connected to the current router, marks which entry is this phone, and keeps
 * the list refreshed while the screen is visible. initData reads the router's product type to pick
 * between two router queries, then schedules a one-off refresh on a background thread. That
 * refresh fills the adapter, updates the count label through runOnUiThread, and starts a second
 * thread that re-queries the router every refreshRouterSpeedInterval milliseconds. onResume starts
 * that polling thread, and onPause and onDeviceDisconnect stop it. Both threads share the
 * isXiaoYun choice, the routerManger instance and the adapter with the UI thread.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.basic.RouterConnectDevice;
import com.priviren.xcloud.domain.router.basic.RouterConnectDeviceNew;
import com.priviren.xcloud.domain.router.basic.RouterConnectedDeviceList;
import com.priviren.xcloud.domain.router.basic.RouterConnectedDeviceNewList;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.type.RouterType;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.RouterDeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RouterDeviceManagerActivity extends BaseXCloudActivity implements
        OnDeviceConnectChangedListener, View.OnClickListener {

    /**
     * Key under which every device entry is tagged true when its MAC matches this phone's MAC, and
     * false otherwise.
     */
    public final static String USER_DATA_KEY_IS_HOST = "isHost";
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; it is used only for the delayed first refresh.
     */
    private Handler handler = new Handler();

    private ListView routerManagerDeviceListView;
    private RouterDeviceListAdapter routerDeviceListAdapter;
    private RouterManger routerManger;
    private TextView routerManagerDeviceCountTxv;
    private ImageButton routerManagerDeviceRefreshImgBtn;
    private Animation refreshDeviceAnimation;

    /**
     * Set true before the refresh thread starts and false when it finishes;
     * refrehDeviceRefreshButtonAnimOnUI reads it to choose between spinning and stopping the
     * button.
     */
    private boolean isRefreshingDevice;
    /**
     * Loop condition of the polling thread; stopUpdateConnectedDeviceListSpeed clears it so the
     * loop ends after its current pass.
     */
    private boolean isRunningUpdateConnectedSpeed;

    /**
     * Pause in milliseconds after each polling pass, so one cycle lasts the router request time
     * plus 2000 ms.
     */
    private int refreshRouterSpeedInterval = 2000;
    /**
     * At most one polling thread runs at a time; startUpdateConnectedDeviceListSpeed only replaces
     * this reference once the old thread has died.
     */
    private Thread connectedDeviceListSpeedThread;
    /**
     * Same rule for the one-off refresh: a new refresh is ignored while this thread is still
     * alive.
     */
    private Thread routerConnectedDeviceListThread;

    /**
     * Chooses which router query and device type both threads use; initData sets it before any
     * thread is started.
     */
    private boolean isXiaoYun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base class's onCreate runs, and views are looked up only
        // after both calls.
        setContentView(R.layout.xrouter_device_manager_layout);
        super.onCreate(savedInstanceState);
        // The manager must exist before initData, because getCurRouterDeviceModel reads the
        // router's basic info from it.
        routerManger = RouterManger.getInstance(getApplicationContext());
        initView();
        initData();
    }

    private void initView() {
        topTitleTxv.setText(getString(R.string.router_device_manager_title));

        routerManagerDeviceCountTxv = (TextView) findViewById(R.id.routerManagerDeviceCountTxv);
        routerManagerDeviceListView = (ListView) findViewById(R.id.routerManagerDeviceListView);
        routerManagerDeviceRefreshImgBtn = (ImageButton) findViewById(R.id.routerManagerDeviceRefreshImgBtn);
        routerManagerDeviceRefreshImgBtn.setOnClickListener(this);
        // Loaded once and reused; each refresh resets it before starting it again.
        refreshDeviceAnimation = AnimationUtils.loadAnimation(this,
                R.anim.public_rotate_anim);
    }

    /**
     * Sets isXiaoYun to false only when the product type equals the value of RY1, RY1A or RY02,
     * and to true for any other value. A null product type matches none of the three equals
     * checks, so it also gives true.
     */
    private void getCurRouterDeviceModel() {
        String productType = routerManger.getRouterBasicInfo().getProductType();
        if (RouterType.RY1.GetRouterTypeValue().equals(productType)
                || RouterType.RY1A.GetRouterTypeValue().equals(productType) ||
                RouterType.RY02.GetRouterTypeValue().equals(productType)) {
            isXiaoYun = false;
        } else {
            isXiaoYun = true;
        }

    }

    private void initData() {
        // The adapter gets the list view as well as the context, and is attached before any data
        // arrives, so the list starts empty.
        routerDeviceListAdapter = new RouterDeviceListAdapter(this,
                routerManagerDeviceListView);
        routerManagerDeviceListView.setAdapter(routerDeviceListAdapter);
        getCurRouterDeviceModel();
        // The adapter is told the same isXiaoYun flag, which matches the device type that both
        // threads will later pass to setDataAndUpdateUI.
        routerDeviceListAdapter.setXiaoYun(isXiaoYun);
        // The first refresh runs 500 ms later on the UI thread. By then onResume has usually
        // started the polling thread already, so the refresh's own call to
        // startUpdateConnectedDeviceListSpeed finds it alive and does nothing.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshRouterConnectedDeviceList();
            }
        }, 500);
    }

    /**
     * Synchronized so that a button click and a connection callback arriving together cannot both
     * pass the isAlive check and start two refresh threads.
     */
    private synchronized void refreshRouterConnectedDeviceList() {
        if (routerConnectedDeviceListThread == null || !routerConnectedDeviceListThread.isAlive()) {
            isRefreshingDevice = true;
            // Starts the spinner before the thread exists; both branches below clear the flag and
            // call this again when they finish.
            refrehDeviceRefreshButtonAnimOnUI();
            routerConnectedDeviceListThread = new Thread() {
                @Override
                public void run() {

                    // Both branches follow the same steps and differ only in the router query and
                    // the device class.
                    if (!isXiaoYun) {
                        final RouterConnectedDeviceList routerConnectedDeviceList = routerManger
                                .getRouterConnectedDeviceList();
                        if (routerConnectedDeviceList.isSuccess()) {
                            List<RouterConnectDevice> routerConnectDeviceList = routerConnectedDeviceList
                                    .getRouterConnectDeviceList();
                            // The local MAC is requested with colon separators, and the comparison
                            // below ignores case, so only letter case may differ between the two
                            // strings. If it is null, every device is tagged false.
                            String localDeviceMac = SystemUtil
                                    .getDeviceMac(":", RouterDeviceManagerActivity.this);
                            final List<RouterConnectDevice> resultRouterDeviceList = new ArrayList<RouterConnectDevice>();
                            for (RouterConnectDevice routerConnectDevice : routerConnectDeviceList) {
                                String deviceMac = routerConnectDevice.getMac();

                                if (localDeviceMac != null && localDeviceMac.equalsIgnoreCase(deviceMac)) {
                                    // 本机
                                    routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST, true);
                                } else {
                                    // 其他设备
                                    routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST, false);
                                }

                                resultRouterDeviceList.add(routerConnectDevice);
                            }
                            // The list is handed to the adapter from this worker thread, while the
                            // count label is set separately through runOnUiThread.
                            routerDeviceListAdapter.setDataAndUpdateUI(resultRouterDeviceList);
                            // Polling starts only after a successful first load; a failed refresh
                            // leaves polling as it was.
                            startUpdateConnectedDeviceListSpeed();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routerManagerDeviceCountTxv.setText(getString(
                                            R.string.router_connect_device_count,
                                            resultRouterDeviceList.size()));
                                }
                            });
                        } else {
                            // On failure the label shows 0 and the adapter gets an empty list, so
                            // entries from an earlier load are not left on screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routerManagerDeviceCountTxv.setText(getString(
                                            R.string.router_connect_device_count, 0));
                                }
                            });
                            routerDeviceListAdapter.setDataAndUpdateUI(new ArrayList<RouterConnectDevice>());
                        }
                        // Reached on both success and failure, so the spinner always stops once
                        // the query returns.
                        isRefreshingDevice = false;
                        refrehDeviceRefreshButtonAnimOnUI();
                    } else {
                        final RouterConnectedDeviceNewList routerConnectedDeviceList = routerManger
                                .getRouterDeviceInfo();
                        if (routerConnectedDeviceList.isSuccess()) {
                            List<RouterConnectDeviceNew> routerConnectDeviceList = routerConnectedDeviceList
                                    .getRouterConnectDeviceList();
                            String localDeviceMac = SystemUtil
                                    .getDeviceMac(":", RouterDeviceManagerActivity.this);
                            final List<RouterConnectDeviceNew> resultRouterDeviceList = new ArrayList<RouterConnectDeviceNew>();
                            for (RouterConnectDeviceNew routerConnectDevicNew : routerConnectDeviceList) {
                                String deviceMac = routerConnectDevicNew.getMac();
                                if (localDeviceMac != null && localDeviceMac.equalsIgnoreCase(deviceMac)) {
                                    // 本机
                                    routerConnectDevicNew.setUserData(USER_DATA_KEY_IS_HOST, true);
                                } else {
                                    // 其他设备
                                    routerConnectDevicNew.setUserData(USER_DATA_KEY_IS_HOST, false);
                                }
                                resultRouterDeviceList.add(routerConnectDevicNew);
                            }
                            routerDeviceListAdapter.setDataAndUpdateUI(resultRouterDeviceList);
                            startUpdateConnectedDeviceListSpeed();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routerManagerDeviceCountTxv.setText(getString(
                                            R.string.router_connect_device_count,
                                            resultRouterDeviceList.size()));
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routerManagerDeviceCountTxv.setText(getString(
                                            R.string.router_connect_device_count, 0));
                                }
                            });
                            routerDeviceListAdapter.setDataAndUpdateUI(new ArrayList<RouterConnectDeviceNew>());
                        }
                        isRefreshingDevice = false;
                        refrehDeviceRefreshButtonAnimOnUI();
                    }

                }
            };

            routerConnectedDeviceListThread.start();
        }
    }

    /**
     * Posts to the UI thread because callers include the refresh thread. clearAnimation and reset
     * both run before startAnimation, so a spin already in progress restarts from its first frame.
     */
    private void refrehDeviceRefreshButtonAnimOnUI() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isRefreshingDevice) {
                    routerManagerDeviceRefreshImgBtn.clearAnimation();
                    refreshDeviceAnimation.reset();
                    routerManagerDeviceRefreshImgBtn.startAnimation(refreshDeviceAnimation);
                } else {
                    routerManagerDeviceRefreshImgBtn.clearAnimation();
                    refreshDeviceAnimation.reset();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the refresh button is handled here; while a refresh thread is alive, further
            // clicks have no effect.
            case R.id.routerManagerDeviceRefreshImgBtn:
                refreshRouterConnectedDeviceList();
                break;
            default:
                break;
        }

    }

    /**
     * Synchronized with the stop method so the flag and thread reference change together. If the
     * previous thread is still alive, for example finishing a pass after a stop, this call does
     * nothing and leaves the flag as it is.
     */
    private synchronized void startUpdateConnectedDeviceListSpeed() {
        if (connectedDeviceListSpeedThread == null || !connectedDeviceListSpeedThread.isAlive()) {
            isRunningUpdateConnectedSpeed = true;
            connectedDeviceListSpeedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass repeats the refresh query but never touches the spinner.
                    while (isRunningUpdateConnectedSpeed) {
                        if (!isXiaoYun) {
                            final RouterConnectedDeviceList routerConnectedDeviceList = routerManger
                                    .getRouterConnectedDeviceList();
                            // A failed poll keeps what is on screen and retries after the usual
                            // sleep, unlike the one-off refresh, which clears the list.
                            if (routerConnectedDeviceList.isSuccess()) {
                                List<RouterConnectDevice> routerConnectDeviceList = routerConnectedDeviceList
                                        .getRouterConnectDeviceList();
                                String localDeviceMac = SystemUtil
                                        .getDeviceMac(":", RouterDeviceManagerActivity.this);
                                final List<RouterConnectDevice> resultRouterDeviceList = new ArrayList<RouterConnectDevice>();
                                for (RouterConnectDevice routerConnectDevice : routerConnectDeviceList) {
                                    String deviceMac = routerConnectDevice.getMac();
                                    if (localDeviceMac != null && localDeviceMac.equalsIgnoreCase(deviceMac)) {
                                        // 本机
                                        routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST, true);
                                    } else {
                                        // 其他设备
                                        routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST, false);
                                    }

                                    resultRouterDeviceList.add(routerConnectDevice);
                                }
                                routerDeviceListAdapter.setDataAndUpdateUI(resultRouterDeviceList);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        routerManagerDeviceCountTxv.setText(getString(
                                                R.string.router_connect_device_count,
                                                resultRouterDeviceList.size()));
                                    }
                                });
                            }
                            // An interrupt from stopUpdateConnectedDeviceListSpeed ends this sleep
                            // early; the loop then ends because the flag is already false.
                            try {
                                Thread.sleep(refreshRouterSpeedInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } else {
                            final RouterConnectedDeviceNewList routerConnectedDeviceList = routerManger
                                    .getRouterDeviceInfo();
                            // Same steps as the branch above, using the query and device class
                            // that go with isXiaoYun being true.
                            if (routerConnectedDeviceList.isSuccess()) {
                                List<RouterConnectDeviceNew> routerConnectDeviceList = routerConnectedDeviceList
                                        .getRouterConnectDeviceList();
                                String localDeviceMac = SystemUtil.getDeviceMac(":",
                                        RouterDeviceManagerActivity.this);
                                final List<RouterConnectDeviceNew> resultRouterDeviceList = new ArrayList<RouterConnectDeviceNew>();
                                for (RouterConnectDeviceNew routerConnectDevice : routerConnectDeviceList) {
                                    String deviceMac = routerConnectDevice.getMac();

                                    if (localDeviceMac != null &&
                                            localDeviceMac.equalsIgnoreCase(deviceMac)) {
                                        // 本机
                                        routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST,
                                                true);
                                    } else {
                                        // 其他设备
                                        routerConnectDevice.setUserData(USER_DATA_KEY_IS_HOST,
                                                false);
                                    }
                                    resultRouterDeviceList.add(routerConnectDevice);
                                }
                                routerDeviceListAdapter.setDataAndUpdateUI(resultRouterDeviceList);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        routerManagerDeviceCountTxv.setText(getString(
                                                R.string.router_connect_device_count,
                                                resultRouterDeviceList.size()));
                                    }
                                });
                            }
                            try {
                                Thread.sleep(refreshRouterSpeedInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            connectedDeviceListSpeedThread.start();
        }
    }

    /**
     * Clears the flag before interrupting, so a thread woken from its sleep sees false and leaves
     * the loop instead of polling again.
     */
    private synchronized void stopUpdateConnectedDeviceListSpeed() {
        if (connectedDeviceListSpeedThread != null
                && connectedDeviceListSpeedThread.isAlive()) {
            isRunningUpdateConnectedSpeed = false;
            connectedDeviceListSpeedThread.interrupt();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops whenever the screen is paused, and onResume starts it again.
        stopUpdateConnectedDeviceListSpeed();
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        // A new connection triggers a full refresh, which also restarts polling if it is not
        // running.
        refreshRouterConnectedDeviceList();
    }

    @Override
    public void onDeviceDisconnect() {
        // Polling is stopped first so that a pass in progress does not refill the list after the
        // clear; the label is then reset to 0 on the UI thread.
        stopUpdateConnectedDeviceListSpeed();
        routerDeviceListAdapter.clearDataAndUpdateUI();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                routerManagerDeviceCountTxv.setText(getString(
                        R.string.router_connect_device_count, 0));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is fetched again from getInstance before polling restarts.
        routerManger = RouterManger.getInstance(getApplicationContext());
        startUpdateConnectedDeviceListSpeed();
    }
}
