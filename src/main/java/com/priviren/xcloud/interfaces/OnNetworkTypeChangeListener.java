/*
 * Receives only the new type, unlike the full broadcast details in OnNetworkChangeListener.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.type.NetworkType;

/**
 * Told when the kind of network changes.
 */
public interface OnNetworkTypeChangeListener {
	public void onNetworkTypeChange(NetworkType networkType);
}
