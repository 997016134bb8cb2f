/*
 * Four binding outcomes; SUCCESS and BIND_BY_SELF both mean this account ends up bound.
 */
package com.priviren.xcloud.type.router;

/**
 * Result of binding the account to a router: newly bound, already bound to this account, bound to
 * another account, or no answer.
 */
public enum LoginAccountInRouterResult {
	SUCCESS, BIND_BY_SELF, BIND_BY_OTHER, NET_ERROR;
}
