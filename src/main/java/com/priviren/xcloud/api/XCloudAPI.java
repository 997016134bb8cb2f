/*
 * Forwards its static calls to DTConnection and ConnectionUtil. init must run first: it stores a
 * Handler bound to the main looper in Global and creates the DTConnection singleton, which every
 * later call reuses.
 */
package com.priviren.xcloud.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.dtconnection.GetDeviceByDeviceIdAndBdussResponse;

/**
 * 对外提供的SDK接口：初始化、本地HTTP服务以及百度设备的查询与连接
 */
public class XCloudAPI {

	private XCloudAPI() {
	}

	/**
	 * 初始化SDK：设置全局的主线程Handler并加载底层
	 */
	public static void init(Context context) {
		Global.getInstance().setHandler(new Handler(context.getMainLooper()));
		DTConnection.getInstance();
	}

	/**
	 * 启动本地HTTP服务
	 */
	public static boolean startLocalHttpServer(Context context) {
		// The context argument is not used; the result is whatever the DTConnection singleton
		// reports for starting its server.
		return DTConnection.getInstance().startHttpSer();
	}

	/**
	 * 通过百度的设备ID和BDUSS查询设备列表
	 */
	public static GetDeviceByDeviceIdAndBdussResponse getDeviceListByDeviceIdAndBdussRemoteForBaidu(
			Activity activity, String deviceId, String bduss, String sign) {
		return ConnectionUtil.getDeviceListByDeviceIdAndBduss(activity, deviceId, bduss, sign);
	}

	/**
	 * 以设备的账号连接百度的远程设备
	 */
	public static boolean connectDeviceRemoteForBaidu(Activity activity, Device device, String userName,
			String password) {
		// Arguments are reordered here, because ConnectionUtil takes the user name and password
		// before the device.
		return ConnectionUtil.userConnectWANDevice(activity, userName, password, device);
	}

	/**
	 * 加密密码
	 */
	public static String getEncryption(String content) {
		return ConnectionUtil.getDesEncrypt(content);
	}
}
