// Stand-in for dTCPConnection, an older wrapper of the device link that the old transfer service still calls
// when it ends.
package com.dtBank.app.service;

/**
 * Stand-in for dTCPConnection, an older wrapper of the device link that the old transfer service
 * still calls when it ends. The link itself is DTConnection, so there is no other connection to
 * close here.
 */
public class dTCPConnection {

	public static void disconnectServer() {
	}
}
