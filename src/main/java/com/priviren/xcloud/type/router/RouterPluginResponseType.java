/*
 * Holds a single value, SUCCESS, for a router plugin call.
 */
package com.priviren.xcloud.type.router;

/**
 * Result of a router plugin call.
 */
public enum RouterPluginResponseType {
	SUCCESS;
}
