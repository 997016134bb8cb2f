// Stand-in for the Baidu location SDK's callback (com.baidu.location.BDLocationListener).
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's callback (com.baidu.location.BDLocationListener).
 */
public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);

	public void onReceivePoi(BDLocation poiLocation);
}
