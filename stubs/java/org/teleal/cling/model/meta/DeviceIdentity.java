// Stand-in for Cling's device identity (org.teleal.cling.model.meta.DeviceIdentity).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

/**
 * Stand-in for Cling's device identity (org.teleal.cling.model.meta.DeviceIdentity).
 */
public class DeviceIdentity {
	private final UDN udn;

	public DeviceIdentity(UDN udn) {
		this.udn = udn;
	}

	public UDN getUdn() {
		return udn;
	}
}
