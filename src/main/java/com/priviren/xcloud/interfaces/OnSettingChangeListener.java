/*
 * Passes the whole Setting object, not only the value that changed.
 */
package com.priviren.xcloud.interfaces;

import com.priviren.xcloud.domain.Setting;

/**
 * Told when the settings change.
 */
public interface OnSettingChangeListener {
	public void onSettingChange(Setting setting);
}
