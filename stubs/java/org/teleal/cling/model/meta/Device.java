// Stand-in for Cling's UPnP device (org.teleal.cling.model.meta.Device): one device as found on the network,
// with its identity, its details and its services.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

/**
 * Stand-in for Cling's UPnP device (org.teleal.cling.model.meta.Device): one device as found on
 * the network, with its identity, its details and its services. Unlike Cling it is not generic.
 */
public class Device {
	private final DeviceIdentity identity;
	private final DeviceDetails details;
	private final Service[] services;

	public Device(DeviceIdentity identity, DeviceDetails details, Service[] services) {
		this.identity = identity;
		this.details = details;
		this.services = services == null ? new Service[0] : services;
	}

	public DeviceIdentity getIdentity() {
		return identity;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	/**
	 * @return the first service of the given type in the same or a later version, or null
	 */
	public Service findService(ServiceType serviceType) {
		// Only this device's own services are searched; Cling also looks through its embedded
		// devices.
		for (Service service : services) {
			if (service.getServiceType().implementsVersion(serviceType)) {
				return service;
			}
		}
		return null;
	}
}
