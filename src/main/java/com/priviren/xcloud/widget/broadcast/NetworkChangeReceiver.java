/*
 * Listens for connectivity broadcasts and turns the Wi-Fi and mobile NetworkInfo states into one
 * app-wide network type. Each broadcast is first passed to every registered listener. It is then
 * compared against static flags that remember the last settled state. Only a move into
 * mobile-only, no network, Wi-Fi, or a different Wi-Fi SSID counts as a change. On a change the
 * flags are updated at once, and a background thread pushes the new NetworkType to Global and
 * notifies it.
 */
package com.priviren.xcloud.widget.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.XLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听网络状态
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * These flags and the SSID below are static, so they persist across receiver instances. Each
     * branch in onReceive fires only when its own flag shows the state is not already current, so
     * a repeated broadcast for the same state changes nothing. All start false, so the first
     * broadcast that passes the state filter always takes one branch.
     */
    static boolean isWifiConnected = false;
    /**
     * The SSID string as returned by WifiManager for the current Wi-Fi network. It is empty
     * whenever the last settled state was not Wi-Fi.
     */
    static String wifiNameConnected = "";
    static boolean isGPRSConnected = false;
    static boolean isNoConnecte = false;

    /**
     * Static, so listeners registered anywhere in the process hear every broadcast this receiver
     * gets.
     */
    private static List<OnNetworkChangeListener> onNetworkChangeListenerList = new ArrayList<OnNetworkChangeListener>();

    /**
     * Null and already registered listeners are ignored.
     */
    public static synchronized void registerOnNetworkChange(OnNetworkChangeListener onNetworkChangeListener) {
        // contains relies on equals, so a listener equal to one already in the list is not added a
        // second time.
        if (onNetworkChangeListener != null && !onNetworkChangeListenerList.contains(onNetworkChangeListener)) {
            onNetworkChangeListenerList.add(onNetworkChangeListener);
        }
    }

    public static synchronized void unregisterOnNetworkChange(OnNetworkChangeListener onNetworkChangeListener) {
        if (onNetworkChangeListener != null) {
            onNetworkChangeListenerList.remove(onNetworkChangeListener);
        }
    }

    /**
     * Tells the registered listeners of a broadcast, with the states read for it. A copy of the
     * list is walked, so a listener may unregister itself from onChange.
     */
    private static void notifyOnNetworkChange(Context context, Intent intent, NetworkInfo gprs, NetworkInfo wifi) {
        List<OnNetworkChangeListener> listeners;
        // Uses the same class lock as the synchronized register and unregister methods, so the
        // copy never sees a half-made change.
        synchronized (NetworkChangeReceiver.class) {
            listeners = new ArrayList<OnNetworkChangeListener>(onNetworkChangeListenerList);
        }
        for (OnNetworkChangeListener listener : listeners) {
            try {
                listener.onChange(context, intent, gprs, wifi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        XLog.d("xCloud", "MSG: NetworkChangeReceiver -- " + intent.getAction());
        State wifiState = null;
        State mobileState = null;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null) {
            wifiState = wifi.getState();
        }
        if (gprs != null) {
            mobileState = gprs.getState();
        } else {
            // Treating a missing mobile NetworkInfo as DISCONNECTED lets a device without mobile
            // data still reach the no-network and Wi-Fi branches.
            mobileState = State.DISCONNECTED;
        }
        // The listeners hear every broadcast, also the ones ignored below; either NetworkInfo may
        // be null.
        notifyOnNetworkChange(context, intent, gprs, wifi);

        // A broadcast is ignored if the Wi-Fi NetworkInfo is missing or either network is SUSPENDED
        // or DISCONNECTING. A missing mobile NetworkInfo counts as disconnected. Only settled
        // states update the flags.
        if (wifiState != null && mobileState != null && wifiState != State.SUSPENDED && wifiState != State.DISCONNECTING && mobileState != State.SUSPENDED && mobileState != State.DISCONNECTING) {
            // 发生变化的标志
            boolean hasChangecdOfNetwork = false;

            NetworkType resultNetworkType = null;
            final boolean isWifiToWifiFinal;

            boolean isWifiToWifi = false;

            // The three branches cover every state that passes the filter: Wi-Fi not connected
            // with mobile connected, neither connected, or Wi-Fi connected. For example, Wi-Fi
            // DISCONNECTED with mobile CONNECTED and isGPRSConnected false takes this branch; the
            // next identical broadcast finds isGPRSConnected true and skips all three.
            if (wifiState != null && mobileState != null && State.CONNECTED != wifiState && State.CONNECTED == mobileState && !isGPRSConnected) {
                XLog.d("xCloud", "手机网络连接成功");
                isWifiConnected = false;
                isGPRSConnected = true;
                isNoConnecte = false;
                hasChangecdOfNetwork = true;
                resultNetworkType = NetworkType.NETWORK_TYPE_NET;
                wifiNameConnected = "";
            } else if (wifiState != null && mobileState != null && State.CONNECTED != wifiState && State.CONNECTED != mobileState && !isNoConnecte) {
                XLog.d("xCloud", "无任何网络");
                isWifiConnected = false;
                isGPRSConnected = false;
                isNoConnecte = true;
                hasChangecdOfNetwork = true;
                resultNetworkType = NetworkType.NETWORK_TYPE_NONE;
                wifiNameConnected = "";
            } else if ((wifiState != null && State.CONNECTED == wifiState && !isWifiConnected)
                    ||
                    (isWifiConnected && wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null && !wifiManager.getConnectionInfo().getSSID().equals(wifiNameConnected))) {
                // The second half of the condition catches staying on Wi-Fi while the SSID
                // changes. For example, the stored SSID is "A" and WifiManager now reports "B";
                // the Wi-Fi state is CONNECTED both times, yet this branch runs.
                XLog.d("xCloud", "无线网络连接成功");
                isWifiConnected = true;
                isGPRSConnected = false;
                isNoConnecte = false;

                // 处理从一个wifi到另一个wifi
                if (!TextUtils.isEmpty(wifiNameConnected)) {
                    // Only this branch leaves the stored SSID non-empty; the other two clear it. A
                    // non-empty value therefore means the last settled state was Wi-Fi, and this
                    // is a move from one network to another.
                    isWifiToWifi = true;
                }

                // Storing the new SSID makes the next broadcast on the same network fail the SSID
                // comparison, so it is not reported twice.
                wifiNameConnected = wifiManager.getConnectionInfo().getSSID();
                hasChangecdOfNetwork = true;
                resultNetworkType = NetworkType.NETWORK_TYPE_WIFI;
            }
            // The anonymous thread below can only read effectively final locals, hence this copy.
            isWifiToWifiFinal = isWifiToWifi;

            if (hasChangecdOfNetwork) {
                XLog.d("xCloud", "网络状态发生变化");
                final NetworkType finalResultNetworkType = resultNetworkType;
                // The flags were already updated on the calling thread. A following broadcast
                // therefore compares against the new state even before this thread has run.
                new Thread() {
                    @Override
                    public void run() {
                        XLog.d("设置网络:" + String.valueOf(finalResultNetworkType));
                        // 如果将要变为的状态是wifi，并且当前也是wifi状态，这说明从一个wifi切换到另一个wifi
                        // 这时候，将重置为“无网络”，这样能确保“wifi - 无网络 - wifi”的切换
                        if (isWifiToWifiFinal) {
                            XLog.d("网络变化，从wifi直接切换到另一个wifi");
                            Global.getInstance().setNetworkType(NetworkType.NETWORK_TYPE_NONE);
                        }

                        Global.getInstance().setNetworkType(finalResultNetworkType);

                        // Global receives the same intent and the same NetworkInfo objects the
                        // listeners got; either NetworkInfo may be null.
                        Global.getInstance().notifyNetworkChange(context, intent, finalResultNetworkType, gprs, wifi);
                    }
                }.start();
            }
        }
    }

    /**
     * 根据网络状态设置网络类型
     */
    private void checkNetworkTypeAndSet(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        final NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        State gprsState = State.UNKNOWN;
        if (gprs != null) {
            gprsState = gprs.getState();
        }
        State wifiState = State.UNKNOWN;
        if (wifi != null) {
            wifiState = wifi.getState();
        }

        if (gprsState.equals(State.CONNECTED) || gprsState.equals(State.DISCONNECTED) || wifiState.equals(State.CONNECTED) || wifiState.equals(State.DISCONNECTED) || wifiState.equals(State.UNKNOWN)) {
            new Thread() {
                @Override
                public void run() {
                    Global.getInstance().setNetworkType(NetWorkUtil.getConnctedNetworkType(context));
                }
            }.start();
        }
    }

    /**
     * Either NetworkInfo argument may be null.
     */
    public interface OnNetworkChangeListener {
        void onChange(Context context, Intent intent, NetworkInfo gprsNetworkInfo, NetworkInfo wifiNetworkInfo);
    }
}
