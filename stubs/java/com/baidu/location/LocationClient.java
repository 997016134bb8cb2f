// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). Nothing is
 * asked of any server: the fix is the one set on this machine by the system properties
 * xcloud.location.latitude, xcloud.location.longitude and xcloud.location.address. Without them
 * there is no fix and no callback. Fixes are delivered on the main thread.
 */
public class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option;
	private boolean started = false;

	public LocationClient(Context context) {
	}

	public synchronized void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The option is stored but never read, so its scan span and GPS settings have no effect in
	 * this stub.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public synchronized void start() {
		started = true;
	}

	public synchronized void stop() {
		started = false;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * @return 0 when a request was made, 1 when the client is not started
	 */
	public int requestLocation() {
		// This stub returns 0 even when no listener is registered, where the Baidu SDK returns 2.
		if (!isStarted()) {
			return 1;
		}
		final BDLocation location = readFix();
		if (location != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					List<BDLocationListener> targets;
					synchronized (LocationClient.this) {
						if (!started) {
							return;
						}
						targets = new ArrayList<BDLocationListener>(listeners);
					}
					for (BDLocationListener listener : targets) {
						listener.onReceiveLocation(location);
					}
				}
			});
		}
		return 0;
	}

	private static BDLocation readFix() {
		String lat = System.getProperty("xcloud.location.latitude");
		String lon = System.getProperty("xcloud.location.longitude");
		if (lat == null || lon == null) {
			return null;
		}
		try {
			return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lon),
					System.getProperty("xcloud.location.address", ""));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
