/*
 * Delivers the login result and the user together in one call, once both steps are over.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.type.LoginResult;

/**
 * Told when the automatic login and device connect at start-up has ended.
 */
public interface OnUserAutoLoginAndConnectEndListener {
	public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, User user);
}
