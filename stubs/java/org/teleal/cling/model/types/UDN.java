// Stand-in for Cling's unique device name (org.teleal.cling.model.types.UDN), written uuid:ID.
package org.teleal.cling.model.types;

/**
 * Stand-in for Cling's unique device name (org.teleal.cling.model.types.UDN), written uuid:ID.
 */
public class UDN {

	private static final String PREFIX = "uuid:";

	private final String identifierString;

	public UDN(String identifierString) {
		this.identifierString = identifierString;
	}

	/**
	 * Takes the written form, with or without the uuid: prefix.
	 */
	public static UDN valueOf(String udnString) {
		// Surrounding space and the prefix's case are ignored here; Cling strips only an exact
		// uuid: prefix.
		String s = udnString.trim();
		if (s.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
			s = s.substring(PREFIX.length());
		}
		return new UDN(s);
	}

	public String getIdentifierString() {
		return identifierString;
	}

	@Override
	public String toString() {
		return PREFIX + identifierString;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
	}

	@Override
	public int hashCode() {
		return identifierString.hashCode();
	}
}
