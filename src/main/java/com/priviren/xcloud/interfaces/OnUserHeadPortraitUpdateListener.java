/*
 * Gives the user together with the path of the new portrait image.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.User;

/**
 * Told when a user's head portrait has changed.
 */
public interface OnUserHeadPortraitUpdateListener {
	public void onHeadPortraitUpdate(User user, String headPortraitPath);
}
