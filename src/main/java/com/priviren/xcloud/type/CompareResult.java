/*
 * Four outcomes of a version comparison; one of them means no comparison was possible.
 */
package com.priviren.xcloud.type;

/**
 * Result of comparing two versions; NONE when either side can not be compared.
 */
public enum CompareResult {
	NONE,
	LESS_THAN,
	EQUALS,
	MORE_THAN;
}
