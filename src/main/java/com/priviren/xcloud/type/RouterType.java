/*
 * Maps the product type string a router reports to a model enum.
 */
package com.priviren.xcloud.type;

/**
 * Router models; the value is the product type the router reports.
 */
public enum RouterType {
	Y1("Y1"),
	Y1S("Y1S"),
	RY1("RY1"),
	RY1A("RY1A"),
	RY02("RY02");

	private String value;

	private RouterType(String value) {
		this.value = value;
	}

	public String GetRouterTypeValue() {
		return value;
	}

	/**
	 * Matches the product type ignoring case; returns null for an unknown or empty one.
	 */
	public static RouterType GetRouterType(String value) {
		if (value != null) {
			for (RouterType type : RouterType.values()) {
				// The compare trims the input and ignores case, so " ry1a " gives RY1A. An unknown
				// type gives null rather than a default.
				if (type.GetRouterTypeValue().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return null;
	}
}
