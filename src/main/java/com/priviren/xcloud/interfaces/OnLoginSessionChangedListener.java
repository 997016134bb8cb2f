/*
 * Both callbacks carry the user before and after the change, so a listener can compare the two.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.User;

/**
 * Told when a user logs in or out, with the user before and after.
 */
public interface OnLoginSessionChangedListener {
	public void onLogin(User beforeUser, User nowUser);
	public void onUnLogin(User beforeUser, User nowUser);
}
