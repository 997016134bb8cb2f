// Stand-in for Cling's service type (org.teleal.cling.model.types.ServiceType), written
// urn:NAMESPACE:service:TYPE:VERSION.
package org.teleal.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Cling's service type (org.teleal.cling.model.types.ServiceType), written
 * urn:NAMESPACE:service:TYPE:VERSION.
 */
public class ServiceType {

	private static final Pattern PATTERN = Pattern.compile("urn:(.+?):service:(.+?):([0-9]+)");

	private final String namespace;
	private final String type;
	private final int version;

	public ServiceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	/**
	 * @return the parsed type, or null when the text is not a service type
	 */
	public static ServiceType valueOf(String s) {
		if (s == null) {
			return null;
		}
		Matcher matcher = PATTERN.matcher(s.trim());
		// Text that is not a service type gives null here, unlike Cling, which throws
		// InvalidValueException.
		if (!matcher.matches()) {
			return null;
		}
		return new ServiceType(matcher.group(1), matcher.group(2), Integer.parseInt(matcher.group(3)));
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * True when this is the same service type as that one, in its version or a later one.
	 */
	public boolean implementsVersion(ServiceType that) {
		return that != null && namespace.equals(that.namespace) && type.equals(that.type)
				&& version >= that.version;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":" + version;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServiceType)) {
			return false;
		}
		ServiceType that = (ServiceType) o;
		return namespace.equals(that.namespace) && type.equals(that.type) && version == that.version;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
