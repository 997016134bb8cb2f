/*
 * Reports firmware upgrade progress. The router's numeric stage maps through Stage.getTypeByValue
 * to downloading (1) or flashing (2).
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 路由器固件升级的状态
 */
public class RouterUpdateStatus extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 升级阶段，未在升级或未知时为null
	private Stage stage;

	public Stage getStage() {
		return stage;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * 升级阶段，值为路由器返回的stage
	 */
	public enum Stage {
		DOWNLOADING_FIRMVARE(1), // 正在下载固件
		FLUSHING_FIRMVARE(2); // 正在刷写固件

		private int value;

		private Stage(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any other number, including 0, gives null, which matches the field's meaning of no known
		 * stage.
		 */
		public static Stage getTypeByValue(int value) {
			for (Stage stage : Stage.values()) {
				if (stage.value == value) {
					return stage;
				}
			}
			return null;
		}
	}
}
