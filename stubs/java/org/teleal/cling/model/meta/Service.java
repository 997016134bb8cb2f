// Stand-in for Cling's UPnP service (org.teleal.cling.model.meta.Service).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

import java.net.URI;

/**
 * Stand-in for Cling's UPnP service (org.teleal.cling.model.meta.Service). In Cling the control
 * address belongs to RemoteService and may be relative; here the one class carries it, already
 * resolved to an absolute address.
 */
public class Service {
	private final ServiceType serviceType;
	private final URI controlURI;

	public Service(ServiceType serviceType, URI controlURI) {
		this.serviceType = serviceType;
		this.controlURI = controlURI;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public URI getControlURI() {
		return controlURI;
	}
}
