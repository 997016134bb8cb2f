package com.priviren.xcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.SyncDirectory;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserPayInfo;
import com.priviren.xcloud.interfaces.DeviceFilter;
import com.priviren.xcloud.interfaces.OnDeviceConnectingChangedListener;
import com.priviren.xcloud.interfaces.OnExitListener;
import com.priviren.xcloud.interfaces.OnLoginSessionChangedListener;
import com.priviren.xcloud.interfaces.OnLoginStatusChangedListener;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnNetworkChangeListener;
import com.priviren.xcloud.interfaces.OnRemoteStorageChangedListener;
import com.priviren.xcloud.interfaces.OnRemoteStorageMountStatusListener;
import com.priviren.xcloud.interfaces.OnSettingChangeListener;
import com.priviren.xcloud.interfaces.OnUserDeviceListChangedListener;
import com.priviren.xcloud.interfaces.OnWiFiOnlyAndHasTransmissionListener;
import com.priviren.xcloud.services.impl.AutoSyncServiceImpl;
import com.priviren.xcloud.type.ChannelType;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.GlobalDataUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.widget.activity.TransmissionOnlyWifiType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Final, with only a private constructor, so the single instance comes from getInstance and every
 * caller shares the same fields and listener lists.
 */
public final class Global {
    /**
     * Store key names used by loadGlobalConfigFromPref, saveGlobalConfigToPref and the last-login
     * setters. Renaming one makes the next load miss the stored value and fall back to its
     * default.
     */
    private static final String LAST_LOGIN_DEVICE_KEY = "lastLoginDeviceKey";
    private static final String LAST_LOGIN_DEVICE_NAME = "lastLoginDeviceName";
    private static final String IS_FIRST_RUN = "isFirstRun";
    private static final String PRE_VERSION_CODE = "preVersionCode";

    /**
     * Only getInstance constructs, and it also creates activityList and handler. An instance made
     * any other way would leave both null.
     */
    private Global() {
    }

    /**
     * Created as a LinkedList in getInstance and handed out live by getActivityList, so callers
     * add and remove activities on this very list without any locking here.
     */
    private List<Activity> activityList;
    /**
     * Stored as given by setApplicationContext; setContext prefers the context's application
     * context. The lazy store creation reads this field, so it must be set before the first store
     * access.
     */
    private Context applicationContext;
    /**
     * Null means nobody is signed in; a non-null user may still be a tourist. isLogin, isTourist
     * and isUnlogin derive their answers from this field, and setUser is the only method here that
     * assigns it.
     */
    private User user;
    /**
     * Written only by isLogin(), which recomputes it on each call.
     */
    private boolean isLogin;
    /**
     * True until loadGlobalConfigFromPref reads the stored flag. saveFirstRun changes only the
     * store.
     */
    private boolean isFirstRun = true;
    private List<UserPayInfo> userPayInfoList;
    /**
     * Starts at NONE, and setNetworkType ignores null, so this is never null.
     */
    private NetworkType networkType = NetworkType.NETWORK_TYPE_NONE;
    /**
     * Null until setSetting supplies one. Until then setting-backed getters report false, 0 or
     * null, and setting-backed setters store nothing and notify no one.
     */
    private Setting setting;
    /**
     * Current and previous device with their connection types. setConnected is the only method
     * here that moves a device between these slots.
     */
    private Device curConnectedDevice;
    private Device.DeviceConnectedPermissionType curDeviceConnectedPermissionType;
    private Device preConnectedDevice;
    private Device.DeviceConnectedPermissionType preDeviceConnectedPermissionType;
    /**
     * Assigned once inside the class-locked getInstance.
     */
    private static Global instance;
    /**
     * Each list is an ArrayList that the register and unregister methods change under this
     * object's lock. Registration order becomes notification order.
     */
    private List<OnSettingChangeListener> onSettingChangeListenerList = new ArrayList<OnSettingChangeListener>();
    private List<OnDeviceConnectChangedListener> onDeviceConnectChangedListenerList = new ArrayList<OnDeviceConnectChangedListener>();
    private List<OnLoginSessionChangedListener> onLoginSessionChangedListenerList = new ArrayList<OnLoginSessionChangedListener>();
    private List<OnLoginStatusChangedListener> onLoginStatusChangedListenerList = new ArrayList<OnLoginStatusChangedListener>();
    private List<OnExitListener> onExitListenerList = new ArrayList<OnExitListener>();
    private List<OnDeviceConnectingChangedListener> onDeviceConnectingChangedListenerList = new ArrayList<OnDeviceConnectingChangedListener>();
    private List<OnNetworkChangeListener> onNetworkChangeListenerList = new ArrayList<OnNetworkChangeListener>();
    private List<OnRemoteStorageChangedListener> onRemoteStorageChangedListenerList = new ArrayList<OnRemoteStorageChangedListener>();
    private List<OnRemoteStorageMountStatusListener> onRemoteStorageMountStatusListenerList = new ArrayList<OnRemoteStorageMountStatusListener>();
    private List<OnUserDeviceListChangedListener> onUserDeviceListChangedListenerList = new ArrayList<OnUserDeviceListChangedListener>();
    private List<OnWiFiOnlyAndHasTransmissionListener> onWiFiOnlyAndHasTransmissionListenerList = new ArrayList<OnWiFiOnlyAndHasTransmissionListener>();

    /**
     * A plain flag with no listeners. Callers set it and read it back through setAutoLogining and
     * isAutoLogining.
     */
    private boolean isAutoLogining = false;

    /**
     * Created in getInstance on the first caller's thread. setHandler can replace it for every
     * later getHandler caller.
     */
    private Handler handler;

