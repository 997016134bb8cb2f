// Stand-in for Cling's standard UPnP service type (org.teleal.cling.model.types.UDAServiceType), in the schemas-
// upnp-org namespace.
package org.teleal.cling.model.types;

/**
 * Stand-in for Cling's standard UPnP service type (org.teleal.cling.model.types.UDAServiceType),
 * in the schemas-upnp-org namespace.
 */
public class UDAServiceType extends ServiceType {

	public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

	public UDAServiceType(String type) {
		this(type, 1);
	}

	public UDAServiceType(String type, int version) {
		super(DEFAULT_NAMESPACE, type, version);
	}
}
