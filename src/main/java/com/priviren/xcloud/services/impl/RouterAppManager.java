/*
 * Manages router plugins and app listings. Install, update, uninstall, start, stop and status
 * requests are passed to the RouterUbusManager singleton. Catalogue data comes over HTTP from an
 * apps server and a plugins server, and system properties can override the base address of each.
 * Each catalogue method builds a query URL, fetches the body through HttpUtil or a local
 * HttpURLConnection helper, and parses it with org.json or Gson. The outcome is reported through
 * the success flag and RouterResponseType of the returned object. Batch operations call the router
 * once per ID, in array order, and stop at the first failure.
 */
package com.priviren.xcloud.services.impl;

import android.text.TextUtils;

import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.domain.router.RouterBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginCmdBaseResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerAllPluginList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInfo;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInfoNew;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalled;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerInstalledList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPluginNew;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerStatusList;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformResponse;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginPlatformVersion;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginRunStatus;
import com.priviren.xcloud.domain.router.ubus.RouterUbusGetVersionResponse;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 路由器应用管理
public class RouterAppManager extends RouterBaseService{
    /**
     * Lazily created by getInstance; every caller shares this one instance.
     */
    private static RouterAppManager instance = null;

    /**
     * Written only through setCurRouterUUID; the public methods take their router UUID as a
     * parameter instead of reading this field.
     */
    private String curRouterUUID = "";

    /**
     * 设置项：应用商店服务器地址，默认为代码中的地址
     */
    public static final String PROPERTY_APPS_SERVER = "xcloud.router.apps.server";

    /**
     * 设置项：插件中心服务器地址，默认为代码中的地址
     */
    public static final String PROPERTY_PLUGINS_SERVER = "xcloud.router.plugins.server";

    private RouterAppManager() {
    }

    /**
     * Reads the system property on every call, so setting PROPERTY_APPS_SERVER at runtime affects
     * the next request without a restart.
     */
    private String getAppsServer() {
        return System.getProperty(PROPERTY_APPS_SERVER, "http://apps.router-vendor.example");
    }

    /**
     * Like getAppsServer: PROPERTY_PLUGINS_SERVER is read on each call, and the built-in address
     * is used when the property is unset.
     */
    private String getPluginsServer() {
        return System.getProperty(PROPERTY_PLUGINS_SERVER, "http://plugins.router-vendor.example");
    }

