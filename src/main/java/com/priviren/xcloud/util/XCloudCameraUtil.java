/*
 * Turns gravity readings into one of four phone directions, and a direction into the picture
 * rotation for the back camera.
 */
package com.priviren.xcloud.util;

/**
 * 拍照方向。方向为手机顺时针转过的角度：0 竖直、90 右侧朝下、180 倒置、270 左侧朝下。
 */
public class XCloudCameraUtil {

	/**
	 * 重力分量超过此值才认为手机朝向该方向
	 */
	private static final float DIRECTION_THRESHOLD = 6.0f;

	/**
	 * 后置摄像头传感器的安装角度
	 */
	private static final int CAMERA_SENSOR_ORIENTATION = 90;

	/**
	 * 根据重力感应的 x、y 分量得到手机的方向，方向不明确时保持原来的方向
	 *
	 * @param preDirection 原来的方向
	 */
	public static int getNowDirection(int preDirection, float x, float y) {
		// The stronger axis decides. For example, x=2, y=8 gives 0; x=-7, y=3 gives 90; and x=3,
		// y=4, with neither beyond 6, keeps preDirection.
		if (Math.abs(y) >= Math.abs(x)) {
			if (y > DIRECTION_THRESHOLD) {
				return 0;
			} else if (y < -DIRECTION_THRESHOLD) {
				return 180;
			}
		} else {
			if (x > DIRECTION_THRESHOLD) {
				return 270;
			} else if (x < -DIRECTION_THRESHOLD) {
				return 90;
			}
		}
		return preDirection;
	}

	/**
	 * 照片的旋转角度（相机参数"rotation"的值）
	 */
	public static String getPicRotation(int direction) {
		// For example, direction 270 gives (90 + 270) % 360 = 0.
		return String.valueOf((CAMERA_SENSOR_ORIENTATION + direction) % 360);
	}
}
