/*
 * Declares no state of its own, so an instance carries only what Domain defines.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.Domain;

/**
 * 录像配置，随播放信息RouterDragonEyePlayInfo携带
 */
public class RouterDragonEyeRecordConfig extends Domain {
	private static final long serialVersionUID = 1L;
}
