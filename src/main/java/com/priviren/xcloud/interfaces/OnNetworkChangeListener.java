/*
 * Passes the raw context and intent along with the derived network type and two NetworkInfo
 * values: the active one and networkInfo.
 */
package com.priviren.xcloud.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import com.priviren.xcloud.type.NetworkType;

/**
 * Told on every network change broadcast.
 */
public interface OnNetworkChangeListener {
	public void onChange(Context context, Intent intent, NetworkType networkType, NetworkInfo activeNetworkInfo, NetworkInfo networkInfo);
}