    /**
     * Handler() binds to the Looper of the calling thread. The first call must therefore come from
     * a thread with a Looper, normally the main thread, and every later caller shares that
     * handler.
     */
    public static synchronized Global getInstance() {
        // The method is static synchronized, so two threads racing on first use still create a
        // single instance.
        if (instance == null) {
            instance = new Global();
            instance.activityList = new LinkedList<Activity>();
            instance.handler = new Handler();
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are seen by
     * hasActivityRunning.
     */
    public List<Activity> getActivityList() {
        return activityList;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * CHANNEL_DEFAULT unless setChannelType has replaced it. A null passed to that setter is
     * stored as is.
     */
    public ChannelType getChannelType() {
        return channelType;
    }

    /**
     * Whatever setCurActivity last stored. Nothing here clears it when that activity goes away.
     */
    public Activity getCurActivity() {
        return curActivity;
    }

    /**
     * Null before the first connect and after every disconnect, because setConnected clears it in
     * its disconnect branch.
     */
    public Device getCurConnectedDevice() {
        return curConnectedDevice;
    }

    public Device.DeviceConnectedPermissionType getCurDeviceConnectedPermissionType() {
        return curDeviceConnectedPermissionType;
    }

    /**
     * Without a setting this reports 0, so setDefaultCamera(0) returns early. Any other value with
     * no setting is silently dropped.
     */
    public int getDefaultCamera() {
        if (setting == null) {
            return 0;
        } else {
            return setting.getDefaultCamera();
        }
    }

    /**
     * Returns the handler created in getInstance unless setHandler has replaced it.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * 获取上次清理本地图片缓存的时间
     */
    public long getLastClearLocalImageCacheTime() {
        // Before any load this is the time the instance was created, from the field initializer.
        // After a load with no stored value it is the time of that load.
        return lastClearLocalImageCacheTime;
    }

    /**
     * A null key triggers a full reload. Every field read in loadGlobalConfigFromPref is replaced
     * with its stored value, including guide flags and preVersionCode that have not been saved.
     */
    public String getLastLoginDeviceKey() {
        if (lastLoginDeviceKey == null) {
            loadGlobalConfigFromPref();
        }
        return lastLoginDeviceKey;
    }

    /**
     * 内存中没有上一次登录设备名称时，从配置中重新读取
     *
     * @param context
     * @return
     */
    public String getLastLoginDeviceName(Context context) {
        // The reload goes through the held application context, as in getLastLoginDeviceKey, and
        // also overwrites every other field that loadGlobalConfigFromPref reads.
        if (lastLoginDeviceName == null) {
            loadGlobalConfigFromPref();
        }
        return lastLoginDeviceName;
    }

    /**
     * Delegates with the held application context, which has the same effect as the one-argument
     * form.
     */
    public String getLastLoginDeviceName() {
        return getLastLoginDeviceName(applicationContext);
    }

    /**
     * Never null, because setNetworkType rejects null and the field starts at NONE.
     */
    public NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * The device that was current before the last disconnect or before a switch to a different
     * key. It is not cleared on disconnect.
     */
    public Device getPreConnectedDevice() {
        return preConnectedDevice;
    }

    public Device.DeviceConnectedPermissionType getPreDeviceConnectedPermissionType() {
        return preDeviceConnectedPermissionType;
    }

    /**
     * Zero until loadGlobalConfigFromPref or setPreVersionCode changes it. It reaches the store
     * only through saveGlobalConfigToPref.
     */
    public int getPreVersionCode() {
        return preVersionCode;
    }

    /**
     * Returns a copy, so a caller's edits do not change the held setting. A missing setting or a
     * failed clone yields a default setting.
     */
    public Setting getSettingClone() {
        if (setting == null) {
            return SettingUtil.newDefaultSetting();
        }
        try {
            return setting.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SettingUtil.newDefaultSetting();
    }

    /**
     * The list last passed to setSyncDirectoryList, returned without a copy. It may be null.
     */
    public List<SyncDirectory> getSyncDirectoryList() {
        return syncDirectoryList;
    }

    public User getUser() {
        return user;
    }

    /**
     * Returned as stored, with no copy. It is null until setUserPayInfoList is called.
     */
    public List<UserPayInfo> getUserPayInfoList() {
        return userPayInfoList;
    }

    public boolean hasActivityRunning() {
        // False both before getInstance creates the list and when every activity has been removed.
        return activityList != null && !activityList.isEmpty();
    }

    public boolean isAutoLogining() {
        return isAutoLogining;
    }

    /**
     * Changed only through setCharge, which also informs AutoSyncServiceImpl when the value
     * actually flips.
     */
    public boolean isCharge() {
        return isCharge;
    }

    /**
     * Like the other setting-backed getters, this reports false while no setting is held.
     */
    public boolean isChargeOnly() {
        if (setting == null) {
            return false;
        } else {
            return setting.isChargeOnly();
        }
    }

    /**
     * Set by setConnectCut and cleared by setConnected on every connect. setConnected reads it to
     * decide whether a connect counts as a reconnect.
     */
    public boolean isConnectCut() {
        return isConnectCut;
    }

    /**
     * Volatile and written only in setConnected, so a reader on another thread sees the latest
     * state without taking the lock.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    /**
     * Recomputed from user on every call, so the field only caches the last answer. A tourist
     * counts as not logged in.
     */
    public boolean isLogin() {
        if (user != null) {
            if (isTourist()) {
                isLogin = false;
            } else {
                isLogin = true;
            }
        } else {
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * Volatile and changed only by setLogining, which notifies the login-status listeners before
     * it writes the field.
     */
    public boolean isLogining() {
        return isLogining;
    }

    /**
     * Defaults to true and is stored as given by setNativeLive.
     */
    public boolean isNativeLive() {
        return isNativeLive;
    }

    /**
     * 是否允许在没有网络的情况下操作电脑
     */
    public boolean isNoNetConnOpen() {
        if (setting == null) {
            return false;
        } else {
            return setting.isNoNetConnOpen();
        }
    }

    /**
     * 所有网络传输操作是否必须在Wifi情况下？
     */
    public boolean isOnlyWifi() {
        if (setting == null) {
            return false;
        } else {
            return setting.isOnlyWifi();
        }
    }

    /**
     * False without a setting. setPhotoPass informs AutoSyncServiceImpl rather than the setting
     * listeners.
     */
    public boolean isPhotoPass() {
        if (setting == null) {
            return false;
        } else {
            return setting.isPhotoPass();
        }
    }

    /**
     * Read by setConnected. While it is true, every connect is reported to listeners as a
     * reconnect.
     */
    public boolean isReconnecting() {
        return isReconnecting;
    }

    /**
     * 是否记住登录密码
     */
    public boolean isRememberLogin() {
        if (setting == null) {
            return false;
        } else {
            return setting.isRememberLogin();
        }
    }

    /**
     * Guide flags start true, apart from isShownMainGuide. loadGlobalConfigFromPref overwrites
     * them, and saveGlobalConfigToPref or clearGuideState persists them.
     */
    public boolean isShowMainGuide() {
        return isShowMainGuide;
    }

    public boolean isShowNeighborGuide() {
        return isShowNeighborGuide;
    }

    public boolean isShowSelectDeviceGuide() {
        return isShowSelectDeviceGuide;
    }

    public boolean isShownGuide() {
        return isShownGuide;
    }

    /**
     * A plain flag with no listeners, stored and returned as is.
     */
    public boolean isSystemWaiting() {
        return isSystemWaiting;
    }

    public boolean isTourist() {
        // A null user is treated as a tourist, unless setTourist(false) said otherwise.
        return user == null ? isTourist : user.isTourist();
    }

    /**
     * 游客标志，只在没有用户时生效
     */
    public void setTourist(boolean isTourist) {
        this.isTourist = isTourist;
    }

    /**
     * 未登录：既没有登录用户，也没有游客会话
     */
    public boolean isUnlogin() {
        // A tourist user is non-null, so for a tourist both isUnlogin() and isLogin() return
        // false.
        return user == null;
    }

    /**
     * False without a setting. setWifiAutoSync informs AutoSyncServiceImpl rather than the setting
     * listeners.
     */
    public boolean isWifiAutoSync() {
        if (setting == null) {
            return false;
        } else {
            return setting.isWifiAutoSync();
        }
    }

    /**
     * Needs setApplicationContext to have been called first, because the store is created lazily
     * from that context. For absent keys the defaults are: first run and the three show-guide
     * flags true, shownGuide false, version code 0, and cache time the current time.
     */
    public synchronized void loadGlobalConfigFromPref() {
        if (globalHoldDataPref == null) {
            globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
        }
        // The name and key fall back to empty strings when absent from the store, not to null.
        lastLoginDeviceName = globalHoldDataPref.getString(LAST_LOGIN_DEVICE_NAME, "");
        lastLoginDeviceKey = globalHoldDataPref.getString(LAST_LOGIN_DEVICE_KEY, "");
        isFirstRun = globalHoldDataPref.getBoolean(IS_FIRST_RUN, true);
        isShowMainGuide = globalHoldDataPref.getBoolean(IS_SHOW_MAIN_GUIDE, true);
        isShowSelectDeviceGuide = globalHoldDataPref.getBoolean(IS_SHOW_SELECT_DEVICE_GUIDE, true);
        isShowNeighborGuide = globalHoldDataPref.getBoolean(IS_SHOW_NEIGHBOR_GUIDE, true);
        // The stored default here is false, while the field starts as true before any load.
        isShownGuide = globalHoldDataPref.getBoolean(IS_SHOWN_GUIDE, false);
        preVersionCode = globalHoldDataPref.getInt(PRE_VERSION_CODE, 0);
        lastClearLocalImageCacheTime = globalHoldDataPref.getLong(LAST_CLEAR_LOCAL_IMAGE_CACHE_TIME, System.currentTimeMillis());
        isShownMainGuide = globalHoldDataPref.getBoolean(IS_SHOWN_MAIN_GUIDE, false);
        isShownOpenSyncGuide = globalHoldDataPref.getBoolean(IS_SHOWN_OPEN_SYNC_GUIDE, true);
        // The heartbeat interval and auto-reconnect flag are only read here.
        // saveGlobalConfigToPref writes neither, so memory and store never diverge through this
        // class.
        configHeartbeatInterval = globalHoldDataPref.getInt(CONFIG_HEARTBEAT_INTERVAL, 0);
        isConfigAutoReconnect = globalHoldDataPref.getBoolean(CONFIG_AUTO_RECONNECT, true);
    }

    /**
     * A null context is ignored. The detected type then passes through setNetworkType, which drops
     * null and unchanged values.
     */
    public void refreshNetworkType(Context context) {
        if (context == null) {
            return;
        }
        setNetworkType(NetWorkUtil.getConnctedNetworkType(context));
    }

    /**
     * Null and duplicate listeners are ignored. Registration order is notification order.
     */
    public synchronized void registerOnExitListener(OnExitListener onExitListener) {
        if (onExitListener != null
                && !onExitListenerList.contains(onExitListener)) {
            onExitListenerList.add(onExitListener);
        }
    }

    /**
     * Same null and duplicate rules as the exit listeners. setUser calls these with the previous
     * and new user.
     */
    public synchronized void registerOnLoginSessionChangedListener(
            OnLoginSessionChangedListener onLoginSessionChangedListener) {
        if (onLoginSessionChangedListener != null
                && !onLoginSessionChangedListenerList
                .contains(onLoginSessionChangedListener)) {
            onLoginSessionChangedListenerList.add(onLoginSessionChangedListener);
        }
    }

    /**
     * setLogining notifies these from the live list without taking the lock.
     */
    public synchronized void registerOnLoginStatusChangedListener(
            OnLoginStatusChangedListener onLoginStatusChangedListener) {
        if (onLoginStatusChangedListener != null
                && !onLoginStatusChangedListenerList
                .contains(onLoginStatusChangedListener)) {
            onLoginStatusChangedListenerList
                    .add(onLoginStatusChangedListener);
        }
    }

    /**
     * setConnected walks this list while holding this object's lock.
     */
    public synchronized void registerOnDeviceConnectChangedListener(
            OnDeviceConnectChangedListener onDeviceConnectChangedListener) {
        if (onDeviceConnectChangedListener != null
                && !onDeviceConnectChangedListenerList
                .contains(onDeviceConnectChangedListener)) {
            onDeviceConnectChangedListenerList.add(onDeviceConnectChangedListener);
        }
    }

    /**
     * 注册到监听列表的最前面
     *
     * @param onDeviceConnectChangedListener
     */
    public synchronized void registerOnDeviceConnectChangedListenerAtFront(
            OnDeviceConnectChangedListener onDeviceConnectChangedListener) {
        if (onDeviceConnectChangedListener != null
                && !onDeviceConnectChangedListenerList
                .contains(onDeviceConnectChangedListener)) {
            // A listener placed at the front is notified first by setConnected. A listener that is
            // already registered keeps its position.
            onDeviceConnectChangedListenerList.add(0, onDeviceConnectChangedListener);
        }
    }

    /**
     * onSettingChange hands these one clone of the setting, so a listener's edits do not reach the
     * held setting.
     */
    public synchronized void registerOnSettingChangeListener(
            OnSettingChangeListener onSettingChangeListener) {
        if (onSettingChangeListener != null
                && !onSettingChangeListenerList
                .contains(onSettingChangeListener)) {
            onSettingChangeListenerList.add(onSettingChangeListener);
        }
    }

    /**
     * Writes false to the store only. isFirstRun in memory stays true until the next load.
     */
    public synchronized void saveFirstRun() {
        if (globalHoldDataPref == null) {
            globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
        }
        // The store is created lazily above, so this also works when nothing has been loaded yet.
        GlobalDataUtil.GlobalDataEditor editor = globalHoldDataPref.getGlobalDataEditor();
        editor.putBoolean(IS_FIRST_RUN, false);
        editor.commit();
    }

    /**
     * isFirstRun is not written here; saveFirstRun is the only place it is written.
     */
    public synchronized void saveGlobalConfigToPref() {
        if (globalHoldDataPref == null) {
            globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
        }
        GlobalDataUtil.GlobalDataEditor editor = globalHoldDataPref.getGlobalDataEditor();
        // Writes the in-memory values as they stand. Saving before any load overwrites the store
        // with the field initializers, for example isShownGuide true and preVersionCode 0.
        editor.putString(LAST_LOGIN_DEVICE_NAME, lastLoginDeviceName);
        editor.putString(LAST_LOGIN_DEVICE_KEY, lastLoginDeviceKey);
        editor.putBoolean(IS_SHOW_MAIN_GUIDE, isShowMainGuide);
        editor.putBoolean(IS_SHOW_SELECT_DEVICE_GUIDE, isShowSelectDeviceGuide);
        editor.putBoolean(IS_SHOW_NEIGHBOR_GUIDE, isShowNeighborGuide);
        editor.putBoolean(IS_SHOWN_GUIDE, isShownGuide);
        editor.putInt(PRE_VERSION_CODE, preVersionCode);
        editor.putLong(LAST_CLEAR_LOCAL_IMAGE_CACHE_TIME,
                lastClearLocalImageCacheTime);
        editor.putBoolean(IS_SHOWN_MAIN_GUIDE, isShownMainGuide);
        editor.putBoolean(IS_SHOWN_OPEN_SYNC_GUIDE, isShownOpenSyncGuide);
        editor.commit();
    }

    /**
     * Stored exactly as passed. setContext is the variant that swaps in the application context.
     */
    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * A plain flag; nothing here reacts to it.
     */
    public void setAutoLogining(boolean isAutoLogining) {
        this.isAutoLogining = isAutoLogining;
    }

    /**
     * Stored as given with no listeners. A null replaces CHANNEL_DEFAULT.
     */
    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    /**
     * AutoSyncServiceImpl is told only when the charge state actually changes.
     */
    public void setCharge(boolean isCharge) {
        if (this.isCharge != isCharge) {
            this.isCharge = isCharge;
            AutoSyncServiceImpl.onBatteryIsCharge(isCharge);
        }
    }

    /**
     * Without a setting nothing is stored or notified. This setter and setPhotoPass and
     * setWifiAutoSync inform AutoSyncServiceImpl, not the setting listeners.
     */
    public void setChargeOnly(boolean chargeOnly) {
        if (chargeOnly == isChargeOnly()) {
            return;
        }
        // Reached only when the value differs from the current one, which with no setting means
        // chargeOnly is true.
        if (setting != null) {
            setting.setChargeOnly(chargeOnly);
            AutoSyncServiceImpl.onChargeOnlyChanged(chargeOnly);
        }
    }

    /**
     * A plain write with no notification. The next setConnected call compares this flag against
     * its own snapshot.
     */
    public void setConnectCut(boolean isConnectCut) {
        this.isConnectCut = isConnectCut;
    }

    /**
     * 设置各模块连接状态
     *
     * @param isConnected              是否已连接上电脑
     * @param curConnectedDevice              连接的电脑
     * @param curDeviceConnectedPermissionType 电脑的连接类型
     */
    public synchronized void setConnected(boolean isConnected,
                                          final Device curConnectedDevice,
                                          final Device.DeviceConnectedPermissionType curDeviceConnectedPermissionType) {

        // 当前连接为空转空或是有连接转同样的连接转换，则退出
        if (this.isConnected || isConnected) {
            // Returns early when both the old and new state are connected and the device key,
            // connection type and LAN flag all match. If any of them differs, for example the same
            // key with a changed LAN flag, the full connect path runs again and listeners fire
            // again.
            if (this.isConnected && isConnected && curConnectedDevice != null
                    && this.curConnectedDevice != null
                    && this.curConnectedDevice.getKey().equals(curConnectedDevice.getKey())
                    && curDeviceConnectedPermissionType == this.curDeviceConnectedPermissionType && curConnectedDevice.isLanDevice() == this.curConnectedDevice.isLanDevice()) {
                // Worked case: connected to key K over LAN, called again with K, the same type and
                // LAN true, returns here; with LAN false it falls through and listeners fire
                // again.
                return;
            }
        } else {
            // Going from disconnected to disconnected changes nothing and notifies no one.
            return;
        }

        // Written before the listener loop, so isConnected() inside a callback already reports the
        // new state.
        this.isConnected = isConnected;
        // Read once; the online flag below is set on this same user object.
        User user = getUser();
        // Snapshot taken before the connect branch clears isConnectCut. The listener loop compares
        // it with the new value to tell a recovery from a cut connection apart from a fresh
        // connect.
        boolean _isConnectCut = this.isConnectCut;
        // The disconnect branch leaves isConnectCut as it is. A cut flagged before the disconnect
        // therefore survives until the next connect, which then reports a reconnect.
        if (!isConnected) {
            // On a disconnect with no current device, the previous device and its type are left as
            // they were.
            if (getCurConnectedDevice() != null) {
                setPreConnectedDevice(getCurConnectedDevice());
                // The type is copied only when non-null. For example, connect A with type T and
                // disconnect, then connect B with a null type and disconnect: pre is B while
                // preType is still T.
                if (
                        getCurDeviceConnectedPermissionType() != null) {
                    setPreDeviceConnectedPermissionType(
                            getCurDeviceConnectedPermissionType());
                }
            }
            setCurConnectedDevice(null);
            setCurDeviceConnectedPermissionType(null);
            // Only the current user's online flag changes; a null user is skipped.
            if (user != null) {
                user.setOnline(false);
            }
        } else {
            // If the remembered previous device and the current one differ, the current device
            // becomes the previous one.
            if (
                    getPreConnectedDevice() != null
                            && getCurConnectedDevice() != null
                            && !getPreConnectedDevice().getKey().equals(
                            getCurConnectedDevice().getKey())) {
                // The current device is non-null here only when the call came while already
                // connected, because the disconnect branch clears it.
                setPreConnectedDevice(getCurConnectedDevice());
                if (getCurDeviceConnectedPermissionType() != null) {
                    setPreDeviceConnectedPermissionType(
                            getCurDeviceConnectedPermissionType());
                }
            }
            // If the incoming device has a different key from the current one, the current device
            // becomes the previous one. Reconnecting the same key with another connection type
            // leaves the previous device unchanged.
            if (getCurConnectedDevice() != null
                    && curConnectedDevice != null
                    && !getCurConnectedDevice().getKey().equals(
                    curConnectedDevice.getKey())) {
                setPreConnectedDevice(getCurConnectedDevice());
                if (getCurDeviceConnectedPermissionType() != null) {
                    setPreDeviceConnectedPermissionType(
                            getCurDeviceConnectedPermissionType());
                }
            }
            // From a disconnected state both checks above see a null current device, so the
            // previous device keeps whatever the last disconnect saved.
            setCurConnectedDevice(curConnectedDevice);
            setCurDeviceConnectedPermissionType(curDeviceConnectedPermissionType);
            // 新的连接从"检测中"开始，首次检测结果不弹出提示
            this.remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING;
            // Marks the held user online for the new connection; a null user is skipped.
            if (user != null) {
                user.setOnline(true);
            }
            this.isConnectCut = false;

            // The HTTP service is stopped and started on every connect that passes the early
            // return, including a change of connection type on the same device.
            DTConnection.getInstance().stopHttpSer();
            DTConnection.getInstance().startHttpSer();
        }

        try {
            // Listeners run in list order while this object's lock is held. An exception from one
            // listener is printed and skips the rest of the list.
            for (OnDeviceConnectChangedListener onDeviceConnectChangedListener : onDeviceConnectChangedListenerList) {
                // Reads the field, which equals the isConnected argument after the assignment
                // above.
                if (!this.isConnected) {
                    onDeviceConnectChangedListener.onDeviceDisconnect();
                } else {
                    // The reconnect flag passed to listeners is true when the connection was cut
                    // before this call, or when reconnecting was set by setReconnecting.
                    if ((_isConnectCut && !this.isConnectCut) || isReconnecting) {
                        onDeviceConnectChangedListener.onDeviceConnected(
                                this.curConnectedDevice, true);
                    } else {
                        onDeviceConnectChangedListener.onDeviceConnected(
                                this.curConnectedDevice, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isConnected) {
            // Clears any cut flag a listener set during onDeviceConnected, so the next connect is
            // not reported as a reconnect because of it.
            setConnectCut(false);
        }
    }

    /**
     * Stored as given; setting null is allowed.
     */
    public void setCurActivity(Activity curActivity) {
        this.curActivity = curActivity;
    }

    /**
     * Public, so it can change the type without going through setConnected. No listener hears
     * about a change made here.
     */
    public void setCurDeviceConnectedPermissionType(
            Device.DeviceConnectedPermissionType curDeviceConnectedPermissionType) {
        this.curDeviceConnectedPermissionType = curDeviceConnectedPermissionType;
    }

    /**
     * A changed value with a setting present notifies the setting listeners with a clone.
     */
    public void setDefaultCamera(int camera) {
        if (camera == getDefaultCamera()) {
            return;
        }
        if (setting != null) {
            setting.setDefaultCamera(camera);
            onSettingChange();
        }
    }

    /**
     * Replaces the one handler that getHandler returns to every caller.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 设置上次清理本地图片缓存的时间
     */
    public void setLastClearLocalImageCacheTime(
            long lastClearLocalImageCacheTime) {
        // Memory only; saveGlobalConfigToPref is the method that writes this value to the store.
        this.lastClearLocalImageCacheTime = lastClearLocalImageCacheTime;
    }

    /**
     * 设置本次登录的设备Key到内存和配置中<br>
     * 当且仅当存入的key不为空且有变化时才会触发写入
     *
     * @param context
     * @param lastLoginDeviceKey
     */
    public void setLastLoginDeviceKey(Context context,
                                      String lastLoginDeviceKey) {
        // The store is written only when the key changes to a non-null value. Null to null, or an
        // equal key, writes nothing.
        boolean isSet = false;
        if (lastLoginDeviceKey != null && this.lastLoginDeviceKey != null) {
            isSet = !lastLoginDeviceKey.equals(this.lastLoginDeviceKey);
        } else if (this.lastLoginDeviceKey == null && lastLoginDeviceKey == null) {
            isSet = false;
        } else {
            // Reached when exactly one side is null, for example null in memory and "K" incoming.
            // Null incoming over a non-null key also lands here, but the check below stops the
            // write.
            isSet = true;
        }
        // Setting null clears only memory. The next getLastLoginDeviceKey call then finds null and
        // reloads the previously stored key.
        this.lastLoginDeviceKey = lastLoginDeviceKey;
        // Worked case: memory "A", set "B" writes "B"; setting "B" again writes nothing.
        if (isSet && this.lastLoginDeviceKey != null) {
            // Lazily creates the store from the held application context, not from the context
            // parameter.
            if (globalHoldDataPref == null) {
                globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
            }
            GlobalDataUtil.GlobalDataEditor editor = globalHoldDataPref.getGlobalDataEditor();
            editor.putString(LAST_LOGIN_DEVICE_KEY, lastLoginDeviceKey);
            editor.commit();
        }
    }

    /**
     * 记录本次登录的设备名称到内存和配置中<br>
     * 当且仅当存入的设备名称不为空且与内存中的设备名称不一致时才会触发写入
     *
     * @param context
     * @param lastLoginDeviceName
     */
    public void setLastLoginDeviceName(Context context,
                                       String lastLoginDeviceName) {
        boolean isSet = false;
        if (lastLoginDeviceName != null && this.lastLoginDeviceName != null) {
            isSet = !lastLoginDeviceName.equals(this.lastLoginDeviceName);
        } else if (this.lastLoginDeviceName == null
                && lastLoginDeviceName == null) {
            isSet = false;
        } else {
            // Same rule as the key setter: exactly one null side counts as a change.
            isSet = true;
        }
        // Writes only the name. A null name clears only memory, and the next getter call reloads
        // the stored value.
        this.lastLoginDeviceName = lastLoginDeviceName;
        if (isSet && this.lastLoginDeviceName != null) {
            // Lazily creates the store from the held application context, not from the context
            // parameter.
            if (globalHoldDataPref == null) {
                globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
            }
            GlobalDataUtil.GlobalDataEditor editor = globalHoldDataPref.getGlobalDataEditor();
            editor.putString(LAST_LOGIN_DEVICE_NAME, lastLoginDeviceName);
            editor.commit();
        }
    }

    /**
     * Listeners fire before the field changes, so isLogining() inside onLoginStarted or onLoginEnd
     * still returns the old value. Repeating the same value fires nothing.
     */
    public void setLogining(boolean isLogining) {
        if (this.isLogining != isLogining) {
            if (isLogining) {
                // No lock is taken, so these callbacks run on the caller's thread.
                for (OnLoginStatusChangedListener onLoginStatusChangedListener : onLoginStatusChangedListenerList) {
                    onLoginStatusChangedListener.onLoginStarted();
                }
            } else {
                for (OnLoginStatusChangedListener onLoginStatusChangedListener : onLoginStatusChangedListenerList) {
                    onLoginStatusChangedListener.onLoginEnd();
                }
            }
            this.isLogining = isLogining;
        }
    }

    /**
     * A plain flag with no listeners.
     */
    public void setNativeLive(boolean isNativeLive) {
        this.isNativeLive = isNativeLive;
    }

    /**
     * Null is ignored, and the same type again does not notify NetWorkUtil.
     */
    public void setNetworkType(NetworkType networkType) {
        if (networkType == null || this.networkType == networkType) {
            return;
        }
        this.networkType = networkType;

        Log.d("xCloud", "set networkType :" + this.networkType);

        // NetWorkUtil is told only after the field has already changed.
        NetWorkUtil.networkTypeHasChange(this.networkType);

    }

    /**
     * 设置是否允许在没有网络的情况下操作电脑
     */
    public void setNoNetConnOpen(boolean isNoNetConnOpen) {
        // Setting listeners are notified only when the value changes and a setting exists.
        if (isNoNetConnOpen == this.isNoNetConnOpen()) {
            return;
        }
        // Reached only for a real change. With no setting that means the value was true, and it is
        // dropped.
        if (setting != null) {
            setting.setNoNetConnOpen(isNoNetConnOpen);
            onSettingChange();
        }
    }

    /**
     * 设置所有网络传输操作是否必须在Wifi情况下？
     */
    public void setOnlyWifi(boolean onlyWifi) {
        // A real change with a setting present notifies the setting listeners with a clone.
        if (onlyWifi == isOnlyWifi()) {
            return;
        }
        // Without a setting a true value is dropped silently, since isOnlyWifi() reported false.
        if (setting != null) {
            setting.setOnlyWifi(onlyWifi);
            onSettingChange();
        }
    }

    public synchronized void setPhotoPass(boolean photoPass) {
        if (photoPass == isPhotoPass()) {
            return;
        }
        if (setting != null) {
            setting.setPhotoPass(photoPass);
            AutoSyncServiceImpl.onAutoSyncChanged(photoPass);
        }
    }

    /**
     * A public setter that bypasses setConnected. It can pair a type with a device that never had
     * it.
     */
    public void setPreDeviceConnectedPermissionType(
            Device.DeviceConnectedPermissionType preDeviceConnectedPermissionType) {
        this.preDeviceConnectedPermissionType = preDeviceConnectedPermissionType;
    }

    /**
     * Memory only until saveGlobalConfigToPref writes it; a later load replaces it with the stored
     * value.
     */
    public void setPreVersionCode(int preVersionCode) {
        this.preVersionCode = preVersionCode;
    }

    /**
     * Plain volatile write. setConnected reads this flag on each connect but never resets it.
     */
    public void setReconnecting(boolean isReconnecting) {
        this.isReconnecting = isReconnecting;
    }

    /**
     * A real change with a setting present notifies the setting listeners with a clone.
     */
    public void setRememberLogin(boolean rememberLogin) {
        if (rememberLogin == isRememberLogin()) {
            return;
        }
        if (setting != null) {
            setting.setRememberLogin(rememberLogin);
            onSettingChange();
        }
    }

    /**
     * Null is ignored, so once a setting is held it can be replaced but never cleared.
     */
    public void setSetting(Setting setting) {
        if (setting != null) {
            this.setting = setting;
        }
    }

    /**
     * The guide setters change memory only. saveGlobalConfigToPref persists them, and
     * clearGuideState resets the three show flags.
     */
    public void setShowMainGuide(boolean isShowMainGuide) {
        this.isShowMainGuide = isShowMainGuide;
    }

    public void setShowNeighborGuide(boolean isShowNeighborGuide) {
        this.isShowNeighborGuide = isShowNeighborGuide;
    }

    public void setShowSelectDeviceGuide(boolean isShowSelectDeviceGuide) {
        this.isShowSelectDeviceGuide = isShowSelectDeviceGuide;
    }

    public void setShownGuide(boolean isShownGuide) {
        this.isShownGuide = isShownGuide;
    }

    /**
     * AutoSyncServiceImpl is notified on every call, even with the same list or null.
     */
    public void setSyncDirectoryList(List<SyncDirectory> syncDirectoryList) {
        this.syncDirectoryList = syncDirectoryList;
        AutoSyncServiceImpl.onSyncDirectoryChanged(syncDirectoryList);
    }

    /**
     * Stored as given; no listeners.
     */
    public void setSystemWaiting(boolean isSystemWaiting) {
        this.isSystemWaiting = isSystemWaiting;
    }

    /**
     * Transitions: tourist to member, null to member, and one member to a differently named member
     * fire onLogin. Member to tourist fires onUnLogin. A null user always fires onUnLogin, even
     * when the previous user was already null or a tourist. Tourist to tourist fires nothing.
     */
    public synchronized void setUser(User user) {
        boolean login = false;
        boolean logout = false;
        User beforeUser = this.user;
        if (user != null) {
            if (beforeUser != null) {
                if (beforeUser.isTourist()) {
                    if (!user.isTourist()) {
                        login = true;
                    }
                } else {
                    if (user.isTourist()) {
                        logout = true;
                    } else if (!beforeUser.getUserName().equals(user.getUserName())) {
                        login = true;
                    }
                }
            } else {
                if (!user.isTourist()) {
                    login = true;
                }
            }
        } else {
            // A null user counts as a logout whatever came before.
            logout = true;
        }
        // The field is assigned before listeners run, so getUser() inside a callback already
        // returns the new user.
        this.user = user;

        // An exception from one session listener is printed and skips the remaining listeners.
        try {
            if (login) {
                Log.d("xCloud", "用户登录了，监听到变化：beforeUser" + beforeUser + ",nowUser:" + this.user);
                for (OnLoginSessionChangedListener onLoginSessionChangedListener : onLoginSessionChangedListenerList) {
                    onLoginSessionChangedListener.onLogin(beforeUser, this.user);
                }
            } else if (logout) {
                Log.d("xCloud", "用户注销了，监听到变化：beforeUser" + beforeUser + ",nowUser:" + this.user);
                for (OnLoginSessionChangedListener onLoginSessionChangedListener : onLoginSessionChangedListenerList) {
                    onLoginSessionChangedListener
                            .onUnLogin(beforeUser, this.user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stored as given with no copy or notification.
     */
    public void setUserPayInfoList(List<UserPayInfo> userPayInfoList) {
        this.userPayInfoList = userPayInfoList;
    }

    /**
     * A real change with a setting present informs AutoSyncServiceImpl rather than the setting
     * listeners.
     */
    public void setWifiAutoSync(boolean isWifiAutoSync) {
        if (isWifiAutoSync == isWifiAutoSync()) {
            return;
        }
        if (setting != null) {
            setting.setWifiAutoSync(isWifiAutoSync);
            AutoSyncServiceImpl.onWifiAutoSyncChanged(isWifiAutoSync);
        }
    }

    /**
     * Null or unregistered listeners are ignored; removal matches by equals.
     */
    public synchronized void unregisterOnExitListener(
            OnExitListener onExitListener) {
        if (onExitListener != null
                && onExitListenerList.contains(onExitListener)) {
            onExitListenerList.remove(onExitListener);
        }
    }

    public synchronized void unregisterOnLoginSessionChangedListener(
            OnLoginSessionChangedListener onLoginSessionChangedListener) {
        if (onLoginSessionChangedListener != null
                && onLoginSessionChangedListenerList
                .contains(onLoginSessionChangedListener)) {
            onLoginSessionChangedListenerList
                    .remove(onLoginSessionChangedListener);
        }
    }

    public synchronized void unregisterOnLoginStatusChangedListener(
            OnLoginStatusChangedListener onLoginStatusChangedListener) {
        if (onLoginStatusChangedListener != null
                && onLoginStatusChangedListenerList
                .contains(onLoginStatusChangedListener)) {
            onLoginStatusChangedListenerList
                    .remove(onLoginStatusChangedListener);
        }
    }

    /**
     * Removing during a setConnected callback waits for the lock that setConnected already holds
     * on another thread; on the same thread the lock is reentrant.
     */
    public synchronized void unregisterOnDeviceConnectChangedListener(
            OnDeviceConnectChangedListener onDeviceConnectChangedListener) {
        if (onDeviceConnectChangedListener != null
                && onDeviceConnectChangedListenerList
                .contains(onDeviceConnectChangedListener)) {
            onDeviceConnectChangedListenerList.remove(onDeviceConnectChangedListener);
        }
    }

    public synchronized void unregisterOnSettingChangeListener(
            OnSettingChangeListener onSettingChangeListener) {
        if (onSettingChangeListener != null
                && onSettingChangeListenerList
                .contains(onSettingChangeListener)) {
            onSettingChangeListenerList.remove(onSettingChangeListener);
        }
    }

    /**
     * Runs without the lock, in registration order. An exception from a listener stops the
     * remaining ones.
     */
    public void callExit() {
        for (OnExitListener onExitListener : onExitListenerList) {
            onExitListener.onExit();
        }
    }

    /**
     * Resets the three show-guide flags in memory and in the store. isShownGuide is left
     * unchanged.
     */
    public synchronized void clearGuideState() {
        if (globalHoldDataPref == null) {
            globalHoldDataPref = GlobalDataUtil.getInstance(getApplicationContext());
        }
        // The three flags are written to memory and store together, with one commit.
        GlobalDataUtil.GlobalDataEditor editor = globalHoldDataPref.getGlobalDataEditor();
        isShowMainGuide = true;
        isShowSelectDeviceGuide = true;
        isShowNeighborGuide = true;
        editor.putBoolean(IS_SHOW_MAIN_GUIDE, true);
        editor.putBoolean(IS_SHOW_SELECT_DEVICE_GUIDE, true);
        editor.putBoolean(IS_SHOW_NEIGHBOR_GUIDE, true);
        editor.commit();
    }

    /**
     * All listeners receive one shared clone, not the live setting. Callers reach this only after
     * checking that setting is non-null.
     */
    private synchronized void onSettingChange() {
        try {
            Setting setting = this.setting.clone();
            for (OnSettingChangeListener onSettingChangeListener : onSettingChangeListenerList) {
                onSettingChangeListener.onSettingChange(setting);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static helper: a null context is ignored, and otherwise the singleton is created if needed.
     * It falls back to the given context when getApplicationContext() returns null.
     */
    public static void setContext(Context context) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            getInstance().setApplicationContext(appContext != null ? appContext : context);
        }
    }

    /**
     * Volatile, so a broadcast receiver on another thread sees the latest value without locking.
     */
    public boolean isRunningForBroadcast() {
        return isRunningForBroadcast;
    }

    /**
     * 程序界面是否在运行（供广播判断）
     */
    public void setRunningForBroadcast(boolean isRunningForBroadcast) {
        this.isRunningForBroadcast = isRunningForBroadcast;
    }

    /**
     * 监控的相机目录，保存在设置中
     */
    public String getObserverPath() {
        if (setting == null) {
            return null;
        } else {
            return setting.getObserverPath();
        }
    }

    /**
     * No change check and no listeners. Without a setting the path is dropped and getObserverPath
     * keeps returning null.
     */
    public void setObserverPath(String observerPath) {
        if (setting != null) {
            setting.setObserverPath(observerPath);
        }
    }

    /**
     * 充电时开启同步
     */
    public boolean isChangeOpenSync() {
        if (setting == null) {
            return false;
        } else {
            return setting.isChangeOpenSync();
        }
    }

    /**
     * A real change with a setting present notifies the setting listeners with a clone.
     */
    public void setChangeOpenSync(boolean isChangeOpenSync) {
        if (isChangeOpenSync == isChangeOpenSync()) {
            return;
        }
        if (setting != null) {
            setting.setChangeOpenSync(isChangeOpenSync);
            onSettingChange();
        }
    }

    /**
     * Loaded with default false and saved by saveGlobalConfigToPref.
     */
    public boolean isShownMainGuide() {
        return isShownMainGuide;
    }

    public void setShownMainGuide(boolean isShownMainGuide) {
        this.isShownMainGuide = isShownMainGuide;
    }

    /**
     * true: 连接设备后仍提示开启同步
     */
    public boolean isShownOpenSyncGuide() {
        // Loaded with default true and saved by saveGlobalConfigToPref.
        return isShownOpenSyncGuide;
    }

    public void setShownOpenSyncGuide(boolean isShownOpenSyncGuide) {
        this.isShownOpenSyncGuide = isShownOpenSyncGuide;
    }

    /**
     * 电量百分比，未收到电量广播前为100
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Stored as given with no range check or listeners.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * 心跳间隔（毫秒），配置项 configHeartbeatInterval，0 表示使用默认值
     */
    public int getConfigHeartbeatInterval() {
        return configHeartbeatInterval;
    }

    /**
     * 断线后是否自动重连，配置项 configAutoReconnect
     */
    public boolean isConfigAutoReconnect() {
        return isConfigAutoReconnect;
    }

    /**
     * 设备列表过滤器，为空时保留全部设备
     */
    public DeviceFilter getDeviceFilter() {
        return deviceFilter;
    }

    public boolean isAutoShowReconnectDialogWhenDisconnected() {
        return isAutoShowReconnectDialogWhenDisconnected;
    }

    /**
     * Plain flag, stored and returned as is.
     */
    public void setAutoShowReconnectDialogWhenDisconnected(boolean isAutoShowReconnectDialogWhenDisconnected) {
        this.isAutoShowReconnectDialogWhenDisconnected = isAutoShowReconnectDialogWhenDisconnected;
    }

    /**
     * Stored only; nothing in this class reads it back.
     */
    public void setAutoNotifyWhenConnected(boolean isAutoNotifyWhenConnected) {
        this.isAutoNotifyWhenConnected = isAutoNotifyWhenConnected;
    }

    public void setUseThunderInHttp(boolean isUseThunderInHttp) {
        this.isUseThunderInHttp = isUseThunderInHttp;
    }

    /**
     * Static, so the value belongs to the class rather than the instance and is shared by every
     * caller.
     */
    public static void setXunleiAccessToken(String xunleiAccessToken) {
        Global.xunleiAccessToken = xunleiAccessToken;
    }

    /**
     * Volatile, written only inside setConnecting's synchronized block.
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    public Device getConnectingDevice() {
        return connectingDevice;
    }

    /**
     * 设置正在连接的设备，开始时通知 onConnectStart，结束时通知 onConnectEnd
     */
    public void setConnecting(boolean isConnecting, Device connectingDevice) {
        // Worked case: start with D1 stores D1 and fires onConnectStart(D1). Start again with D2
        // only replaces it. End with null fires onConnectEnd(D2) and clears the field. A second
        // end returns early.
        List<OnDeviceConnectingChangedListener> listeners;
        synchronized (this) {
            if (this.isConnecting == isConnecting) {
                // A repeated start updates the device without firing. A repeated end keeps the
                // field null and fires nothing.
                if (isConnecting) {
                    this.connectingDevice = connectingDevice;
                }
                return;
            }
            this.isConnecting = isConnecting;
            // On an end call with a null device, the listeners receive the device that was
            // connecting.
            Device device = connectingDevice != null ? connectingDevice : this.connectingDevice;
            this.connectingDevice = isConnecting ? connectingDevice : null;
            // The parameter is reused so the loop outside the lock reports the resolved device.
            connectingDevice = device;
            // Copied under the lock so listeners run without it and may register or unregister
            // during their callback.
            listeners = new ArrayList<OnDeviceConnectingChangedListener>(onDeviceConnectingChangedListenerList);
        }
        for (OnDeviceConnectingChangedListener listener : listeners) {
            try {
                // Uses the parameter, not the field, so a concurrent call cannot change which
                // callback this loop makes.
                if (isConnecting) {
                    listener.onConnectStart(connectingDevice);
                } else {
                    listener.onConnectEnd(connectingDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void registerOnDeviceConnectingChangedListener(
            OnDeviceConnectingChangedListener listener) {
        if (listener != null && !onDeviceConnectingChangedListenerList.contains(listener)) {
            onDeviceConnectingChangedListenerList.add(listener);
        }
    }

    /**
     * Removing null or an absent listener leaves the list unchanged.
     */
    public synchronized void unregisterOnDeviceConnectingChangedListener(
            OnDeviceConnectingChangedListener listener) {
        onDeviceConnectingChangedListenerList.remove(listener);
    }

    public synchronized void registerOnNetworkChange(OnNetworkChangeListener listener) {
        if (listener != null && !onNetworkChangeListenerList.contains(listener)) {
            onNetworkChangeListenerList.add(listener);
        }
    }

    public synchronized void unregisterOnNetworkChange(OnNetworkChangeListener listener) {
        onNetworkChangeListenerList.remove(listener);
    }

    /**
     * 网络变化时由 NetworkChangeReceiver 调用，通知所有网络监听
     */
    public void notifyNetworkChange(Context context, Intent intent, NetworkType networkType,
                                    NetworkInfo mobNetInfo, NetworkInfo wifiNetInfo) {
        // Only relays the event; it does not update networkType, which refreshNetworkType and
        // setNetworkType handle.
        List<OnNetworkChangeListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<OnNetworkChangeListener>(onNetworkChangeListenerList);
        }
        for (OnNetworkChangeListener listener : listeners) {
            try {
                listener.onChange(context, intent, networkType, mobNetInfo, wifiNetInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置当前设备的存储信息，通知存储变化监听
     */
    public void setRemoteStorage(DeviceDiskInfo deviceDiskInfo) {
        // Read without the lock. With no current device the new info is stored nowhere, but
        // listeners still fire with a null previous value.
        Device device = curConnectedDevice;
        DeviceDiskInfo preDiskInfo = null;
        if (device != null) {
            preDiskInfo = device.getDevDiskInfo();
            device.setDevDiskInfo(deviceDiskInfo);
        }
        // Listeners fire on every call, even when the info is unchanged.
        List<OnRemoteStorageChangedListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<OnRemoteStorageChangedListener>(onRemoteStorageChangedListenerList);
        }
        for (OnRemoteStorageChangedListener listener : listeners) {
            try {
                listener.onRemoteStorageChanged(preDiskInfo, deviceDiskInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置当前设备存储的挂载状态，状态变化时通知监听（之前的状态，当前状态）
     */
    public void setRemoteStorageMountStatus(RemoteStorageMountStatus remoteStorageMountStatus) {
        RemoteStorageMountStatus preStatus;
        List<OnRemoteStorageMountStatusListener> listeners;
        synchronized (this) {
            // The new status is stored, and copied to the current device, even when it matches the
            // old one.
            preStatus = this.remoteStorageMountStatus;
            this.remoteStorageMountStatus = remoteStorageMountStatus;
            if (curConnectedDevice != null) {
                curConnectedDevice.setRemoteStorageMountStatus(remoteStorageMountStatus);
            }
            // setConnected resets the field to STATUS_INIT_AND_CHECKING without notifying. Setting
            // that same status right after a connect therefore notifies nothing.
            if (preStatus == remoteStorageMountStatus) {
                return;
            }
            // Copied under the lock, then each listener gets the previous and new status outside
            // it.
            listeners = new ArrayList<OnRemoteStorageMountStatusListener>(onRemoteStorageMountStatusListenerList);
        }
        for (OnRemoteStorageMountStatusListener listener : listeners) {
            try {
                listener.onRemoteStorageMountStatusChanged(preStatus, remoteStorageMountStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void registerOnRemoteStorageChangedListener(OnRemoteStorageChangedListener listener) {
        if (listener != null && !onRemoteStorageChangedListenerList.contains(listener)) {
            onRemoteStorageChangedListenerList.add(listener);
        }
    }

    public synchronized void unregisterOnRemoteStorageChangedListener(OnRemoteStorageChangedListener listener) {
        onRemoteStorageChangedListenerList.remove(listener);
    }

    public synchronized void registerOnRemoteStorageMountStatusListener(OnRemoteStorageMountStatusListener listener) {
        if (listener != null && !onRemoteStorageMountStatusListenerList.contains(listener)) {
            onRemoteStorageMountStatusListenerList.add(listener);
        }
    }

    public synchronized void unregisterOnRemoteStorageMountStatusListener(OnRemoteStorageMountStatusListener listener) {
        onRemoteStorageMountStatusListenerList.remove(listener);
    }

    /**
     * 用户的设备列表变化时调用，通知设备列表监听
     */
    public void notifyUserDeviceListChanged(List<Device> userDeviceList) {
        // The list is passed to listeners as given, with no copy.
        List<OnUserDeviceListChangedListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<OnUserDeviceListChangedListener>(onUserDeviceListChangedListenerList);
        }
        for (OnUserDeviceListChangedListener listener : listeners) {
            try {
                listener.OnUserDeviceListChanged(userDeviceList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void registerOnUserDeviceListChangedListener(OnUserDeviceListChangedListener listener) {
        if (listener != null && !onUserDeviceListChangedListenerList.contains(listener)) {
            onUserDeviceListChangedListenerList.add(listener);
        }
    }

    public synchronized void unregisterOnUserDeviceListChangedListener(OnUserDeviceListChangedListener listener) {
        onUserDeviceListChangedListenerList.remove(listener);
    }

    public synchronized void registerOnWiFiOnlyAndHasTransmissionListener(OnWiFiOnlyAndHasTransmissionListener listener) {
        if (listener != null && !onWiFiOnlyAndHasTransmissionListenerList.contains(listener)) {
            onWiFiOnlyAndHasTransmissionListenerList.add(listener);
        }
    }

    public synchronized void unregisterOnWiFiOnlyAndHasTransmissionListener(OnWiFiOnlyAndHasTransmissionListener listener) {
        onWiFiOnlyAndHasTransmissionListenerList.remove(listener);
    }

    /**
     * 仅限Wi-Fi时传输将消耗移动网络流量，由传输队列调用
     */
    public void notifyFlowConsume(TransmissionOnlyWifiType transmissionOnlyWifiType) {
        // Each listener receives the same type value; one failing listener does not stop the
        // others.
        List<OnWiFiOnlyAndHasTransmissionListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<OnWiFiOnlyAndHasTransmissionListener>(onWiFiOnlyAndHasTransmissionListenerList);
        }
        for (OnWiFiOnlyAndHasTransmissionListener listener : listeners) {
            try {
                listener.onFlowConsume(transmissionOnlyWifiType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only setConnected changes the current and previous devices through these two private
     * setters.
     */
    private void setCurConnectedDevice(Device curConnectedDevice) {
        this.curConnectedDevice = curConnectedDevice;
    }

    private void setPreConnectedDevice(Device preConnectedDevice) {
        this.preConnectedDevice = preConnectedDevice;
    }
    /**
     * Remaining store keys. The two config keys are only ever read in this class.
     */
    private static final String IS_SHOW_MAIN_GUIDE = "isShowMainGuide";
    private static final String IS_SHOW_SELECT_DEVICE_GUIDE = "isShowSelectDeviceGuide";
    private static final String IS_SHOW_NEIGHBOR_GUIDE = "isShowNeighborGuide";
    private static final String IS_SHOWN_GUIDE = "isShownGuide";
    private static final String LAST_CLEAR_LOCAL_IMAGE_CACHE_TIME = "lastClearLocalImageCacheTime";
    private static final String IS_SHOWN_MAIN_GUIDE = "isShownMainGuide";
    private static final String IS_SHOWN_OPEN_SYNC_GUIDE = "isShownOpenSyncGuide";
    private static final String CONFIG_HEARTBEAT_INTERVAL = "configHeartbeatInterval";
    private static final String CONFIG_AUTO_RECONNECT = "configAutoReconnect";
    /**
     * 配置文件工具<br>
     * 用于软件运行时持有的全局变量保存
     */
    private GlobalDataUtil globalHoldDataPref;
    /**
     * 当前Activity
     */
    private Activity curActivity;
    /**
     * 上一次登录成功的设备名称<br>
     * 只记录登录成功的设备名称<br>
     * 使用{@link #getLastLoginDeviceName(Context)}来获知
     */
    private String lastLoginDeviceName;
    /**
     * 上一次登录成功的设备Key<br>
     * 只记录登录成功的设备Key<br>
     * 使用{@link #getLastLoginDeviceKey()}来获知
     */
    private String lastLoginDeviceKey;
    /**
     * 上一次清理本地图片缓存的时间<br>
     * 使用{@link #setLastClearLocalImageCacheTime(long)}来设置<br>
     * 使用{@link #getLastClearLocalImageCacheTime()}来获取
     */
    private long lastClearLocalImageCacheTime = System.currentTimeMillis();
    /**
     * Values before any load. isShownGuide starts true although a load with no stored value sets
     * it false.
     */
    private boolean isShowMainGuide = true;
    private boolean isShowSelectDeviceGuide = true;
    private boolean isShowNeighborGuide = true;
    private boolean isShownGuide = true;
    /**
     * 上一次运行时的程序版本号
     */
    private int preVersionCode=0;

    /**
     * 待机
     */
    private boolean isSystemWaiting = false;
    /**
     * 是否登录中
     */
    private volatile boolean isLogining;
    /**
     * 是否已连接电脑
     */
    private volatile boolean isConnected;
    /**
     * 与电脑的连接是否已中断
     */
    private volatile boolean isConnectCut;

    /**
     * 是否正在重连
     */
    private volatile boolean isReconnecting;
    /**
     * 同步目录列表
     */
    private List<SyncDirectory> syncDirectoryList;
    /**
     * 是否充电
     */
    private boolean isCharge = false;
    /**
     * Initial values used until a setter runs. None of these are read from or written to the
     * store.
     */
    private ChannelType channelType = ChannelType.CHANNEL_DEFAULT;
    private boolean isNativeLive = true;
    private boolean isTourist = true;
    private volatile boolean isRunningForBroadcast = false;
    private boolean isShownMainGuide = false;
    private boolean isShownOpenSyncGuide = true;
    /**
     * 电量
     */
    private volatile int batteryLevel = 100;
    /**
     * Zero and true until loadGlobalConfigFromPref reads stored values.
     */
    private int configHeartbeatInterval = 0;
    private boolean isConfigAutoReconnect = true;
    private DeviceFilter deviceFilter;
    private boolean isAutoShowReconnectDialogWhenDisconnected = false;
    private boolean isAutoNotifyWhenConnected = false;
    private boolean isUseThunderInHttp = false;
    private static String xunleiAccessToken;
    /**
     * 是否正在连接设备
     */
    private volatile boolean isConnecting;
    /**
     * Written only inside setConnecting's synchronized block. It stays null while no connect
     * attempt is in progress.
     */
    private Device connectingDevice;
    /**
     * Starts at the checking status. setConnected resets it on each connect, and
     * setRemoteStorageMountStatus changes it under the lock.
     */
    private RemoteStorageMountStatus remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING;

}
