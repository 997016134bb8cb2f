/*
 * Callback that receives a LoginResult and a User when a login attempt ends.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.type.LoginResult;

public interface OnUserLoginEndListener {
	public void onUserLoginEnd(LoginResult loginResult, User user);
}
