/*
 * Shows the plugins installed on the connected router, the router's usable storage space, and
 * entry points to install new plugins or open a plugin's details. Each onResume runs
 * getRouterPluginList on a background thread, which loads the installed list from the router,
 * resolves the router's product type, loads the server catalog for that type into the static map,
 * updates the list UI, and then asks the server for version comparisons that the adapter shows as
 * update state. Results from the install or detail screens, and storage mount changes, rerun the
 * same loading. The static catalog fields outlive this screen and are read by other classes
 * through the two public static getters.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.router.basic.RouterBasicInfo;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerAllPluginList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformRequest;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformVersion;
import com.priviren.xcloud.services.impl.RouterAppManager;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.widget.adapter.RouterAppListAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 路由器插件管理页面
 */
public class RouterAppManagerActivity extends BaseXCloudActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**路由器应用安装界面需要刷新结果码*/
    public static final int NEED_REFRESH_RESULTCODE = 8;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell whether
     * the install screen or the detail screen returned.
     */
    private final int requestInstallCode = 0, requestDetailCode = 1;
    private ImageButton installAppBtn;
    /**应用列表*/
    private ListView routerAppListView;
    private TextView routerSpaceTxv, noDataTxv;
    private XProgressDialog progressDialog;
    /**标记是否正在获取数据*/
    private volatile boolean isGetData = false;
    /**插件列表*/
    private List<RouterPluginManagerPlugin> routerPluginManagerPluginList = null;
    /**路由器应用更新适配器*/
    private RouterAppListAdapter routerPluginListAdapter;
    private RouterAppManager routerPluginManager;
    /**
     * Last catalog fetched from the server, kept static so it stays readable through
     * getRouterPluginManagerAllPluginList after this activity is gone.
     */
    private static RouterPluginManagerAllPluginList routerPluginManagerAllPluginList;

    /**
     * 服务器插件集合
     */
    private static HashMap<Integer,RouterPluginManagerPlugin> routerPluginManagerPluginServerHashMap = new HashMap<Integer,RouterPluginManagerPlugin>();

    /**
     * Written on refreshSpaceInfo's worker thread and read in the runnable it posts to the UI
     * thread.
     */
    private DeviceDiskInfo devDiskInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate and initView runs after it, so the view lookups
        // in initView, including the inherited title view, act on this layout.
        setContentView(R.layout.router_app_manager_layout);
        super.onCreate(savedInstanceState);
        initView();

        // A non-router device ends the screen, but the lines below still run in this call because
        // finish does not return early.
        if (!isRouter()) {
            finish();
        }
        refreshRemoteStorageStatusOnUI();
        routerPluginManager = RouterAppManager.getInstance();
    }

    /**
     * When needToGetNow is true, fresh disk info is fetched from the device; otherwise the copy
     * cached on the connected device is used, and null if no device is connected.
     */
    private void refreshSpaceInfo(final boolean needToGetNow) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (needToGetNow)
                    devDiskInfo = ConnectionUtil.getRemoteDevDiskSpaceInfoAndRefresh();
                else
                    devDiskInfo = global.getCurConnectedDevice() == null ? null : global.getCurConnectedDevice().getDevDiskInfo();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The usable size is multiplied by 1024 three times, so it is read as
                        // gigabytes and turned into bytes; for example, 1.5 becomes 1,610,612,736
                        // bytes. Missing disk info shows as 0.
                        long sizeByte = (long) ((devDiskInfo == null ? 0.0 : devDiskInfo.getRouterOptUsableSize()) * 1024l * 1024 * 1024);
                        routerSpaceTxv.setText(getString(R.string.router_space_bottom_text, FileUtil.formateFileSizeUnit(sizeByte)));
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, which also covers the first display after onCreate.
        getRouterPluginList();
    }

    /**
     * 判断是否为路由
     */
    private boolean isRouter() {
        return global.getCurConnectedDevice() == null ? false : Device.DeviceType.isRouter(global.getCurConnectedDevice().getDeviceType().getValue());
    }

    /**
     * 0.获取服务器路由器插件列表并显示UI（并从路由器端获取是否已加载该插件）
     * 1.处理路由器端返回的当前插件列表集合数据并显示UI
     * 2.检测各插件是否更新
     */
    private void getRouterPluginList() {
        if (!isGetData) {
            // A new dialog is created only when none is showing, so repeated calls do not stack
            // dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = XProgressDialog.show(RouterAppManagerActivity.this,
                        getString(R.string.router_app_list_loading_msg));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            /**10秒后关闭进度框*/
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
                }
            };
            // The timer dismisses the dialog after 10 seconds even if loading is still running, so
            // a slow router or server does not block the screen forever; the load itself carries
            // on and still updates the list.
            timer.schedule(task, 10 * 1000);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    isGetData = true;
                    Device curPC = global.getCurConnectedDevice();
                    // With no connected device the UUID is null, and it is passed to
                    // getRouterInstalledPluginList as null.
                    String routerUUID = curPC == null ? null : curPC.getKey();
                    final RouterPluginManagerInstalledList pluginList =
                            routerPluginManager.getRouterInstalledPluginList(routerUUID);

                    RouterManger routerManger = RouterManger.getInstance(getApplicationContext());
                    RouterBasicInfo routerBasicInfo;
                    String productType = null;
                    int count = 0;
                    int maxCount = 5;
                    // Asks for the router's basic info until a successful reply carries a
                    // non-empty product type. Count starts at 0 and the loop runs while count <=
                    // 5, so there are at most 6 tries; if all fail, productType stays null and
                    // that null is sent to the catalog request.
                    do {
                        routerBasicInfo = routerManger.getRouterBasicInfo();
                        if (routerBasicInfo != null && routerBasicInfo.isSuccess() && !TextUtils.isEmpty(productType = routerBasicInfo.getProductType())) {
                            break;
                        }
                        count++;
                    } while (count <= maxCount);

                    // The catalog is stored even if the request failed, so the static getter can
                    // return a failed or null result.
                    routerPluginManagerAllPluginList = routerPluginManager.getRouterAllPluginFromCenterServer(productType);
                    // The static map is filled from the server list. Entries are added or
                    // replaced by plugin id and never removed here.
                    if (routerPluginManagerAllPluginList != null && routerPluginManagerAllPluginList.isSuccess()) {
                        setServerPluginList(routerPluginManagerAllPluginList);
                    }

                    if (pluginList != null && pluginList.isSuccess()) {
                        // On failure the previous list is kept, so an earlier successful result
                        // can still be shown and used for the version check.
                        routerPluginManagerPluginList = pluginList.getPluginList();
                    }

                    // A final copy is made so the UI runnable can capture it.
                    final List<RouterPluginManagerPlugin> finalRouterPluginManagerPluginList = routerPluginManagerPluginList;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // An empty or missing list shows one of two messages: "nothing
                            // installed" if the router answered successfully, or "failed to get
                            // list" otherwise.
                            if (null == finalRouterPluginManagerPluginList || finalRouterPluginManagerPluginList.isEmpty()) {
                                if (null != pluginList && pluginList.isSuccess())
                                    noDataTxv.setText(getString(R.string.xrouter_install_plugin_is_empty_text));
                                else
                                    noDataTxv.setText(getString(R.string.xrouter_get_pluginlist_failed_text));
                                noDataTxv.setVisibility(View.VISIBLE);
                                routerAppListView.setVisibility(View.GONE);
                            } else {
                                noDataTxv.setVisibility(View.GONE);
                                routerAppListView.setVisibility(View.VISIBLE);
                                routerPluginListAdapter.setDataAndUpdateUI(finalRouterPluginManagerPluginList);
                            }
                        }
                    });


                    // 从服务器获取当前插件信息
                    final RouterPluginPlatformVersion pluginPlatformVersion;
                    // Builds one version-check request per installed plugin, each holding the
                    // plugin id, its formatted version code and this app's formatted version. With
                    // no installed plugins, an empty request list is still sent.
                    RouterPluginPlatformVersion routerPluginPlatformVersion = new RouterPluginPlatformVersion();
                    List<RouterPluginPlatformRequest> routerPluginPlatformRequestList = new ArrayList<RouterPluginPlatformRequest>();
                    String appVersion = VersionUtil.formatVersion(VersionUtil.getVersionCode(RouterAppManagerActivity.this));
                    if (routerPluginManagerPluginList != null) {
                        for (RouterPluginManagerPlugin routerPluginManagerPlugin : routerPluginManagerPluginList) {
                            RouterPluginPlatformRequest routerPluginPlatformRequest = new RouterPluginPlatformRequest();
                            routerPluginPlatformRequest.setPluginId(routerPluginManagerPlugin.getPluginID());
                            String pluginVersion = VersionUtil.formatVersion(routerPluginManagerPlugin.getPluginVersionCode());
                            routerPluginPlatformRequest.setPluginVersion(pluginVersion);
                            routerPluginPlatformRequest.setAppVersion(appVersion);
                            routerPluginPlatformRequestList.add(routerPluginPlatformRequest);
                        }
                    }
                    // A fixed platform code of 5 is sent with every comparison request.
                    routerPluginPlatformVersion.setPlatform(5);
                    routerPluginPlatformVersion.setRouterPluginPlatformRequestList(routerPluginPlatformRequestList);

                    pluginPlatformVersion = routerPluginManager.getPlatformVersionCompareResultFromServer(routerPluginPlatformVersion);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pluginPlatformVersion != null && pluginPlatformVersion.isSuccess()) {
                                // Only a successful comparison reaches the adapter, so on failure
                                // the list keeps whatever update state it already had.
                                routerPluginListAdapter.setPlatformDataAndUpdateUI(pluginPlatformVersion.getRouterPluginPlatformResponseList());
                            }
                        }
                    });

                    // Cleared only after both UI updates have been posted, so the next
                    // getRouterPluginList call can start a new load.
                    isGetData = false;
                }
            }).start();
        }
    }

    /**
     * A mounted store triggers a fresh disk-space fetch and a not-mounted store shows a fixed
     * message. Any other status, or no connected device, leaves the space text as it is.
     */
    private void refreshRemoteStorageStatusOnUI() {
        if (global.getCurConnectedDevice() != null) {
            RemoteStorageMountStatus status = global.getCurConnectedDevice().getRemoteStorageMountStatus();
            switch (status) {
                case STATUS_MOUNTED:
                    refreshSpaceInfo(true);
                    break;

                case STATUS_NOT_MOUNT:
                    routerSpaceTxv.setText(R.string.router_app_manager_storage_not_mount_space_text);
                    break;
            }
        }
    }

    /**
     * 将服务器插件列表数据加入到服务器插件hashMap中
     */
    private void setServerPluginList(RouterPluginManagerAllPluginList serverPlugin) {
        // Adds or replaces entries by plugin id in the static map. Entries are never removed, so
        // plugins from earlier catalogs stay in it.
        List<RouterPluginManagerPlugin> routerPluginManagerPlugins = serverPlugin.getPluginList();
        for (RouterPluginManagerPlugin routerPluginManagerPlugin : routerPluginManagerPlugins) {
            int pluginId = routerPluginManagerPlugin.getPluginID();
            routerPluginManagerPluginServerHashMap.put(pluginId, routerPluginManagerPlugin);
        }

    }

    /**
     * 初始化UI
     */
    private void initView() {
        topTitleTxv.setText(getString(R.string.router_app_manager_title));
        installAppBtn = (ImageButton) findViewById(R.id.installAppBtn);
        routerAppListView = (ListView) findViewById(R.id.routerAppListView);
        routerSpaceTxv = (TextView) findViewById(R.id.routerSpaceTxv);
        noDataTxv = (TextView) findViewById(R.id.noDataTxv);
        // The adapter gets both this activity and the list view it is attached to.
        routerPluginListAdapter = new RouterAppListAdapter(this, routerAppListView);

        routerAppListView.setAdapter(routerPluginListAdapter);

        installAppBtn.setOnClickListener(this);
        routerAppListView.setOnItemClickListener(this);

        // An empty argument fills the space text until refreshSpaceInfo writes the real size.
        routerSpaceTxv.setText(getString(R.string.router_space_bottom_text, ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.installAppBtn:
                // If the connection is already fine, checkStatus returns true and the install
                // screen opens at once. Otherwise the callback result decides, and it is moved to
                // the UI thread before opening the screen.
                boolean isCntConn = ConnectionUtil.checkStatus(this, false, false,
                        null, new ConnectionUtil.CheckStatusCallback() {
                    @Override
                    public void callback(final boolean result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result)
                                    gotoInstallActivity();
                            }
                        });
                    }
                }, false, false);
                if (isCntConn)
                    gotoInstallActivity();
                break;
        }
    }

    private void gotoInstallActivity() {
        if (global.getCurConnectedDevice() != null) {
            // Collects the ids of installed plugins as strings and passes them under
            // "routerappkey", so the install screen receives what is already installed. A null
            // list sends an empty list.
            List<String> routerAppKey = new ArrayList<String>();
            if (routerPluginManagerPluginList != null) {
                for (RouterPluginManagerPlugin plugin : routerPluginManagerPluginList) {
                    routerAppKey.add(String.valueOf(plugin.getPluginID()));
                }
            }
            RemoteStorageMountStatus status = global.getCurConnectedDevice().getRemoteStorageMountStatus();
            switch (status) {
                // Mounted and init-and-checking storage both open the install screen; not-mounted
                // only shows a toast. Any other status does nothing.
                case STATUS_MOUNTED:
                    Intent intent = new Intent(RouterAppManagerActivity.this, RouterAppInstallActivity.class);
                    intent.putExtra("routerappkey", (Serializable) routerAppKey);
                    startActivityForResult(intent, requestInstallCode);
                    break;

                case STATUS_NOT_MOUNT:
                    XToast.showToast(R.string.router_app_manager_storage_not_mount_install_tip, Toast.LENGTH_SHORT);
                    break;

                case STATUS_INIT_AND_CHECKING:
                    intent = new Intent(RouterAppManagerActivity.this, RouterAppInstallActivity.class);
                    intent.putExtra("routerappkey", (Serializable) routerAppKey);
                    startActivityForResult(intent, requestInstallCode);
                    break;
            }
        }
    }


    /**
     * 当进插件安装界面或详情界面成功进行操作后，需要获取最新数据并更新插件列表状态（如启动，停止等卸载安装状态）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //插件安装界面
            case requestInstallCode:
                // Only the refresh result code reloads the list; cancelling or any other result
                // leaves it as it is.
                if (resultCode == NEED_REFRESH_RESULTCODE) {
                    getRouterPluginList();
                }
                break;
            //插件详情界面
            case requestDetailCode:
                if (resultCode == NEED_REFRESH_RESULTCODE) {
                    getRouterPluginList();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the clicked position is cast to a plugin, and only its id is sent
        // to the detail screen under "pluginId".
        RouterPluginManagerPlugin serverPlugin = (RouterPluginManagerPlugin)
                routerPluginListAdapter.getItem(position);

        int pluginId = serverPlugin.getPluginID();
        Intent intent = new Intent(RouterAppManagerActivity.this, RouterAppDetailActivity.class);
        intent.putExtra("pluginId", pluginId);
        startActivityForResult(intent, requestDetailCode);
    }

    public static RouterPluginManagerAllPluginList getRouterPluginManagerAllPluginList() {
        return routerPluginManagerAllPluginList;
    }

    /**
     * 从服务器插件集合中根据插件id获取插件
     * @param pluginId 插件id
     * @return 对应的插件,若该插件不存在，则返回null
     */
    public static RouterPluginManagerPlugin getRouterServerPluginByPluginId(int pluginId) {
        // Returns null when the id is not in the map, including before any catalog has loaded.
        RouterPluginManagerPlugin plugin = null;
        if ( routerPluginManagerPluginServerHashMap.containsKey(pluginId)){
            plugin = routerPluginManagerPluginServerHashMap.get(pluginId);
        }
        return plugin;
    }

    @Override
    public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, final RemoteStorageMountStatus curStatus) {
        super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
        // Repeated reports of the same status are ignored. Mounted and not-mounted both reload the
        // plugin list and refresh the space text on the UI thread; other statuses do nothing.
        if (preStatus != curStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (curStatus) {
                        case STATUS_MOUNTED:
                            getRouterPluginList();
                            refreshRemoteStorageStatusOnUI();
                            break;

                        case STATUS_NOT_MOUNT:
                            getRouterPluginList();
                            refreshRemoteStorageStatusOnUI();
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