    protected void setCurRouterUUID(String curRouterUUID) {
        this.curRouterUUID = curRouterUUID;
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public synchronized static RouterAppManager getInstance() {
        if (instance == null) {
            instance = new RouterAppManager();
        }

        return instance;
    }

    /**
     * 获取已经安装路由器最新配置New
     *
     * @param curRouterUUID 当前路由器UUID
     * @return 路由器设备配置信息
     */
    public RouterPluginManagerInstalledList getRouterInstalledPluginListNew(String curRouterUUID) {
        RouterPluginManagerInstalledList rPluginManagerInstalledList = null;

        // The curRouterUUID argument plays no part here; the list comes straight from the ubus
        // manager's getRouterPluginInfo().
        rPluginManagerInstalledList = RouterUbusManager.getInstance().getRouterPluginInfo();

        return rPluginManagerInstalledList;
    }

    /**
     * 新增的端oms获取插件列表 全部
     * @return
     */
    public RouterPluginManagerInstalled getRouterInstalledPluginListAll() {
        // Yields an empty string when the HTTP request fails or returns a non-200 status.
        String josnString = excuteInstallableAppListGetRequst();

        RouterPluginManagerInstalled rManagerInstalled;
        Gson gson = new Gson();
        Type listType = new TypeToken<RouterPluginManagerInstalled>(){}.getType();
        // Gson maps the whole body onto RouterPluginManagerInstalled; an empty body from a failed
        // request parses to null, which is then returned.
        rManagerInstalled = gson.fromJson(josnString, listType);

        return rManagerInstalled;
    }

    /**
     * 获取已经安装路由器最新配置
     *
     * @param curRouterUUID 当前路由器UUID
     * @return 路由器设备配置信息
     */
    public RouterPluginManagerInstalledList getRouterInstalledPluginList(String curRouterUUID) {
        RouterPluginManagerInstalledList rPluginManagerInstalledList = null;

        // Same call as getRouterInstalledPluginListNew; both methods return the ubus manager's
        // current plugin list unchanged.
        rPluginManagerInstalledList = RouterUbusManager.getInstance().getRouterPluginInfo();

        return rPluginManagerInstalledList;
    }

    /**
     * Fetches the installable app list for the connected router. It first asks the router for its
     * platform, OS, codename and release, then sends those values as query parameters to the apps
     * server. It returns the raw body, or "" on any failure.
     */
    private String excuteInstallableAppListGetRequst(){
        String josnString = "";

        DHCPInfo info = new DHCPInfo();
        // The router is taken to be the DHCP server of the current Wi-Fi network; the empty
        // DHCPInfo created on the line above is immediately replaced.
        info = SystemUtil.getDHCPInfo(global.getApplicationContext());
        String srvTel = info.getServerAddress();

        // The version query goes to the router itself, so this whole method depends on being on
        // the router's own network.
        RouterUbusGetVersionResponse uVersionResponse = RouterUbusManager.getInstance().getRouterVersion(srvTel);
        String platfrom = uVersionResponse.getDistrib_platform();
        String osStr = uVersionResponse.getDistrib_id();
        String version = uVersionResponse.getDistrib_condename();
        String branch = uVersionResponse.getDistrib_release();

        // The query asks for items 0 to 2000 in a single request, and the MAC of the currently
        // connected device is added as the mac parameter.
        String url = getAppsServer() + "/router/getAppList?api_version=1.0.0.2&platform="+platfrom+"&mac=" +
                global.getCurConnectedDevice().getMac()+"&os="+
                osStr+"&version="+version+"&branch="+branch+"&from=0&to=2000";

        InputStream inStream = null;
        ByteArrayOutputStream outStream = null;
        try {
            // new一个URL对象
            URL tempurl = new URL(url);
            // 打开一个HttpURLConnection连接
            HttpURLConnection urlConn = (HttpURLConnection) tempurl
                    .openConnection();
            // 设置请求类型为Get类型
            urlConn.setRequestMethod("GET");
            // 设置连接超时为5秒
            urlConn.setConnectTimeout(5000);
            urlConn.setReadTimeout(5000);
            // 判断请求Url是否成功
            int istatus = urlConn.getResponseCode();
            // Any status other than 200 skips reading, so josnString stays "" and the caller
            // cannot tell an HTTP error from an empty catalogue.
            if (istatus == 200) {
                inStream = urlConn.getInputStream();
                outStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer,0,len);
                }
                // Decoded with the platform default charset, unlike the ubus helper in
                // RouterBaseService, which decodes as UTF-8.
                josnString = new String(outStream.toByteArray());
            }
        } catch (Exception e) {
            // Network, URL and I/O failures are only logged; the method still returns whatever
            // josnString held, normally "".
            e.printStackTrace();
        } finally{
            if(inStream!=null){
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(outStream!=null){
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return josnString;
    }

    /**
     * 安装路由器插件
     *
     * @param routerUUID 路由器UUID
     * @param pluginIDs  插件ID编号
     * @return 操作响应
     */
    public RouterBaseResponse installRouterPlugin(String routerUUID, String[] pluginIDs, String pluginUrl) {
        // Starts as a failure, so an early return inside the loop reports failure without any
        // extra step.
        RouterBaseResponse baseResponse = new RouterBaseResponse();
        baseResponse.setSuccess(false);

        int localNum = 0;
        boolean done = false;
        // Installs one ID at a time in array order. An empty array skips the loop and reports
        // success; a null array throws NullPointerException.
        for (localNum = 0; localNum < pluginIDs.length ; localNum++){
            done = RouterUbusManager.getInstance().InstallAndUpdatePlugin(pluginIDs[localNum], pluginUrl);
            // The first failed install aborts the batch. Plugins installed earlier in the loop
            // stay installed, yet the response still reports failure.
            if (!done){
                return baseResponse;
            }
        }
        baseResponse.setSuccess(true);

        return baseResponse;
    }

    /**
     * 更新路由器插件
     *
     * @param routerUUID 路由器UUID
     * @param pluginIDs  插件ID编号
     * @return 操作响应
     */
    public RouterBaseResponse updateRouterPlugin(String routerUUID, Integer[] pluginIDs, String pluginUrl) {
        RouterBaseResponse baseResponse = new RouterBaseResponse();
        baseResponse.setSuccess(false);

        int localNum = 0;
        boolean done = false;
        for (localNum = 0; localNum < pluginIDs.length ; localNum++){
            // Uses the same install-and-update call as installRouterPlugin; the Integer IDs are
            // turned into strings first, so a null element throws NullPointerException.
            done = RouterUbusManager.getInstance().InstallAndUpdatePlugin(pluginIDs[localNum].toString(), pluginUrl);
            if (!done){
                return baseResponse;
            }
        }
        baseResponse.setSuccess(true);

        return baseResponse;
    }

    /**
     * 卸载路由器插件
     *
     * @param routerUUID 路由器UUID
     * @param pluginIDs  插件ID编号
     * @return 操作响应
     */
    public RouterBaseResponse uninstallRouterPlugin(String routerUUID, Integer[] pluginIDs) {
        RouterBaseResponse baseResponse = new RouterBaseResponse();
        baseResponse.setSuccess(false);

        int localNum = 0;
        boolean done = false;
        for (localNum = 0; localNum < pluginIDs.length ; localNum++){
            // Stops at the first failed uninstall, and the plugins removed before it stay removed.
            // For example, with IDs {3, 5, 7}, a failure on 5 leaves 3 uninstalled, leaves 7
            // untouched and reports failure.
            done = RouterUbusManager.getInstance().UninstallPlugin(pluginIDs[localNum].toString());
            if (!done){
                return baseResponse;
            }
        }
        baseResponse.setSuccess(true);

        return baseResponse;
    }

    /**
     * 获取路由器插件信息
     *
     * @param routerUUID 路由器UUID
     * @param pluginID   插件ID编号
     * @return 插件的编号、名称、路径和版本等信息
     */
    public RouterPluginManagerInfo getRouterPluginInfo(String routerUUID, int pluginID) {
        RouterPluginManagerInfo routerPluginManagerInfo = null;

        // Looks up a single plugin by its numeric ID; routerUUID is not passed on.
        routerPluginManagerInfo = RouterUbusManager.getInstance().getRouterPluginInfo(pluginID);

        return routerPluginManagerInfo;
    }

    /**
     * 获取路由器插件安装状态
     *
     * @param routerUUID 路由器UUID
     * @param pluginIDs  插件ID编号
     * @return 插件的各自的安装状态
     */
    public RouterPluginManagerStatusList getRouterPluginInstallStatus(String routerUUID, Integer[] pluginIDs) {
        RouterPluginManagerStatusList routerPluginManagerStatusList = null;

        // The whole ID array goes to the ubus manager in one call, so the returned list holds one
        // status for each requested plugin.
        routerPluginManagerStatusList = RouterUbusManager.getInstance().getRouterPluginInstallStatus(pluginIDs);

        return routerPluginManagerStatusList;
    }

    /**
     * 获取在线版本中所有的插件信息列表

     需要参数：
     支持的路由器型号
     *
     * @param routerModel 路由器型号
     * @return 所有的插件信息列表
     */
    public RouterPluginManagerAllPluginList getRouterAllPluginFromCenterServer(String routerModel) {
        RouterPluginManagerAllPluginList result = new RouterPluginManagerAllPluginList();

        result.setSuccess(false);

        try {
            // The router model is appended unencoded as the support query value. HttpUtil errors
            // land in the outer catch as FAILED_CANT_CONNECT.
            String resultJson = HttpUtil.httpGet(getPluginsServer() + "/router/index.php?m=Index&a=pluginsformobile&support=" + routerModel, null);

            if (!TextUtils.isEmpty(resultJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);

                    // Expects a top-level "List" array. Each entry must carry every key read
                    // below, or getInt/getString throws and the whole list is dropped.
                    JSONArray jsonArray = jsonObject.getJSONArray("List");
                    List<RouterPluginManagerPlugin> pluginList = new ArrayList<RouterPluginManagerPlugin>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject pluginJson = jsonArray.getJSONObject(i);

                        int id = pluginJson.getInt("id");
                        int size = pluginJson.getInt("size");
                        String versionCode = pluginJson.getString("versionCode");
                        String versionName = pluginJson.getString("versionName");
                        String name = pluginJson.getString("name");
                        String icon = pluginJson.getString("icon");
                        String desc = pluginJson.getString("desc");
                        String author = pluginJson.getString("author");
                        // The numeric type and online codes are turned into enums by their
                        // getTypeByValue lookups.
                        RouterPluginManagerPlugin.PluginInstallType installType = RouterPluginManagerPlugin.PluginInstallType.getTypeByValue(pluginJson.getInt("type"));
                        RouterPluginManagerPlugin.PluginOnlineStatus onlineStatus = RouterPluginManagerPlugin.PluginOnlineStatus.getTypeByValue(pluginJson.getInt("online"));
                        // The server does not report whether a plugin is installed on this router,
                        // so every entry starts as STATUS_UNKNOW.
                        RouterPluginManagerPlugin plugin = new RouterPluginManagerPlugin(id, size, versionName, versionCode, name, icon, desc, author, installType, RouterPluginManagerPlugin.PluginInstallStatus.STATUS_UNKNOW);
                        plugin.setPluginOnlineStatus(onlineStatus);
                        pluginList.add(plugin);
                    }

                    result.setPluginList(pluginList);
                    result.setSuccess(true);
                    result.setResponseType(RouterResponseType.SUCCESS);
                } catch (Exception e) {
                    // A parse error leaves success false and leaves the response type as it was,
                    // so callers should check isSuccess rather than rely on the response type
                    // alone.
                    e.printStackTrace();
                }
            } else {
                /**
                 * 请求服务器返回结果为空白
                 */
                result.setSuccess(false);
                // An empty body is treated the same as a connection failure.
                result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
            }
        } catch (Exception e) {
            /**
             * 连接服务器过程中出现异常
             */
            result.setSuccess(false);
            result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
        }

        return result;
    }
    /**
     * 获取所有应用列表
     * @param routerModel
     * @return
     */
    public RouterPluginManagerAllPluginList getRouterPluginAllAppList(String routerModel) {
        RouterPluginManagerAllPluginList result = new RouterPluginManagerAllPluginList();

        result.setSuccess(false);

        try {
            // Unlike getRouterAllPluginFromCenterServer, this request needs a reply containing
            // errorcode 0 before it reads "app_list".
            String resultJson = HttpUtil.httpGet(getPluginsServer() + "/router/index.php?m=Index&a=getAppList&showall=1" + routerModel, null);

            if (!TextUtils.isEmpty(resultJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);

                    // A missing errorcode and a non-zero errorcode both end in
                    // FAILED_CANT_CONNECT, just as a network error does.
                    if (jsonObject.has("errorcode")) {
                        if (jsonObject.getInt("errorcode") == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("app_list");
                            List<RouterPluginManagerPluginNew> pluginList = new ArrayList<RouterPluginManagerPluginNew>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject pluginJson = jsonArray.getJSONObject(i);

                                int seq_id  = pluginJson.getInt("seq_id");
                                int app_id  = pluginJson.getInt("app_id");
                                String version  = pluginJson.getString("version");
                                String app_name  = pluginJson.getString("app_name");
                                String icon_url  = pluginJson.getString("icon_url");
                                String recommendation  = pluginJson.getString("recommendation");
                                int download_count  = pluginJson.getInt("download_count");
                                boolean top  = pluginJson.getBoolean("top");
                                // List entries carry only summary fields. Size is 0, the detail
                                // strings are null and official is false; those values are filled
                                // only by getRouterPluginAppInfo.
                                RouterPluginManagerPluginNew routerPluginManagerPlugin = new RouterPluginManagerPluginNew(app_id, seq_id,
                                        download_count, version, app_name, icon_url, recommendation, top, 0,
                                        null, null, null, null, null, false);

                                pluginList.add(routerPluginManagerPlugin);
                            }

                            result.setPluginListNew(pluginList);
                            result.setSuccess(true);
                            result.setResponseType(RouterResponseType.SUCCESS);
                        } else {
                            /**
                             * 请求中有参数错误
                             */
                            result.setSuccess(false);
                            result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                        }
                    } else {
                        /**
                         * 请求中无错误代码返回，服务器端错误
                         */
                        result.setSuccess(false);
                        result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                    }
                } catch (Exception e) {
                    // Unlike the catalogue method above, a parse error here also sets
                    // FAILED_CANT_CONNECT, so the response type is always set on failure.
                    result.setSuccess(false);
                    result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                    e.printStackTrace();
                }
            } else {
                /**
                 * 请求服务器返回结果为空白
                 */
                result.setSuccess(false);
                result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
            }
        } catch (Exception e) {
            /**
             * 连接服务器过程中出现异常
             */
            result.setSuccess(false);
            result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
        }

        return result;
    }

    /**
     * 获取应用信息
     * @param pluginId
     * @return
     */
    public RouterPluginManagerInfoNew getRouterPluginAppInfo(int pluginId) {
        RouterPluginManagerInfoNew result = new RouterPluginManagerInfoNew();

        result.setSuccess(false);

        try {
            // Asks for a single app by ID; the reply reuses the "app_list" array shape of the list
            // call.
            String resultJson = HttpUtil.httpGet(getPluginsServer() + "/router/index.php?m=Index&a=getAppInfo&app_id=" + pluginId, null);

            if (!TextUtils.isEmpty(resultJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);

                    if (jsonObject.has("errorcode")) {
                        if (jsonObject.getInt("errorcode") == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("app_list");
                            // Only the first element is read. An empty array makes getJSONObject
                            // throw, and that ends in the inner catch as FAILED_CANT_CONNECT.
                            JSONObject pluginJson = jsonArray.getJSONObject(0);
                            if (pluginJson != null) {
                                int seq_id = pluginJson.getInt("seq_id");
                                int app_id = pluginJson.getInt("app_id");
                                String version = pluginJson.getString("version");
                                String app_name = pluginJson.getString("app_name");
                                String icon_url = pluginJson.getString("icon_url");
                                String recommendation = pluginJson.getString("recommendation");
                                int download_count = pluginJson.getInt("download_count");
                                boolean top = pluginJson.getBoolean("top");
                                boolean official = pluginJson.getBoolean("official");
                                int size = pluginJson.getInt("size");
                                String md5 = pluginJson.getString("md5");
                                String upload_datetime = pluginJson.getString("upload_datetime");
                                String author = pluginJson.getString("author");
                                String introduction = pluginJson.getString("introduction");
                                String changelog = pluginJson.getString("changelog");

                                // Unlike the list call, this builds the full record with size,
                                // md5, upload time, author, introduction, changelog and official
                                // flag.
                                RouterPluginManagerPluginNew routerPluginManagerPlugin = new RouterPluginManagerPluginNew(app_id, seq_id,
                                        download_count, version, app_name, icon_url, recommendation, top, size,
                                        md5, upload_datetime, author, introduction, changelog, official);

                                result.setRouterPluginManagerPluginNew(routerPluginManagerPlugin);
                            }

                            // Success is set once errorcode is 0, after the first entry has been
                            // read into the result.
                            result.setSuccess(true);
                            result.setResponseType(RouterResponseType.SUCCESS);
                        } else {
                            result.setSuccess(false);
                            result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                        }
                    } else {
                        result.setSuccess(false);
                        result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setSuccess(false);
                    result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
                }
            } else {
                /**
                 * 请求服务器返回结果为空白
                 */
                result.setSuccess(false);
                result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
            }
        } catch (Exception e) {
            /**
             * 连接服务器过程中出现异常
             */
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * 从中心服务器上获取平台更新项目的对比结果 {LESS_THAN 低于；MORE_THAN 高于；EQUALS 等于；NONE 不确定}

     server返回数据格式：
     {
     platform:2,
     list:[
     {
     plugin_id:1,
     result:-1
     },{
     plugin_id:2,
     result：1
     }
     ]
     }
     *
     * @return 平台所有更新程序的情况
     */
    public RouterPluginPlatformVersion getPlatformVersionCompareResultFromServer(RouterPluginPlatformVersion pluginPlatformVersionRequest) {
        RouterPluginPlatformVersion result = pluginPlatformVersionRequest;

        // With a null request or a null request list, nothing is sent and the argument itself is
        // returned, which may be null.
        if (pluginPlatformVersionRequest != null && pluginPlatformVersionRequest.getRouterPluginPlatformRequestList() != null) {
        } else {
            return pluginPlatformVersionRequest;
        }

        // A fresh object is built for the reply, so the caller's request object is not changed.
        result = new RouterPluginPlatformVersion();

        result.setSuccess(false);

        try {
            Map<String, String> params = new HashMap<String, String>();
            // The whole request is serialized through its toString and sent as the single "para"
            // query parameter.
            params.put("para", pluginPlatformVersionRequest.toString());
            String resultJson = HttpUtil.httpGet(getPluginsServer() + "/vercheck/get.php", params);

            if (!TextUtils.isEmpty(resultJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(resultJson);
                    int platform = jsonObject.getInt("platform");
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    List<RouterPluginPlatformResponse> pluginList = new ArrayList<RouterPluginPlatformResponse>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject pluginJson = jsonArray.getJSONObject(i);

                        int plugin_id = pluginJson.getInt("plugin_id");
                        int response = pluginJson.getInt("result");
                        RouterPluginPlatformResponse platformResponse = new RouterPluginPlatformResponse();
                        platformResponse.setPluginId(plugin_id);
                        // Maps the server's codes as follows: -2 gives LESS_THAN, -1 gives
                        // MORE_THAN, 0 gives EQUALS, and anything else gives NONE. For example,
                        // the entry {plugin_id:2, result:1} from the format above gets NONE.
                        switch (response) {
                            case -2:
                                platformResponse.setCompareResult(CompareResult.LESS_THAN);
                                break;
                            case -1:
                                platformResponse.setCompareResult(CompareResult.MORE_THAN);
                                break;
                            case 0:
                                platformResponse.setCompareResult(CompareResult.EQUALS);
                                break;
                            default:
                                platformResponse.setCompareResult(CompareResult.NONE);
                                break;
                        }
                        pluginList.add(platformResponse);
                    }

                    result.setPlatform(platform);
                    result.setRouterPluginPlatformResponseList(pluginList);
                    result.setSuccess(true);
                    result.setResponseType(RouterResponseType.SUCCESS);
                } catch (Exception e) {
                    // A malformed reply is only logged. The result keeps success false and no
                    // response type, and it holds no platform or list.
                    e.printStackTrace();
                }
            } else {
                /**
                 * 请求服务器返回结果为空白
                 */
                result.setSuccess(false);
                // An empty body is treated the same as a connection failure.
                result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
            }
        } catch (Exception e) {
            /**
             * 连接服务器过程中出现异常
             */
            result.setSuccess(false);
            result.setResponseType(RouterResponseType.FAILED_CANT_CONNECT);
        }

        return result;
    }

    /**
     * 参数：一个要启动的插件的插件ID
     * 返回:
     * 一个成功失败的标志位
     *
     * @param pluginID
     * @return
     */
    public RouterPluginCmdBaseResponse startPlugin(int pluginID) {
        RouterPluginCmdBaseResponse rBaseResponse = new RouterPluginCmdBaseResponse();
        rBaseResponse.setSuccess(false);
        // The ubus call takes string IDs, so the int is converted with String.valueOf, e.g. 12
        // becomes "12".
        String strID = String.valueOf(pluginID);
        // The response reports success only when the ubus call returns true; otherwise it keeps
        // the initial false.
        boolean result = RouterUbusManager.getInstance().StartPlugin(strID);
        if (result == true){
            //成功的启动的插件
            rBaseResponse.setSuccess(true);
        }

        return rBaseResponse;
    }


    /**
     * 参数：一个要停止的插件的插件ID
     * 返回:
     * 一个成功失败的标志位
     *
     * @param pluginID
     * @return
     */
    public RouterPluginCmdBaseResponse stopPlugin(String pluginID) {
        RouterPluginCmdBaseResponse rBaseResponse = new RouterPluginCmdBaseResponse();
        rBaseResponse.setSuccess(false);
        // Unlike startPlugin, this takes the ID already as a string and passes it through
        // unchanged.
        boolean result = RouterUbusManager.getInstance().StopPlugin(pluginID);
        if (result == true){
            //成功停止插件
            rBaseResponse.setSuccess(true);
        }
        return rBaseResponse;
    }

    /**
     * 获取路由插件的运行状态
     *
     * @param pluginID
     * @return
     */
    public RouterPluginRunStatus getPluginRunStatus(int pluginID){
        RouterPluginRunStatus runStatus;
        // Returns the ubus manager's status object as it is, with no success flag or wrapping
        // added here.
        runStatus =  RouterUbusManager.getInstance().getPluginRunStatus(pluginID);

        return runStatus;
    }
}
