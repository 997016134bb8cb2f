/*
 * Shows the signed-in user's bound PCs with their online status and lets the user reload the list.
 * onResume turns the end of the description text into a link to a help page and then starts a
 * refresh, unless the user is a tourist or there is no user. refreshDeviceList runs
 * getCurUserDeviceList on a background thread. That method merges the local binding table with the
 * server's online list, filters out some device types, writes the result back to the database and
 * returns it to the adapter. The activity registers with Global as a connection listener in
 * onCreate and unregisters in onDestroy: a disconnect triggers a full refresh, while a connect
 * only redraws.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.PCDeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.PCDevice.PCDeviceOnlineStatus;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.RemoteSwitchAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteSwitchActivity extends BaseActivity implements OnPCConnectChangedListener, View.OnClickListener {
    private PCDeviceSqliteHelper pcDeviceSqliteHelper;
    private PCDeviceConnectedWithUserSqliteHelper pcDeviceConnectedWithUserSqliteHelper;
    private ListView deviceListView;
    private RemoteSwitchAdapter deviceManageAdapter;
    private Global global;
    private View noDataLayout;
    private TextView dMdescTxv;
    private View refreshBtn;
    /**
     * Holds the running refresh; refreshDeviceList starts a new one only when this is null or has
     * finished, so repeated taps during a refresh are ignored.
     */
    Thread refreshDeviceThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and initView relies on topTitleTxv, which
        // BaseActivity provides.
        setContentView(R.layout.remote_switch_layout);
        super.onCreate(savedInstanceState);
        pcDeviceSqliteHelper = new PCDeviceSqliteHelper(this);
        pcDeviceConnectedWithUserSqliteHelper = new PCDeviceConnectedWithUserSqliteHelper(this);
        initView();
        // global must be set before onResume runs, because onResume and the refresh thread read it
        // without a null check.
        global = Global.getInstance();
        // Paired with the unregister in onDestroy, so Global stops calling back into a destroyed
        // activity.
        Global.getInstance().registerOnPCConnectChangedListener(this);
    }

    private void initView() {
        topTitleTxv.setText(R.string.main_screen_pc_on_off);
        deviceListView = (ListView) findViewById(R.id.deviceListView);
        deviceManageAdapter = new RemoteSwitchAdapter(this);
        deviceListView.setAdapter(deviceManageAdapter);
        noDataLayout = findViewById(R.id.noDataLayout);
        dMdescTxv = (TextView) findViewById(R.id.DMdescTxv);
        refreshBtn = findViewById(R.id.rightBtn);
        refreshBtn.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        // Closes the two database helpers opened in onCreate.
        if (pcDeviceSqliteHelper != null) {
            pcDeviceSqliteHelper.close();
        }
        if (pcDeviceConnectedWithUserSqliteHelper != null) {
            pcDeviceConnectedWithUserSqliteHelper.close();
        }
        Global.getInstance().unregisterOnPCConnectChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPCConnected(PCDevice pcDevice, boolean succ) {
        // Callbacks from Global may arrive off the main thread, so the adapter redraw is posted
        // with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceManageAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPCDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A disconnect changes which device counts as current, so the whole list is
                // rebuilt rather than just redrawn.
                refreshDeviceList();
            }
        });
    }

    /**
     * 最好在工作线程用
     */
    private List<PCDevice> getCurUserDeviceList() {
        List<PCDevice> deviceList = new ArrayList<PCDevice>();
        PCDeviceSqliteHelper deviceSqliteHelper = null;
        try {
            // A separate helper is opened for the write-back below and closed in finally; reads go
            // through the field helper.
            deviceSqliteHelper = new PCDeviceSqliteHelper(this);
            User user = global.getUser();
            // Returns the empty list with no network or database work.
            if (user == null || global.isTourist()) {
                return deviceList;
            }
            deviceList = pcDeviceConnectedWithUserSqliteHelper.getPCDeviceByUserName(global.getUser().getUserName());

            // The login result picks the branch: SUCCESS and FAILED_NO_DEVICE use the server's
            // online list, and any other result falls back to local data and shows a toast.
            LoginResult loginResult = ConnectionUtil.connectServer(getApplicationContext(), user.getUserName(), user.getPassword());
            if (loginResult == LoginResult.SUCCESS || loginResult == LoginResult.FAILED_NO_DEVICE) {
                List<PCDevice> dataList = ConnectionUtil.getDeviceList();
                //设置ip和port
                if (dataList != null && !dataList.isEmpty()) {
                    for (PCDevice curPcDevice : deviceList) {
                        if (dataList.isEmpty()) {
                            curPcDevice.setIp("");
                            curPcDevice.setPort(0);
                            curPcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                        } else {
                            // A bound device ends up ONLINE only if some online entry has the same
                            // key. Mismatches before the match are overwritten when the match is
                            // found. For example, with online list [A, B] and bound device B, A
                            // sets it OFFLINE, then B sets it ONLINE with B's IP and port, and the
                            // loop breaks.
                            for (PCDevice onlinePcDevice : dataList) {
                                if (curPcDevice.getKey().equals(onlinePcDevice.getKey())) {
                                    curPcDevice.setIp(onlinePcDevice.getIp());
                                    curPcDevice.setPort(onlinePcDevice.getPort());
                                    curPcDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                                    break;
                                } else {
                                    curPcDevice.setIp("");
                                    curPcDevice.setPort(0);
                                    curPcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                                    continue;
                                }
                            }
                        }
                    }
                    //绑定的关系已解除,但设备依然创建连接
                    List<PCDevice> tempDeviceList = new ArrayList<PCDevice>();
                    // Online devices whose key is not in the bound list are appended as ONLINE.
                    // contains on tempDeviceList relies on PCDevice.equals to skip duplicates.
                    for (PCDevice onlinePcDevice : dataList) {
                        boolean isDeviceSame = false;
                        for (PCDevice curPcDevice : deviceList) {
                            if (onlinePcDevice.getKey().equals(curPcDevice.getKey())) {
                                isDeviceSame = true;
                                break;
                            }
                        }
                        if (!isDeviceSame) {
                            onlinePcDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                            if (!tempDeviceList.contains(onlinePcDevice)) {
                                tempDeviceList.add(onlinePcDevice);
                            }
                        }
                    }
                    // 绑定的关系已解除,但设备依然创建连接 end;
                    deviceList.addAll(tempDeviceList);
                } else {
                    // The server gave no online list. Only Global's current device stays ONLINE,
                    // keeping its IP and port, and every other device is cleared to OFFLINE. If
                    // there is no current device, the key is null, equals never matches, and all
                    // devices go offline.
                    String curPcDeviceKey = global.getCurPCDevice() == null ? null : global.getCurPCDevice().getKey();
                    for (PCDevice curPcDevice : deviceList) {
                        if (curPcDevice.getKey().equals(curPcDeviceKey)) {
                            curPcDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                        } else {
                            curPcDevice.setIp("");
                            curPcDevice.setPort(0);
                            curPcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                        }
                    }
                }
            } else {
                String curPcDeviceKey = global.getCurPCDevice() == null ? null : global.getCurPCDevice().getKey();
                for (PCDevice curPcDevice : deviceList) {
                    if (curPcDevice.getKey().equals(curPcDeviceKey)) {
                        curPcDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                    } else {
                        curPcDevice.setIp("");
                        curPcDevice.setPort(0);
                        curPcDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                    }
                }

                // This runs on the refresh thread, so the toast is posted through mHandler to
                // reach the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastExp.makeText(RemoteSwitchActivity.this, R.string.device_manager_refresh_device_failed_tip,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            //NAS设备不显示
            List<PCDevice> dataList = new ArrayList<PCDevice> ();
            // An ONLINE device is kept only if it is Global's current device and its type is not
            // one of those listed; a device with any other status is kept unless its type is
            // listed. For example, an ONLINE device that is not current (including one appended
            // above) is dropped, while an OFFLINE device of an unlisted type is kept. A null
            // status or type throws, and the catch below returns the list unfiltered.
            for (int i = 0, size = deviceList.size(); i < size; i++) {
                PCDevice pcDevice = deviceList.get(i);
                final String pcDeviceKey = pcDevice.getKey();

                final PCDeviceOnlineStatus pcDeviceOnlineStatus = pcDevice.getStatus();
                switch (pcDeviceOnlineStatus) {
                    case ONLINE:
                        PCDevice currentPcDevice = Global.getInstance().getCurPCDevice();
                        if (currentPcDevice != null && currentPcDevice.getKey().equals(pcDeviceKey)) {
                            DeviceType deviceType = pcDevice.getDeviceType();
                             switch (deviceType) {
                                case THECUS:
                                case LINUX:
                                case SYNOLOGY:
                                case QNAP:
                                case ASUS:
                                case XROUTER:
                                    break;
                                default:
                                    dataList.add(pcDevice);
                                    break;
                            }
                        }
                        break;
                    default:
                        DeviceType deviceType = pcDevice.getDeviceType();
                        switch (deviceType) {
                            case THECUS:
                            case LINUX:
                            case SYNOLOGY:
                            case QNAP:
                            case ASUS:
                            case XROUTER:
                                break;
                            default:
                                dataList.add(pcDevice);
                                break;
                        }
                        break;
                }
            }
            // The filtered result is copied back into the same list, so the returned reference is
            // the one that was filled in.
            deviceList.clear();
            deviceList.addAll(dataList);

            // Saves each kept device's status, IP and port to the local database; dropped devices
            // are not updated.
            for (PCDevice pcDevice : deviceList) {
                deviceSqliteHelper.update(pcDevice);
            }
        } catch (Exception e) {
            // Any failure is only printed, and the caller gets deviceList as it stood at that
            // point, possibly partly updated.
            e.printStackTrace();
        } finally {
            if (deviceSqliteHelper != null) {
                deviceSqliteHelper.close();
            }
        }
        return deviceList;
    }


    /**
     * 刷新设备列表的可见性
     */
    private void refreshDeviceListViewVisible(final List<PCDevice> pCDeviceList) {
        // Called from the refresh thread, so the visibility change is posted to the UI thread. A
        // null or empty list shows the no-data layout instead of the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pCDeviceList == null || pCDeviceList.isEmpty()) {
                    deviceListView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    deviceListView.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The right-hand title button is the refresh button.
        switch (v.getId()) {
            case R.id.rightBtn:
                refreshDeviceList();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The description view is rebuilt on every resume so its link follows the current system
        // language.
        if (dMdescTxv != null) {
            String contentStr;
            final String urlString;

            // For ZH the description resource is used without a format argument; TW and every
            // other language pass their URL into it.
            Language language = SystemUtil.getSystemLanguage(Language.EN);
            switch (language) {
                case ZH:
                    contentStr = getString(R.string.device_manager_desc);
                    urlString = "http://vendor.example/faq.html?L=cn";
                    break;
                case TW:
                    contentStr = getString(R.string.device_manager_desc, "http://vendor.example/faq.html?L=tw");
                    urlString = "http://vendor.example/faq.html?L=tw";
                    break;
                default:
                    contentStr = getString(R.string.device_manager_desc, "http://vendor.example/about.html?page=4&L=en");
                    urlString = "http://vendor.example/about.html?page=4&L=en";
                    break;
            }

            // 最后4个字符作为链接
            final String title = contentStr.substring(contentStr.length() - 4, contentStr.length());

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(RemoteSwitchActivity.this, WebActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("url", urlString);
                    startActivity(intent);
                }
            };

            // Without LinkMovementMethod, taps on the ClickableSpan would not reach onClick.
            dMdescTxv.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableString spannableString = new SpannableString(contentStr);
            // The span uses the same last-four-character range as title, so the visible link text
            // and the page title match.
            spannableString.setSpan(clickableSpan, spannableString.length() - 4, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            dMdescTxv.setText(spannableString);

            // ClickableSpan draws its text in the paint's linkColor by default, so setting it here
            // colors the link.
            int color = getResources().getColor(R.color.top_text_checked_color);
            dMdescTxv.getPaint().linkColor = color;
        }

        // Tourists and the no-user case get an empty list straight away, which shows the no-data
        // layout without contacting the server.
        if (!global.isTourist() && global.getUser() != null) {
            refreshDeviceList();
        } else {
            List<PCDevice> dataList = new ArrayList<PCDevice>();
            deviceManageAdapter.setDataAndUpdateUI(dataList);
            refreshDeviceListViewVisible(dataList);
        }

    }

    public void refreshDeviceList() {
        //refreshButton 加载刷新图片
        if (refreshDeviceThread == null || refreshDeviceThread.isAlive() == false) {
            // A full turn around the button's centre every 550 ms, repeated until the thread
            // clears it when it finishes.
            RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(550);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);

            refreshBtn.startAnimation(animation);

            refreshDeviceThread = new Thread() {
                @Override
                public void run() {
                    // With no user the list is left unchanged, but the animation is still cleared
                    // below.
                    if (global.getUser() != null) {
                        List<PCDevice> dataList = getCurUserDeviceList();

                        // When the current connection is of type TYPE_NOT_AUTHENTICATION, that
                        // device is removed from the displayed list. The code expects
                        // getCurPCDevice to be non-null whenever isConnected is true.
                        if (global.isConnected() && global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_NOT_AUTHENTICATION) {
                            PCDevice curUseConnectedPCDevice = global.getCurPCDevice();
                            for (Iterator<PCDevice> iterator = dataList.iterator(); iterator.hasNext();) {
                                PCDevice dataListPCDevice = iterator.next();
                                if (curUseConnectedPCDevice.getKey().equals(dataListPCDevice.getKey())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                        // The adapter gets the final list first, then the list or the no-data
                        // layout is shown depending on whether it is empty.
                        deviceManageAdapter.setDataAndUpdateUI(dataList);
                        refreshDeviceListViewVisible(dataList);
                    }

                    // View changes must run on the UI thread, so stopping the spinner is posted
                    // there. It runs on every path, including when there is no user.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshBtn.clearAnimation();
                        }
                    });
                }
            };
            // getCurUserDeviceList does network and database work, so it runs on this thread
            // rather than the UI thread.
            refreshDeviceThread.start();
        }
    }
}
