// Stand-in for Cling's device details (org.teleal.cling.model.meta.DeviceDetails); only the friendly name is
// kept.
package org.teleal.cling.model.meta;

/**
 * Stand-in for Cling's device details (org.teleal.cling.model.meta.DeviceDetails); only the
 * friendly name is kept.
 */
public class DeviceDetails {
	private final String friendlyName;

	public DeviceDetails(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
}
