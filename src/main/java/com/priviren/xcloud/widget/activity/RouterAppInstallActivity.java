/*
 * Shows the router's installable plugin list and installs one plugin on tap, limited by the
 * router's free space. onCreate builds the views and reads the current space, and onResume loads
 * the list on a worker thread and hands it to the adapter on the UI thread. A tap on a row's
 * install button goes through onItemButtonListener to pluginInstall, which sends the install
 * request off the UI thread; on success it reloads the installed plugin IDs through loadRouter and
 * marks the row as installed. A separate polling thread, refreshPluginsInstallStatus, reads status
 * for the plugin IDs kept in installPlugins (ID to list position) and redraws those rows through
 * refreshInstallStatusUI until the map is empty or polling stops. Row views are found through tags
 * made of a fixed prefix plus the list position.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalled;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledApps;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatus;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatusList;
import com.priviren.xcloud.interfaces.OnItemViewClickListener;
import com.priviren.xcloud.services.impl.RouterAppManager;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.adapter.RouterAppInstallListAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RouterAppInstallActivity extends BaseXCloudActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the caller passes a serializable List<String> of plugin IDs;
     * onCreate reads it into listPluginIds.
     */
    public static final String ROUTERAPPKEY = "routerappkey";

    private ListView routerAppListView;
    
    /**
     * Maps plugin ID to its row position in the list. While it holds any entry, the item listener
     * refuses new installs. The polling thread copies its keys under a lock on this map, and the
     * status handlers remove entries under the same lock.
     */
    private HashMap<Integer, Integer> installPlugins = new HashMap<Integer, Integer>();
    
    private RouterAppInstallListAdapter routerPluginInstallListAdapter;
    
    private XProgressDialog progressDialog;
    
    private Thread pludinInstallThread;
    
    private TextView routerSpaceTxv;
    
    private TextView noDataTxv;
    
    /**
     * Set after an install succeeds; onBackPressed then returns result code 8 so the caller can
     * tell that the installed set changed.
     */
    private boolean needRefreshList = false;
    
    private Thread refreshInstallStatusThread = null;
    
    /**
     * Router free space in bytes, derived from the gigabyte figure in refreshSpaceInfo; the item
     * listener compares an item's size against it before installing.
     */
    private long optUsableSize = 0L;
    
    /**
     * True during the first status pass after initStatusInfo; while set, failure toasts are
     * suppressed and uninstall statuses drop their entry. It is cleared after one UI update or one
     * error report.
     */
    private boolean isInitStatus = false;
    
    /**
     * Loop condition of the polling thread; volatile because the UI thread (onDestroy) clears it
     * while the worker reads it.
     */
    private volatile boolean refreshStatus = false;
    
    /**
     * Key of the connected router, passed to the status query; reset to "" when the device
     * disconnects or is not a router.
     */
    private String routerUUID = "";
    
    /**
     * Plugin IDs handed to the adapter with each list refresh; replaced by the intent extra in
     * onCreate, and the list from loadRouter goes to the adapter directly.
     */
    private List<String> listPluginIds = new ArrayList<String>();
    
    private DeviceDiskInfo devDiskInfo;
    
    private Animation loadAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and initView runs after both, because initView
        // reads topTitleTxv from the base class and looks up views in this layout.
        setContentView(R.layout.router_app_install_layout);
        super.onCreate(savedInstanceState);
        initView();
        
        // Leaves straight away when no router is connected; initView has already run, so the views
        // exist even on this path.
        if (!isRouter()) {
            finish();
            return;
        }
        
        // Safe to dereference because isRouter returned true only when a connected device exists.
        routerUUID = global.getCurConnectedDevice().getKey();
        
        loadAnim = AnimationUtils.loadAnimation(this, R.anim.loading_unlimit_anim);
        
        // Uses the cached disk info (false), so no fresh remote fetch happens during creation;
        // routerSpaceTxv must already be bound by initView.
        refreshSpaceInfo(false);
        
        routerPluginManager = RouterAppManager.getInstance();
        // Unchecked cast of the intent extra; if the caller did not supply it, listPluginIds
        // becomes null and that null is what the adapter later receives.
        listPluginIds = (List<String>)getIntent().getSerializableExtra(ROUTERAPPKEY);
    }

    /***
     * 修改已安装的插件,都重新刷新页面，刷新路由器的空间信息
     * @param needToGetNow :立即获取数据
     */
    private void refreshSpaceInfo(boolean needToGetNow) {
        
        // true fetches fresh disk info from the router (used after an install), false reuses the
        // copy cached on the connected device.
        if (needToGetNow) {
            devDiskInfo = ConnectionUtil.getRemoteDevDiskSpaceInfoAndRefresh();
        } else {
            devDiskInfo = global.getCurConnectedDevice() == null ? null : global
                    .getCurConnectedDevice().getDevDiskInfo();
        }
        
        // Missing disk info counts as zero free space, which makes every install fail the size
        // check in the item listener.
        double d = devDiskInfo == null ? 0d : devDiskInfo.getRouterOptUsableSize();
        // Converts gigabytes to bytes, e.g. 1.5 becomes 1.5 * 1073741824 = 1610612736, then
        // truncates to long; the same value is recomputed into l for the label text.
        optUsableSize = (long) (d * 1024 * 1024 * 1024);
        long l = (long) (d * 1024 * 1024 * 1024);
        routerSpaceTxv.setText(getString(R.string.router_space_bottom_text,
                FileUtil.formateFileSizeUnit(l)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on every resume, so returning from another screen shows the current
        // plugin set.
        loadPlugins();
    }

    /***
     * 让对话框超时
     * @param show
     * @param time
     */
    private void timeoutDismiss(final XProgressDialog show, long time) {
        // Each call makes its own Timer; the task fires once after time milliseconds and posts the
        // dismiss to the UI thread, because dialogs must be touched there.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Harmless if the dialog was already closed by the normal result path,
                        // since it only dismisses a dialog that is still showing.
                        if (show != null && show.isShowing()) {
                            show.dismiss();
                        }
                    }
                });
            }
        };
        timer.schedule(task, time);
    }

    private void loadPlugins() {
        // Closes a loading dialog left from an earlier call, e.g. a quick pause and resume, so
        // that only one is on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = XProgressDialog.show(this, getString(R.string.router_app_list_loading_msg));
        // Ten-second cap, so the dialog closes even if the worker thread never reports back.
        timeoutDismiss(progressDialog, 10000);
        
        Thread loadPluginsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                
                // Network call on the worker thread; the result may be null, and that counts as
                // failure below.
                final RouterPluginManagerInstalled routerInstalledPluginListAll = routerPluginManager
                        .getRouterInstalledPluginListAll();
                
                // Success means a non-null response with error code 0; any other code shows the
                // failure text even if apps were returned.
                final boolean isSuccess = (routerInstalledPluginListAll != null
                        && routerInstalledPluginListAll.getErrorcode() == 0) ? true : false;
                
                final List<RouterPluginManagerInstalledApps> appsList = routerInstalledPluginListAll == null ? null
                        : routerInstalledPluginListAll.getApps();
                Iterator<RouterPluginManagerInstalledApps> iterator = appsList == null ? null
                        : appsList.iterator();
                // Filters on the worker thread before anything is posted, so the UI thread only
                // ever sees the filtered list.
                while (iterator != null && iterator.hasNext()) {
                    RouterPluginManagerInstalledApps apps = iterator.next();
                    String appName = getString(R.string.xunlei_name);
                    final int indexOf = apps.getApp_name().indexOf(appName);
                    // Drops an app only when both hold: its name contains the xunlei_name string
                    // and its ID is "2". Either match alone keeps it.
                    if (indexOf >= 0 && "2".equals(apps.getApp_id())) {
                        iterator.remove();
                    }
                }
                
                // The posted block is the single place the dialog is closed normally, and it picks
                // one of three views: the list, the empty-list text, or the load-failure text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A successful but empty (or null) app list shows the not-exist text
                        // instead of an empty list.
                        if (isSuccess) {
                            if (appsList != null && !appsList.isEmpty()) {
                                noDataTxv.setVisibility(View.GONE);
                                routerAppListView.setVisibility(View.VISIBLE);
                                routerPluginInstallListAdapter.setPluginsIds(listPluginIds);
                                routerPluginInstallListAdapter.setDataAndUpdateUI(appsList);
                            } else {
                                noDataTxv.setText(getString(R.string.not_exist_plugin_list_text));
                                noDataTxv.setVisibility(View.VISIBLE);
                                routerAppListView.setVisibility(View.GONE);
                            }
                        } else {
                            noDataTxv.setText(getString(R.string.get_can_install_plugins_failed));
                            noDataTxv.setVisibility(View.VISIBLE);
                            routerAppListView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        loadPluginsThread.start();
        
    }

    /***
     * @name : initStatusInfo
     * @description : 已不用
     * @param resultList
     **/
    @Deprecated
    private void initStatusInfo(final List<RouterPluginManagerPlugin> resultList) {
        // Returns before starting any thread when there is nothing to scan.
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        
        Thread refreshStatusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (RouterPluginManagerPlugin routerPluginManagerPlugin : resultList) {
                    RouterPluginManagerPlugin.PluginOnlineStatus pluginOnlineStatus = routerPluginManagerPlugin
                            .getPluginOnlineStatus();
                    // The running count is each plugin's position in resultList and is stored as
                    // its row position. Because the map is cleared before each put, at most one
                    // entry (the last online plugin) is left when the loop ends.
                    if (pluginOnlineStatus == RouterPluginManagerPlugin.PluginOnlineStatus.STATUS_ONLINE) {
                        installPlugins.clear();
                        installPlugins.put(routerPluginManagerPlugin.getPluginID(), count);
                    }
                    count++;
                }
                // Both flags are set before polling starts: refreshStatus keeps the loop running,
                // and isInitStatus makes the first pass silent.
                refreshStatus = true;
                isInitStatus = true;
                refreshPluginsInstallStatus();
            }
        });
        refreshStatusThread.start();
    }

    /**
     * Removes from routerAllPluginList, in place, every plugin whose ID appears in
     * routerPluginList, and returns that same list object. For example, all [1,2,3] and installed
     * [2] gives [1,3].
     */
    private List<RouterPluginManagerPlugin> getUnInstallPlugins(
            List<RouterPluginManagerPlugin> routerAllPluginList,
            List<RouterPluginManagerPlugin> routerPluginList) {
        // With nothing installed, the full list is returned unchanged, which may itself be null.
        if (routerPluginList == null || routerPluginList.isEmpty()) {
            return routerAllPluginList;
        }
        // An empty or null full list returns null rather than an empty list.
        if (routerAllPluginList == null || routerAllPluginList.isEmpty()) {
            return null;
        }
        // Nested scan costing the product of the two list sizes; duplicate IDs in either list are
        // all removed.
        for (RouterPluginManagerPlugin routerPluginManagerPlugin : routerPluginList) {
            int routerPluginId = routerPluginManagerPlugin.getPluginID();
            Iterator<RouterPluginManagerPlugin> routerPluginManagerPluginIterator = routerAllPluginList
                    .iterator();
            while (routerPluginManagerPluginIterator.hasNext()) {
                RouterPluginManagerPlugin pluginManagerPlugin = routerPluginManagerPluginIterator
                        .next();
                if (routerPluginId == pluginManagerPlugin.getPluginID()) {
                    routerPluginManagerPluginIterator.remove();
                }
            }
        }
        return routerAllPluginList;
    }

    /***
     * 是否连接了路由器
     * @return
     */
    private boolean isRouter() {
        boolean isRouter = false;
        // No connected device counts as not a router; otherwise the device type value decides.
        if (global.getCurConnectedDevice() == null) {
            isRouter = false;
        } else {
            Device.DeviceType deviceType = global.getCurConnectedDevice().getDeviceType();
            isRouter = Device.DeviceType.isRouter(deviceType.getValue());
        }
        return isRouter;
    }
    
    /**新增功能管理器*/
    private RouterAppManager routerPluginManager;

    /**
     * Binds views and the adapter; the adapter takes the ListView itself as well as this activity.
     */
    private void initView() {
        topTitleTxv.setText(getString(R.string.router_app_install_title));
        topTitleTxv.setOnClickListener(this);
        
        routerAppListView = (ListView) findViewById(R.id.routerAppListView);
        routerSpaceTxv = (TextView) findViewById(R.id.routerSpaceTxv);
        noDataTxv = (TextView) findViewById(R.id.noDataTxv);
        
        routerPluginInstallListAdapter = new RouterAppInstallListAdapter(this, routerAppListView);
        
        // 设置适配器
        routerAppListView.setAdapter(routerPluginInstallListAdapter);
        
        // The adapter reports install-button taps to this listener with the row position.
        routerPluginInstallListAdapter.setOnItemButtonListener(onItemButtonListener);
    }

    /***
     * 路由器插件安装按钮，插件为即将安装的插件
     */
    private OnItemViewClickListener onItemButtonListener = new OnItemViewClickListener() {
        public void onItemViewClick(AdapterView<?> currentListView, View view, int position) {
            
            // Ignores taps with a negative position or when no device is connected.
            if (position < 0 || global.getCurConnectedDevice() == null) {
                return;
            }
            
            // Only one tracked install at a time: any entry left in installPlugins blocks a new
            // one with a toast.
            if (installPlugins != null && !installPlugins.isEmpty()) {
                XToast.showToast(R.string.xrouter_cannot_install_msg_tip, Toast.LENGTH_SHORT);
                return;
            }
            
            RouterPluginManagerInstalledApps apps = (RouterPluginManagerInstalledApps) routerPluginInstallListAdapter
                    .getItem(position);
            
            if (apps == null) {
                return;
            }
            // 安装插件
            String app_id = apps.getApp_id();
            int size = apps.getSize();
            String url = apps.getUrl();
            
            // Compares the item's size with the free bytes; for example, a size of 2000000000
            // against 1610612736 free shows the space toast and sends nothing.
            if (size > optUsableSize) {
                XToast.showToast(R.string.xrouter_plugin_install_space_not_enough_tip,
                        Toast.LENGTH_SHORT);
                return;
            }
            
            // The install call takes an array of IDs, and a tap always sends exactly one.
            String[] plgins = { app_id };
            
            pluginInstall(plgins, position, url);
        }
    };

    @Override
    public void onBackPressed() {
        // Code 8 is only set when an install succeeded; otherwise the default result stays in
        // place.
        if (needRefreshList) {
            setResult(8);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops thumbnail loads owned by the application-wide loader instance before the views go
        // away.
        AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();
        
        // Clearing refreshStatus ends the loop at its next check, and the interrupt cuts short a
        // pending sleep; the loop catches the InterruptedException, then sees the flag is false
        // and exits.
        if (refreshInstallStatusThread != null && refreshInstallStatusThread.isAlive()) {
            refreshStatus = false;
            refreshInstallStatusThread.interrupt();
        }
        super.onDestroy();
    }

    private Thread loadRouterThread;

    /***
     * 
     * @param routerBaseResponse
     *            :安装插件响应
     * @param installImg
     *            :安装图形显示的界面
     * @param installInfo
     *            :安装信息显示的视图
     * @param show
     *            :安装窗口
     */
    public void loadRouter(final RouterBaseResponse routerBaseResponse, final ImageView installImg,
            final TextView installInfo, final XProgressDialog show) {
        // Only one reload thread runs at a time; a call while it is alive is ignored, and that
        // leaves the dialog to the 30-second timeout.
        if (loadRouterThread == null || !loadRouterThread.isAlive()) {
            
            loadRouterThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the installed ID list as strings, from the router's plugin list, so
                    // the adapter can mark installed rows.
                    List<String> pluginsIds = new ArrayList<String>();
                    RouterPluginManagerInstalledList installList = RouterUbusManager.getInstance()
                            .getRouterPluginInfo();
                    
                    List<RouterPluginManagerPlugin> pluginList = installList.getPluginList();
                    for (RouterPluginManagerPlugin plugin : pluginList) {
                        pluginsIds.add(plugin.getPluginID() + "");
                    }

                    // Called from the worker thread, before the UI update is posted.
                    routerPluginInstallListAdapter.setPluginsIds(pluginsIds);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The row switches to the success text only while the install dialog
                            // is still showing; if the timeout already closed it, the row keeps
                            // its installing look.
                            if (routerBaseResponse != null && show != null && show.isShowing()) {
                                show.dismiss();
                                if (installImg != null) {
                                    installImg.setVisibility(View.GONE);
                                    installImg.clearAnimation();
                                }
                                if (installInfo != null) {
                                    installInfo.setVisibility(View.VISIBLE);
                                    installInfo.setTextColor(getResources().getColor(
                                            R.color.router_app_install_tip_color));
                                    installInfo
                                            .setText(getString(R.string.xrouter_plugin_intall_success_status_text));
                                }
                            }
                        }
                    });
                }
            });
            loadRouterThread.start();
        }
    }

    /***
     * 安装插件
     * @param plgins
     *            :插件号
     * @param position
     *            :插件在列表中的位置，用于更新UI
     * @param url
     *            :安装插件的链接
     */
    public void pluginInstall(final String[] plgins, final int position, final String url) {
        // The dialog is created before the row is looked up, so it appears at once on the tap.
        final XProgressDialog show = XProgressDialog.show(this,
                getString(R.string.xrouter_plugin_intalling_text));
        // findViewWithTag finds only rows currently laid out with that position tag; a row
        // scrolled out of view gives null, which is why every view use below is null-checked.
        final Button installBtn = ((Button) routerAppListView.findViewWithTag("installBtn"
                + position));
        final TextView installInfo = ((TextView) routerAppListView.findViewWithTag("installInfo"
                + position));
        final ImageView installImg = ((ImageView) routerAppListView.findViewWithTag("installImg"
                + position));
        
        // Puts the row into its installing state (button hidden, spinning image, info text) before
        // the request is sent.
        if (installBtn != null) {
            installBtn.setVisibility(View.GONE);
        }
        if (installImg != null) {
            installImg.setImageResource(R.drawable.loading_public);
            installImg.setVisibility(View.VISIBLE);
            installImg.setAnimation(loadAnim);
        }
        if (installInfo != null) {
            installInfo.setVisibility(View.VISIBLE);
            installInfo.setTextColor(getResources().getColor(R.color.router_app_install_tip_color));
            installInfo.setText(getString(R.string.xrouter_plugin_intalling_text));
        }
        // Thirty-second cap on the dialog, independent of the result path.
        timeoutDismiss(show, 30000); // 30s超时
        // If an earlier install thread is still alive, no new request is started, although the row
        // above has already switched to the installing look.
        if (pludinInstallThread == null || !pludinInstallThread.isAlive()) {
            pludinInstallThread = new Thread() {
                @Override
                public void run() {
                    // Blocking network call on the worker thread; it uses the device key read at
                    // this moment, not routerUUID.
                    final RouterBaseResponse routerBaseResponse = routerPluginManager
                            .installRouterPlugin(global.getCurConnectedDevice().getKey(), plgins,
                                    url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dereferences the response directly, so this path expects
                            // installRouterPlugin to return a non-null response.
                            if (routerBaseResponse.isSuccess()) {
                                needRefreshList = true;
                                refreshSpaceInfo(true);
                                loadRouter(routerBaseResponse, installImg, installInfo, show);
                            } else {
                                // Failure leaves the button hidden and shows the failed text in
                                // the error color, so the row cannot be retried until the list is
                                // reloaded.
                                if (show != null && show.isShowing()) {
                                    show.dismiss();
                                }
                                if (installBtn != null) {
                                    installBtn.setVisibility(View.GONE);
                                }
                                if (installInfo != null) {
                                    installInfo.setVisibility(View.VISIBLE);
                                    installInfo.setTextColor(getResources().getColor(
                                            R.color.router_app_install_error_color));
                                    installInfo
                                            .setText(getString(R.string.xrouter_plugin_install_failed_text));
                                }
                                if (installImg != null) {
                                    installImg.setVisibility(View.GONE);
                                    installImg.clearAnimation();
                                }
                            }
                        }
                    });
                    
                }
            };
            pludinInstallThread.start();
        }
    }

    /**
     * True only when at least one plugin is tracked and polling is active.
     */
    private boolean hasPluginIsInstall() {
        if (installPlugins == null || installPlugins.isEmpty()) {
            return false;
        }
        if (!refreshStatus) {
            return false;
        }
        return true;
    }

    private void refreshPluginsInstallStatus() {
        // At most one polling thread; a call while one is alive does nothing.
        if (refreshInstallStatusThread == null || !refreshInstallStatusThread.isAlive()) {
            refreshInstallStatusThread = new Thread(new Runnable() {
                // Counts consecutive failed status reads; a success resets it to zero.
                private int getStatusFailedTime = 0;
                private int failedMaxTime = 5;
                @Override
                public void run() {
                    
                    // Ends on any of four conditions: refreshStatus is cleared elsewhere, the map
                    // becomes empty, failures exceed the limit, or the status list comes back
                    // empty.
                    while (refreshStatus) {
                        if (installPlugins == null || installPlugins.isEmpty()) {
                            refreshStatus = false;
                            break;
                        }
                        Object[] pluginObj = null;
                        // Copies the keys under the map lock so that removals made on the UI
                        // thread cannot disturb the copy; the IDs are then unboxed into an Integer
                        // array for the query.
                        synchronized (installPlugins) {
                            pluginObj = installPlugins.keySet().toArray();
                        }
                        
                        Integer[] pluginIds = new Integer[pluginObj.length];
                        for (int i = 0; i < pluginObj.length; i++) {
                            pluginIds[i] = (Integer) pluginObj[i];
                        }
                        
                        RouterPluginManagerStatusList routerPluginManagerStatusList = routerPluginManager
                                .getRouterPluginInstallStatus(routerUUID, pluginIds);

                        // Expects a non-null status list from the query on every call.
                        if (routerPluginManagerStatusList.isSuccess()) {
                            getStatusFailedTime = 0;
                        } else {
                            //获取状态连续失败超过failedMaxTime次，则更新界面（不过也是把相应视图还原到原始状态，界面显示效果一样）
                            if (getStatusFailedTime > failedMaxTime) {
                                // With failedMaxTime 5, failures one to six raise the counter from
                                // 0 to 6 with a one-second sleep each, and the seventh consecutive
                                // failure sees 6 > 5 and gives up here.
                                refreshInstallStatusGetError();
                                refreshStatus = false;
                                break;
                            } else {
                                getStatusFailedTime++;
                                //如果失败睡眠1s重新获取数据
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                        }
                        
                        List<RouterPluginManagerStatus> routerPluginManagerStatuses = routerPluginManagerStatusList
                                .getRouterPluginManagerStatusList();
                        // An empty status list ends the loop without clearing refreshStatus or the
                        // tracked map.
                        if (routerPluginManagerStatuses == null
                                || routerPluginManagerStatuses.isEmpty()) {
                            break;
                        }
                        
                        refreshInstallStatusUI(routerPluginManagerStatuses);
                        
                        try {
                            // Polls every three seconds; the interrupt from onDestroy lands here
                            // or in the one-second retry sleep.
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        }
                    }
                    
                }
            });
            refreshInstallStatusThread.start();
        }
        
    }

    /***
     * 获取最新的安装路由器插件状态，但失败
     */
    private void refreshInstallStatusGetError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and walks the stored positions to put each tracked row
                // back to its idle state, with the button visible and the info text and image
                // hidden.
                Iterator<Integer> ite = installPlugins.values().iterator();
                Button installBtn = null;
                TextView installInfo = null;
                ImageView installImg = null;
                while (ite.hasNext()) {
                    int position = ite.next();
                    installBtn = ((Button) routerAppListView.findViewWithTag("installBtn"
                            + position));
                    installInfo = ((TextView) routerAppListView.findViewWithTag("installInfo"
                            + position));
                    installImg = ((ImageView) routerAppListView.findViewWithTag("installImg"
                            + position));
                    // Unlike the install path, these lookups are used without null checks, so a
                    // tracked row that is not laid out at this point makes this call throw.
                    installBtn.setVisibility(View.VISIBLE);
                    installInfo.setVisibility(View.GONE);
                    installImg.setVisibility(View.GONE);
                    installImg.clearAnimation();
                }
                
                // The error toast is shown only for polls started after the first pass; during the
                // first pass it is skipped and the flag is cleared.
                if (!isInitStatus) {
                    XToast.showToast(R.string.xrouter_get_plugin_info_error_tip, Toast.LENGTH_SHORT);
                } else {
                    isInitStatus = false;
                }
                // Clearing the map releases the single-install lock, so the user can tap install
                // again.
                synchronized (installPlugins) {
                    installPlugins.clear();
                }
            }
        });
    }

    /***
     * 获取最新的安装路由器插件状态
     * @param routerPluginManagerStatuses
     */
    synchronized private void refreshInstallStatusUI(
            final List<RouterPluginManagerStatus> routerPluginManagerStatuses) {
        
        // Nothing is posted for an empty batch, so isInitStatus stays set until a non-empty batch
        // or an error arrives.
        if (routerPluginManagerStatuses == null || routerPluginManagerStatuses.isEmpty()) {
            return;
        }
        
        // The method lock only covers posting the runnable; the body runs later on the UI thread,
        // where removals from the map take their own lock.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                Button installBtn = null;
                TextView installInfo = null;
                ImageView installImg = null;
                for (RouterPluginManagerStatus routerPluginManagerStatus : routerPluginManagerStatuses) {
                    int pluinId = routerPluginManagerStatus.getPluinId();
                    RouterPluginManagerPlugin.PluginInstallStatus pluginInstallStatus = routerPluginManagerStatus
                            .getPluginInstallStatus();
                    // Statuses for IDs not tracked in the map are skipped; the map value gives the
                    // row position whose tagged views are updated.
                    if (installPlugins.containsKey(pluinId)) {
                        int position = installPlugins.get(pluinId);
                        installBtn = ((Button) routerAppListView
                                .findViewWithTag("installBtn" + position));
                        installInfo = ((TextView) routerAppListView.findViewWithTag("installInfo"
                                + position));
                        installImg = ((ImageView) routerAppListView.findViewWithTag("installImg"
                                + position));
                        // Downloading and installing show a spinner with text; success shows the
                        // complete image; each failure restores the button; uninstall results only
                        // matter during the first pass.
                        switch (pluginInstallStatus) {
                            case STATUS_DOWNLOADING:
                                installBtn.setVisibility(View.GONE);
                                installInfo.setVisibility(View.VISIBLE);
                                installInfo.setTextColor(getResources().getColor(
                                        R.color.router_app_install_tip_color));
                                installInfo
                                        .setText(getString(R.string.xrouter_plugin_is_downloading_status_text));
                                installImg.setImageResource(R.drawable.loading_public);
                                installImg.startAnimation(loadAnim);
                                installImg.setVisibility(View.VISIBLE);
                                break;
                            case STATUS_INSTALLING:
                                installBtn.setVisibility(View.GONE);
                                installInfo.setVisibility(View.VISIBLE);
                                installInfo.setTextColor(getResources().getColor(
                                        R.color.router_app_install_tip_color));
                                installInfo
                                        .setText(getString(R.string.xrouter_plugin_installing_status_text));
                                installImg.setImageResource(R.drawable.loading_public);
                                installImg.startAnimation(loadAnim);
                                installImg.setVisibility(View.VISIBLE);
                                break;
                            // Success is the only case that refreshes the space and marks the list
                            // for a refresh on exit.
                            case STATUS_SUCCESS_INSTALL:
                                installBtn.setVisibility(View.GONE);
                                installInfo.setVisibility(View.VISIBLE);
                                installInfo.setTextColor(getResources().getColor(
                                        R.color.router_app_install_tip_color));
                                installInfo
                                        .setText(getString(R.string.xrouter_plugin_intall_success_status_text));
                                installImg.setImageResource(R.drawable.sync_complete_img);
                                installImg.clearAnimation();
                                installImg.setVisibility(View.VISIBLE);
                                // refreshSpaceInfo(true) runs while the map lock is held, and
                                // updates both optUsableSize and the space label.
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                    refreshSpaceInfo(true);
                                    needRefreshList = true;
                                }
                                break;
                            // Every install or download failure case removes its entry, so the row
                            // can be retried, and toasts only after the first pass.
                            case STATUS_FAILED_INSTALL:
                                installBtn.setVisibility(View.VISIBLE);
                                installInfo.setVisibility(View.GONE);
                                installImg.setVisibility(View.GONE);
                                installImg.clearAnimation();
                                //初始化时不显示安装失败消息
                                if (!isInitStatus) {
                                    XToast.showToast(R.string.xrouter_plugin_install_failed_text,
                                            Toast.LENGTH_SHORT);
                                }
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                }
                                break;
                            case STATUS_FAILED_DOWNLOAD_NET_ERROR:
                                installBtn.setVisibility(View.VISIBLE);
                                installInfo.setVisibility(View.GONE);
                                installImg.setVisibility(View.GONE);
                                installImg.clearAnimation();
                                //初始化时不显示安装失败消息
                                if (!isInitStatus) {
                                    XToast.showToast(R.string.xrouter_plugin_install_failed_text,
                                            Toast.LENGTH_SHORT);
                                }
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                }
                                break;
                            case STATUS_FAILED_NOT_ENOUGH_SPACE:
                                installBtn.setVisibility(View.VISIBLE);
                                installInfo.setVisibility(View.GONE);
                                installImg.setVisibility(View.GONE);
                                installImg.clearAnimation();
                                //初始化时不显示安装失败消息
                                if (!isInitStatus) {
                                    XToast.showToast(
                                            R.string.xrouter_install_failed_space_not_enough_tip,
                                            Toast.LENGTH_SHORT);
                                }
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                }
                                break;
                            case STATUS_FAILED_DOWNLOAD:
                                installBtn.setVisibility(View.VISIBLE);
                                installInfo.setVisibility(View.GONE);
                                installImg.setVisibility(View.GONE);
                                installImg.clearAnimation();
                                //初始化时不显示安装失败消息
                                if (!isInitStatus) {
                                    XToast.showToast(R.string.xrouter_plugin_install_failed_text,
                                            Toast.LENGTH_SHORT);
                                }
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                }
                                break;
                            case STATUS_FAILED_DISK_NOT_MOUNT:
                                installBtn.setVisibility(View.VISIBLE);
                                installInfo.setVisibility(View.GONE);
                                installImg.setVisibility(View.GONE);
                                installImg.clearAnimation();
                                //初始化时不显示安装失败消息
                                if (!isInitStatus) {
                                    XToast.showToast(
                                            R.string.xrouter_no_sdcard_plugin_install_failed_tip,
                                            Toast.LENGTH_SHORT);
                                }
                                synchronized (installPlugins) {
                                    installPlugins.remove(pluinId);
                                }
                                break;
                            // Uninstall results drop the entry only during the first pass; in
                            // later passes the entry stays and keeps being polled.
                            case STATUS_SUCCESS_UNINSTALL:
                                // 仅在初始化状态时移除
                                if (isInitStatus) {
                                    synchronized (installPlugins) {
                                        installPlugins.remove(pluinId);
                                    }
                                }
                                break;
                            case STATUS_FAILED_UNINSTALL:
                                // 仅在初始化状态时移除
                                if (isInitStatus) {
                                    synchronized (installPlugins) {
                                        installPlugins.remove(pluinId);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    
                }
                // Clearing the flag after the first batch means that any failure reported later
                // does show its toast.
                if (isInitStatus) {
                    isInitStatus = false;
                }
            }
        });
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        super.onDeviceConnected(curConnectedDevice, isReconnect);
        // Tracks reconnects so that the polling query targets the router now connected, or an
        // empty key for a non-router device.
        if (isRouter()) {
            routerUUID = curConnectedDevice.getKey();
        } else {
            routerUUID = "";
        }
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        // An empty key is sent to later status queries until a router connects again.
        routerUUID = "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title text doubles as a back button, and it goes through onBackPressed so that
            // result code 8 is still set.
            case R.id.topTitleTxv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
