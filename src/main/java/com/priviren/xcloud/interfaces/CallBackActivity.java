/*
 * Has one method, so a lambda can take the activity it is given.
 */
package com.priviren.xcloud.interfaces;

import android.app.Activity;

/**
 * Callback that receives an activity.
 */
public interface CallBackActivity {
	public void call(Activity activity);
}
