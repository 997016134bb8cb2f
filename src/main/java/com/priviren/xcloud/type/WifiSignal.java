/*
 * Sorts a dBm reading into five strength levels by the upper bound of each level.
 */
package com.priviren.xcloud.type;

/**
 * Strength of a Wi-Fi signal, from its level in dBm.
 */
public enum WifiSignal {
	/** -100 dBm or weaker: not reachable */
	WIFI_SIGNAL_NONE(-100),
	WIFI_SIGNAL_WEAK(-85),
	WIFI_SIGNAL_FAIR(-70),
	WIFI_SIGNAL_GOOD(-55),
	WIFI_SIGNAL_EXCELLENT(0);

	/** Upper bound in dBm (inclusive) of the range */
	private int maxDBm;

	private WifiSignal(int maxDBm) {
		this.maxDBm = maxDBm;
	}

	/**
	 * For example -100 gives WIFI_SIGNAL_NONE, -60 WIFI_SIGNAL_GOOD and -40 WIFI_SIGNAL_EXCELLENT.
	 */
	public static WifiSignal getWifiSignalByDBm(int dBm) {
		// This relies on declaration order from weakest to strongest: the first bound not below
		// dBm wins, so -85 gives WEAK and -84 gives FAIR. Readings above 0 fall through to
		// EXCELLENT.
		for (WifiSignal signal : WifiSignal.values()) {
			if (dBm <= signal.maxDBm) {
				return signal;
			}
		}
		return WIFI_SIGNAL_EXCELLENT;
	}
}
