/*
 * Turns app requests into DTConnection native calls, and their answers into results. Every method
 * is static and works over two shared singletons: Global (current user, settings, connected
 * device, login and connect flags) and DTConnection. Login runs connectServer, saves the user and
 * settings, refreshes pay info, and then connects a device, trying the LAN before the server; each
 * successful connect ends in onDeviceConnected, which records the device and updates Global.
 * checkStatus gates remote work. Dialogs are posted to the UI thread while native work runs on the
 * calling thread or a worker thread. Static fields carry reconnect and pay-tip state between
 * calls.
 */
package com.priviren.xcloud.correspondence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.database.DeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.SyncDirectorySqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DeviceDiskInfo;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.PCDeviceConnectedWithUser;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserPayInfo;
import com.priviren.xcloud.domain.dtconnection.ConnectServerResponse;
import com.priviren.xcloud.domain.dtconnection.DTConnectionBaseResponse;
import com.priviren.xcloud.domain.dtconnection.GetDeviceByDeviceIdAndBdussResponse;
import com.priviren.xcloud.domain.dtconnection.GetXunleiInfoResponse;
import com.priviren.xcloud.domain.dtconnection.XCloudShareAppendDirResponse;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetDevListToMeResponse;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetDirListFromMeResponse;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetFileListToMeResponse;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.services.impl.DeviceServiceImpl;
import com.priviren.xcloud.type.DeviceDiskStatus;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.LanConnectAffirmResult;
import com.priviren.xcloud.type.LanConnectResult;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.ModifyPasswordResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.RegisterUserResult;
import com.priviren.xcloud.type.RemoteFileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.RetrievePasswordResult;
import com.priviren.xcloud.type.ShutdownType;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.type.router.LoginAccountInRouterResult;
import com.priviren.xcloud.type.router.QueryLoginAccountInRouterResult;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与设备及服务器的所有通信
 * <p>
 * Login, device lists and connection, folders, thumbnails, transfers, shares, wake and
 * shutdown, router commands and the pay information all go through here. It calls the native
 * client (DTConnection) and turns its answers into domain objects and result types. The answers
 * are JSON with the head described in DTConnectionBaseResponse; the byte answers (download,
 * thumbnail) are Object[]{Integer result, byte[] data}, where result is the number of bytes, 0 at
 * the end of the file and negative on error.
 */
public class ConnectionUtil {

	private static final String TAG = "ConnectionUtil";

	/**
	 * 设备的默认端口
	 */
	public static final int DEFAULT_DEVICE_PORT = 15002;
	/**
	 * 连接服务器的超时时间（毫秒）
	 */
	private static final int CONNECT_SERVER_TIME_OUT = 15000;
	/**
	 * 注销时断开服务器的超时时间（毫秒）
	 */
	private static final int DISCONNECT_SERVER_TIME_OUT = 3000;
	/**
	 * 绑定账号到路由器时的授权类型（账号密码）；局域网验证码为2
	 */
	private static final int AUTH_TYPE_ACCOUNT = 1;
	/**
	 * 客户端类型：Android
	 */
	private static final int CLIENT_TYPE_ANDROID = 5;
	/**
	 * 没有得到底层应答时视为网络错误
	 */
	private static final String ANSWER_NET_ERROR = "{\"Success\":false,\"ErrorCode\":-1}";

	/**
	 * Both singletons are captured once when the class loads, so every method talks to the same
	 * Global state and the same native client instance.
	 */
	static Global global = Global.getInstance();
	static DTConnection dtConnection = DTConnection.getInstance();
	/**
	 * 重连使用的用户，重连成功后释放
	 */
	static User reConnectUser;
	/**
	 * Worker started by reConnectWithProgressDialog. While it is alive, further reconnect requests
	 * are ignored, so at most one reconnect runs at a time.
	 */
	static Thread reConnectThread;
	/**
	 * The reconnect hint that is currently built or showing. Its cancel and dismiss listeners set
	 * it back to null, and reConnectHint reads it so hints do not stack up in one activity.
	 */
	static XAlertDialog reconnectDialogExp;
	/**
	 * Progress dialog shown during a reconnect. Both its own dismiss listener and the worker's
	 * final UI step clear it.
	 */
	static XProgressDialog reconnectProgressDialog;
	/**
	 * 检测路由器磁盘时显示的对话框
	 */
	static Dialog checkStatusDialog;
	/**
	 * 本次登录是否已经提示过免费时间
	 */
	static boolean isShownPayTip = false;
	/**
	 * 账号剩余的免费天数，取自最近一次的付费信息
	 */
	private static int freeTimeDay = 0;

	private ConnectionUtil() {
	}

	/**
	 * 检测结果的回调
	 */
	public interface CheckStatusCallback {
		/**
		 * Called with the final answer once a check finishes later or a dialog closes. It runs on
		 * whichever thread produced the answer: the UI thread for dialogs, a worker thread for the
		 * router disk check.
		 */
		public void callback(boolean result);
	}

	// ---------------------------------------------------------------- 公共

	private static String orNetError(String answer) {
		// A null answer from the native layer becomes a failure JSON with ErrorCode -1, so the
		// parse methods see a failure answer rather than null.
		return answer == null ? ANSWER_NET_ERROR : answer;
	}

	/**
	 * Gives null both for a null answer and for text that is not a JSON object; callers treat
	 * either as failure.
	 */
	private static JSONObject toJson(String answer) {
		if (answer == null) {
			return null;
		}
		try {
			return new JSONObject(answer);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Context getContext() {
		return global.getApplicationContext();
	}

	/**
	 * 本机的唯一标识，作为与服务器会话的key
	 */
	private static String getPhoneKey() {
		// Recomputed on every call from the application context held in Global, so it relies on
		// Global already holding that context.
		return SystemUtil.getDeviceSerNum(getContext());
	}

	private static String getPhoneMac(Context context) {
		try {
			// Any failure, such as a missing WifiManager, no connection info or no MAC, ends in an
			// empty string, so the native calls always get a non-null value.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				return wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 当前WiFi的子网掩码，如255.255.255.0
	 */
	private static String getSubnetMask(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
			if (dhcpInfo != null && dhcpInfo.netmask != 0) {
				int mask = dhcpInfo.netmask;
				return (mask & 0xff) + "." + ((mask >> 8) & 0xff) + "." + ((mask >> 16) & 0xff) + "."
						+ ((mask >> 24) & 0xff);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The server keeps the real encryption of a password; a password stored in the app's encrypted
	 * form is turned into it. An empty password (tourist) stays empty.
	 */
	private static String toServerPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return "";
		}
		// Passwords kept in the app's encrypted form are converted by PasswordUtils, and any other
		// text is sent unchanged, so callers may pass either form.
		return PasswordUtils.isEncryptionPassword(password) ? PasswordUtils.getRealEncryptionPassword(password)
				: password;
	}

	/**
	 * Reads Object[]{Integer result, byte[] data}: the data, an empty array at the end of the file,
	 * or null on error.
	 */
	private static byte[] readBlock(Object[] answer) {
		// A malformed answer (null, fewer than two items, or a count that is not an Integer) is
		// treated as an error, the same as a negative count.
		if (answer == null || answer.length < 2 || !(answer[0] instanceof Integer)) {
			return null;
		}
		int result = (Integer) answer[0];
		if (result < 0) {
			return null;
		}
		// A count of 0 marks the end of the file. A positive count with no data array is also read
		// as an end.
		if (result == 0 || answer[1] == null) {
			return new byte[0];
		}
		byte[] data = (byte[]) answer[1];
		// The count may differ from the buffer length. For example, count 3 with a 5-byte array
		// copies only the first 3 bytes; when the count exceeds the array, the whole array is
		// used.
		if (data.length == result) {
			return data;
		}
		byte[] part = new byte[Math.min(result, data.length)];
		System.arraycopy(data, 0, part, 0, part.length);
		return part;
	}

	/**
	 * Runs the call on its own thread and waits at most timeout ms. Gives -1 when it did not end
	 * in time.
	 */
	private static int callWithTimeout(final IntCall call, int timeout) {
		// A one-element array lets the anonymous thread write the result back. It starts at -1,
		// which is also what comes back if the thread has not finished in time.
		final int[] result = { -1 };
		Thread thread = new Thread() {
			@Override
			public void run() {
				result[0] = call.call();
			}
		};
		thread.start();
		try {
			// join(timeout) waits at most timeout ms. The worker is not stopped afterwards, so a
			// slow native call keeps running and its late result is discarded.
			thread.join(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// If the wait is interrupted, the method still answers: -1 while the worker is alive,
		// otherwise the worker's result.
		return thread.isAlive() ? -1 : result[0];
	}

	/**
	 * A blocking call that returns an int, so callWithTimeout can run both the server disconnect
	 * and the heartbeat the same way.
	 */
	private interface IntCall {
		int call();
	}

	// ---------------------------------------------------------------- 账号

	/**
	 * 连接服务器（登录账号），成功时刷新用户的设备列表缓存
	 */
	public static ConnectServerResponse connectServer(Context context, String userName, String password) {
		// The native call gets 1 on WiFi and 0 for every other network type.
		int wifiFlag = global.getNetworkType() == NetworkType.NETWORK_TYPE_WIFI ? 1 : 0;
		// The password goes through toServerPassword, so a stored encrypted password and a plain
		// one both work. CONNECT_SERVER_TIME_OUT is handed to the native call.
		String answer = dtConnection.ConnectServerRemote(getPhoneKey(), userName, toServerPassword(password), getPhoneMac(context),
				0, CONNECT_SERVER_TIME_OUT, wifiFlag);
		ConnectServerResponse response = ConnectServerResponse.parse(orNetError(answer));
		if (response.isSuccess()) {
			// Only a successful answer refreshes the cached device list; a failed login leaves the
			// previous cache in place.
			DeviceServiceImpl.getInstance().setUserDeviceListCache(response.getDeviceList());
		}
		return response;
	}

	/**
	 * 与服务器断开，最多等待timeout毫秒
	 */
	public static void disconnectServer(int timeout) {
		// The phone key is read on the caller's thread before the worker starts. The native
		// disconnect result is ignored and the worker always reports 0, so timing out is the only
		// failure callWithTimeout can see.
		final String phoneKey = getPhoneKey();
		callWithTimeout(new IntCall() {
			@Override
			public int call() {
				dtConnection.DisConnectRemote(phoneKey);
				return 0;
			}
		}, timeout);
	}

	/**
	 * 心跳，返回0表示在线；超过timeout毫秒未返回时为-1
	 */
	public static int heartBeat(final String deviceSerNum, int timeout) {
		// The native result is returned as is, so a native answer of -1 cannot be told apart from
		// a timeout.
		return callWithTimeout(new IntCall() {
			@Override
			public int call() {
				return dtConnection.HeartBeatRemote(deviceSerNum);
			}
		}, timeout);
	}

	/**
	 * 登录并连接上次连接的设备，新用户会保存到本地
	 */
	public static void login(Context context, String userName, String password,
			OnUserAutoLoginAndConnectEndListener listener) {
		login(context, userName, password, listener, global.getLastLoginDeviceKey(), false, true);
	}

	/**
	 * 登录，结束时回调listener
	 * 
	 * @param defaultDeviceKey 用户有多台在线设备时优先连接的设备
	 * @param isOnlyLogin 只登录账号，不连接设备
	 * @param isSaveUser 用户不在本地时是否保存（已保存的用户总会更新登录时间）
	 */
	public static void login(Context context, String userName, String password,
			OnUserAutoLoginAndConnectEndListener listener, String defaultDeviceKey, boolean isOnlyLogin,
			boolean isSaveUser) {
		// Only one login runs at a time. A second call while the flag is set reports
		// FAILED_LOGGING at once and never contacts the server.
		if (global.isLogining()) {
			if (listener != null) {
				listener.onUserAutoLoginAndConnectEnd(LoginResult.FAILED_LOGGING, null);
			}
			return;
		}
		global.setLogining(true);
		// If connectServer or a later step throws, finally still clears the flag. The exception
		// then propagates, and the listener below is not called.
		LoginResult loginResult = LoginResult.FAILED_OTHER;
		User loginedUser = null;
		try {
			ConnectServerResponse response = connectServer(context, userName, password);
			loginResult = response.getLoginResult();
			if (response.isSuccess()) {
				// Order matters here. The user and their settings become current before the pay
				// info is fetched and before any device is connected, because onDeviceConnected
				// reads the current user to store the user-device link.
				loginedUser = saveLoginUser(context, userName, password, response.getUserInfo(), isSaveUser);
				refreshPayInfo();
				// With isOnlyLogin true, the result stays as the server reported it and no device
				// is touched.
				if (!isOnlyLogin) {
					loginResult = connectUserDevice(context, userName, password, response.getDeviceList(),
							defaultDeviceKey, loginResult);
				}
			}
		} finally {
			global.setLogining(false);
		}
		XLog.d(TAG, "登录结果：" + loginResult);
		// The listener runs on the calling thread after the logining flag is cleared. It gets a
		// null user when the server login failed.
		if (listener != null) {
			listener.onUserAutoLoginAndConnectEnd(loginResult, loginedUser);
		}
	}

	/**
	 * 保存登录的用户并载入其配置，然后设为当前用户
	 */
	private static User saveLoginUser(Context context, String userName, String password, User userInfo,
			boolean isSaveUser) {
		UserSqliteHelper userSqliteHelper = new UserSqliteHelper(context);
		User savedUser = userSqliteHelper.getUserByUserName(userName);
		// The login count carries over from the stored record: a saved user with count 4 is stored
		// as 5, and a first login starts at 1.
		int loginTimer = savedUser == null ? 1 : savedUser.getLoginTimer() + 1;
		// A fresh User is built on every login. Only the row id comes from the stored record,
		// while email, phone and user id come from the server's user info when it is present.
		User user = new User(userName, password, loginTimer, new Date());
		if (userInfo != null) {
			user.setUserEmail(userInfo.getUserEmail());
			user.setMobilePhone(userInfo.getMobilePhone());
			user.setUserId(userInfo.getUserId());
		}
		if (savedUser != null) {
			user.setId(savedUser.getId());
		}
		// A user not yet on the phone is written only when isSaveUser is true; a known user is
		// always updated. The new row id is adopted only when the insert returned a positive id.
		if (isSaveUser || savedUser != null) {
			long id = userSqliteHelper.saveOrUpdate(user);
			if (savedUser == null && id > 0) {
				user.setId(id);
			}
		}
		userSqliteHelper.close();

		// 载入用户的配置，没有时使用默认配置
		SettingSqLiteHelper settingSqLiteHelper = new SettingSqLiteHelper(context);
		// Settings are keyed by the user's row id. For a new user who was not saved, the lookup
		// uses whatever id the User constructor left.
		Setting setting = settingSqLiteHelper.getSettingById(user.getId());
		// A user with no settings row gets a default one saved under their id, so the next login
		// finds it.
		if (setting == null) {
			setting = SettingUtil.newDefaultSetting();
			setting.setId(user.getId());
			settingSqLiteHelper.saveSetting(setting);
		}
		settingSqLiteHelper.close();
		global.setSetting(setting);
		// 载入用户选择的同步目录
		SyncDirectorySqLiteHelper syncDirectorySqLiteHelper = new SyncDirectorySqLiteHelper(context);
		global.setSyncDirectoryList(syncDirectorySqLiteHelper.selectSyncDirectoryByUserID(user.getId()));
		syncDirectorySqLiteHelper.close();
		// The user becomes current last, after the settings and sync folders are already in
		// Global.
		global.setUser(user);
		return user;
	}

	/**
	 * 登录后连接设备：已连接的局域网设备以账号重新连接，否则连接默认设备或唯一在线的设备
	 */
	private static LoginResult connectUserDevice(Context context, String userName, String password,
			List<Device> deviceList, String defaultDeviceKey, LoginResult loginResult) {
		// An existing LAN connection is kept and re-authenticated with the new account. A WAN
		// connection is dropped before a device is picked from the server list.
		Device curDevice = global.getCurConnectedDevice();
		if (global.isConnected() && curDevice != null) {
			if (curDevice.isLanDevice()) {
				return userConnectLANDevice(context, userName, password, curDevice) ? LoginResult.SUCCESS_AND_CONNECTED
						: LoginResult.FAILED_CONNECT_DEVICE;
			}
			disConnect(context);
		}
		if (deviceList == null || deviceList.isEmpty()) {
			// With no devices, a plain SUCCESS_NOT_CONNECTED becomes FAILED_NO_DEVICE; any other
			// login result is passed through unchanged.
			return loginResult == LoginResult.SUCCESS_NOT_CONNECTED ? LoginResult.FAILED_NO_DEVICE : loginResult;
		}
		Device targetDevice = null;
		for (Device device : deviceList) {
			// Keys compare case-insensitively. A null defaultDeviceKey matches nothing, because
			// equalsIgnoreCase(null) is false.
			if (device.getKey().equalsIgnoreCase(defaultDeviceKey)) {
				targetDevice = device;
				break;
			}
		}
		if (targetDevice == null) {
			// Without a match, a single device is taken automatically, but two or more leave the
			// choice to the user through FAILED_MULTI_ONLINE_DEVICE.
			if (deviceList.size() > 1) {
				return LoginResult.FAILED_MULTI_ONLINE_DEVICE;
			}
			targetDevice = deviceList.get(0);
		}
		// 设备在局域网内时优先走局域网
		for (Device lanDevice : DeviceServiceImpl.getInstance().getLanDeviceListCache(null)) {
			// The cached LAN list is searched first. A LAN entry that fails to connect does not
			// end the search, and if none succeeds, the device is reached through the server
			// below.
			if (lanDevice.getKey().equalsIgnoreCase(targetDevice.getKey())
					&& userConnectLANDevice(context, userName, password, lanDevice)) {
				return LoginResult.SUCCESS_AND_CONNECTED;
			}
		}
		// The WAN attempt uses the entry from the server's list, not a LAN entry.
		return userConnectWANDevice(context, userName, password, targetDevice) ? LoginResult.SUCCESS_AND_CONNECTED
				: LoginResult.FAILED_CONNECT_DEVICE;
	}

	/**
	 * 以游客身份登录
	 */
	public static void touristLogin(Context context) {
		// Resets every per-account value: fresh default settings, no pay info and zero free days.
		// The free-time tip can then be shown again after the next real login.
		User tourist = new User();
		tourist.setTourist(true);
		global.setSetting(SettingUtil.newDefaultSetting());
		global.setUser(tourist);
		global.setUserPayInfoList(null);
		freeTimeDay = 0;
		isShownPayTip = false;
	}

	/**
	 * 载入用户的离线数据（配置），用户设为离线的当前用户
	 */
	public static void offlineLogin(Context context, User user) {
		SettingSqLiteHelper settingSqLiteHelper = new SettingSqLiteHelper(context);
		Setting setting = settingSqLiteHelper.getSettingById(user.getId());
		settingSqLiteHelper.close();
		// Unlike saveLoginUser, a missing settings row is not written back here; the default
		// settings live only in memory.
		if (setting == null) {
			setting = SettingUtil.newDefaultSetting();
			setting.setId(user.getId());
		}
		global.setSetting(setting);
		// The passed User object itself is changed and made current; no server call is made.
		user.setOnline(false);
		global.setUser(user);
	}

	/**
	 * 注销：不再自动登录，断开设备与服务器，转为游客
	 */
	public static void unLogin(Context context) {
		// Remember-login is cleared and persisted only for a real account. The device is
		// disconnected before the server, and the server disconnect waits at most
		// DISCONNECT_SERVER_TIME_OUT.
		if (global.isLogin()) {
			global.setRememberLogin(false);
			Setting setting = global.getSettingClone();
			if (setting != null) {
				SettingUtil.getInstance(context).updateSettingById(setting);
			}
		}
		if (global.isConnected()) {
			disConnect(context);
		}
		disconnectServer(DISCONNECT_SERVER_TIME_OUT);
		// The app ends in the tourist state whether or not the server disconnect finished in time.
		touristLogin(context);
	}

	/**
	 * 账号服务器的通用命令：参数为键值对，返回服务器的应答（无应答时为网络错误的应答）
	 */
	private static String excuteAccountCmd(String... keysAndValues) {
		JSONObject cmd = new JSONObject();
		try {
			// Arguments are read in key/value pairs, and an odd trailing key is ignored. For
			// example, ("Cmd","X","A") sends only {"Cmd":"X"}.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				cmd.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// All account commands share one native entry point, and the "Cmd" field selects the
		// operation.
		return orNetError(dtConnection.ExcuteCommonCmdRemote(cmd.toString()));
	}

	/**
	 * 注册用户
	 */
	public static RegisterUserResult registerUser(String userName, String password) {
		DTConnectionBaseResponse response = DTConnectionBaseResponse
				.parse(excuteAccountCmd("Cmd", "Register", "UserName", userName, "Password", password));
		if (response.isSuccess()) {
			return RegisterUserResult.REGISTER_USER_SUCCESS;
		}
		// Error codes are specific to each command. For example, -4 means an existing email for
		// Register but an unchanged password for ModifyPassword.
		switch (response.getErrorCode()) {
		case -4:
			return RegisterUserResult.REGISTER_USER_EMAIL_EXIST;
		case -5:
			return RegisterUserResult.REGISTER_USER_EMAIL_FORMAT_INVALIDATE;
		case -6:
			return RegisterUserResult.REGISTER_USER_SO_FAST;
		// Unlisted codes map to the generic failure, including the -1 that orNetError supplies for
		// a missing answer.
		default:
			return RegisterUserResult.REGISTER_USER_FAILED;
		}
	}

	/**
	 * 找回密码：服务器向邮箱发送重置邮件
	 */
	public static RetrievePasswordResult retrievePassword(String email) {
		DTConnectionBaseResponse response = DTConnectionBaseResponse
				.parse(excuteAccountCmd("Cmd", "RetrievePassword", "Email", email));
		if (response.isSuccess()) {
			return RetrievePasswordResult.RETRIEVE_PASSWORD_SUCCESS;
		}
		switch (response.getErrorCode()) {
		case -3:
			return RetrievePasswordResult.RETRIEVE_PASSWORD_EMAIL_NOT_EXIST;
		case -5:
			return RetrievePasswordResult.RETRIEVE_PASSWORD_EMAIL_FORMAT_INVALIDATE;
		case -7:
			return RetrievePasswordResult.RETRIEVE_PASSWORD_BEYOND_LIMIT_TODAY;
		default:
			// A missing answer (ErrorCode -1) lands here as well and is reported as a failed send.
			return RetrievePasswordResult.RETRIEVE_PASSWORD_EMAIL_SEND_FAILED;
		}
	}

	/**
	 * 修改密码
	 */
	public static ModifyPasswordResult modifyPassword(String userName, String oldPassword, String newPassword) {
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(excuteAccountCmd("Cmd", "ModifyPassword",
				"UserName", userName, "OldPassword", oldPassword, "NewPassword", newPassword));
		if (response.isSuccess()) {
			return ModifyPasswordResult.MODIFY_PASSWORD_SUCCESS;
		}
		switch (response.getErrorCode()) {
		case -3:
			return ModifyPasswordResult.MODIFY_PASSWORD_EMAIL_NOT_EXIST;
		case -2:
			return ModifyPasswordResult.MODIFY_PASSWORD_OLD_PASSWORD_ERROR;
		case -4:
			return ModifyPasswordResult.MODIFY_PASSWORD_OLD_EQUALS_NEW_PASSWORD;
		default:
			return ModifyPasswordResult.MODIFY_PASSWORD_FAILED;
		}
	}

	/**
	 * DES加密
	 */
	public static String getDesEncrypt(String content) {
		// XCloudAPI.getEncryption also goes through this call.
		return dtConnection.DesEncrptLocal(content);
	}

	/**
	 * 用户名下固件版本过旧的路由器数量，查询失败时为"0"
	 */
	static String DES2ECD() {
		String answer = excuteAccountCmd("Cmd", "GetOldRouterCount");
		// The same answer text is parsed twice: once for the success head and once for the Count
		// field.
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(answer);
		if (response.isSuccess()) {
			JSONObject json = toJson(answer);
			if (json != null) {
				// A success answer without a Count field also gives "0".
				return String.valueOf(json.optInt("Count", 0));
			}
		}
		return "0";
	}

	/**
	 * 检查用户的路由器固件版本，有过旧的路由器时在handler的线程上提示
	 */
	public static void checkVersion(final Handler handler, final Context context) {
		/**
		 * 弹出更新提示
		 */
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The count string is read here for the message and read again for the check below, so
				// each read is a separate call to DES2ECD().
				final String message = "您有"+ ConnectionUtil.DES2ECD()+"台路由器的系统版本过旧，请至管理后台192.168.99.1升级固件版本";

				// Only the exact string "0" suppresses the dialog; any other value, including an empty
				// string, shows it.
				if (!ConnectionUtil.DES2ECD().equals("0")){
					// The dialog is built and shown on the thread of the given handler, not on the thread
					// running this Runnable.
					handler.post(new Runnable() {
						@Override
						public void run() {
							XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
							builder.setTitle("更新提示");
							builder.setMessage(message);
							builder.setPositiveButton("了解", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							XAlertDialog dialog = builder.create();
							dialog.show();
						}
					});

				}

			}

		}).start();
	}

	// ---------------------------------------------------------------- 付费

	/**
	 * 刷新用户的付费信息：各设备类型的剩余付费天数和账号的剩余免费天数
	 */
	private static void refreshPayInfo() {
		String answer = dtConnection.GetPayInfoRemote(getPhoneKey());
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		// A failed or unreadable answer returns early and leaves the previous pay list and free
		// days untouched.
		if (!response.isSuccess() || json == null) {
			return;
		}
		List<UserPayInfo> userPayInfoList = new ArrayList<UserPayInfo>();
		JSONArray listJson = json.optJSONArray("List");
		if (listJson != null) {
			for (int i = 0; i < listJson.length(); i++) {
				JSONObject infoJson = listJson.optJSONObject(i);
				// Entries that are not objects are skipped. A missing OsType is passed to
				// getTypeByValue as -1, and a missing LeavingTime counts as 0 days.
				if (infoJson == null) {
					continue;
				}
				UserPayInfo userPayInfo = new UserPayInfo();
				userPayInfo.setDeviceType(Device.DeviceType.getTypeByValue(infoJson.optInt("OsType", -1)));
				userPayInfo.setLeavingTime(infoJson.optInt("LeavingTime", 0));
				userPayInfoList.add(userPayInfo);
			}
		}
		// FreeTime is read only after a successful answer and defaults to 0 days when absent.
		freeTimeDay = json.optInt("FreeTime", 0);
		global.setUserPayInfoList(userPayInfoList);
	}

	/**
	 * 检查通过互联网使用当前设备的付费状态<br>
	 * 1.该类设备有剩余付费时间时通过<br>
	 * 2.账号仍在免费期内时通过，首次提示剩余的免费天数<br>
	 * 3.否则不通过，提示免费时间已用完<br>
	 * 提示框关闭时回调callback；不弹提示时直接回调
	 * 
	 * @param isShowTip 是否弹出提示
	 * @return 是否可以继续操作
	 */
	public static boolean checkPayStatus(final Activity activity, boolean isShowTip, final CheckStatusCallback callback) {
		Device device = global.getCurConnectedDevice();
		// Without a connected device, the check fails and the callback gets false at once, with no
		// dialog.
		if (device == null) {
			if (callback != null) {
				callback.callback(false);
			}
			return false;
		}
		// Fresh pay info is fetched from the server on every check, so each call waits on the
		// network before deciding.
		refreshPayInfo();
		List<UserPayInfo> userPayInfoList = global.getUserPayInfoList();
		if (userPayInfoList != null) {
			for (UserPayInfo userPayInfo : userPayInfoList) {
				// Paid time for the connected device's type passes at once. For example, a type
				// with LeavingTime 30 passes even when the free days are 0.
				if (userPayInfo.getDeviceType() == device.getDeviceType() && userPayInfo.getLeavingTime() > 0) {
					if (callback != null) {
						callback.callback(true);
					}
					return true;
				}
			}
		}
		if (freeTimeDay > 0) {
			// The free-days tip appears only once per login (isShownPayTip), only when asked for
			// and only with an activity; otherwise the callback gets true directly. The method
			// returns true before any dialog closes.
			if (isShowTip && !isShownPayTip && activity != null) {
				showFreeTimeTip(activity, freeTimeDay, callback);
			} else if (callback != null) {
				callback.callback(true);
			}
			return true;
		}
		// With neither paid nor free time the method returns false. The callback value then comes
		// from the tip dialog, which reports true when closed, or is false when no tip is shown.
		if (isShowTip && activity != null) {
			showNoFreeTimeTip(activity, callback);
		} else if (callback != null) {
			callback.callback(false);
		}
		return false;
	}

	/**
	 * The freeTimeDay parameter shadows the static field. The caller passes the current value,
	 * widened to long for the format argument.
	 */
	private static void showFreeTimeTip(final Activity activity, final long freeTimeDay,
			final CheckStatusCallback callback) {
		/**
		 * 显示付费提示
		 */
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// freeTimeDay fills the format argument of pay_free_time_tip.
				String msg = activity.getString(R.string.pay_free_time_tip, freeTimeDay);
				// The confirm button is placed in the negative slot. Both it and cancel report true, so
				// the callback gets true either way the user leaves. The callback may be null.
				XAlertDialog payDialog = new XAlertDialog.Builder(activity)
						.setTitle(R.string.dialog_title).setMessage(msg)
						.setNegativeButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.callback(true);
								}
							}
						}).create();
				payDialog.setCancelable(true);
				payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.callback(true);
						}
					}
				});
				// Set before show(), so the flag is already true while the dialog is up.
				ConnectionUtil.isShownPayTip = true;

				payDialog.show();
			}
		});
	}

	/**
	 * 免费时间已用完且未付费的提示，关闭时回调callback
	 */
	private static void showNoFreeTimeTip(final Activity activity, final CheckStatusCallback callback) {
		// Posted to the UI thread, so checkPayStatus may run on a worker thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				XAlertDialog payDialog = new XAlertDialog.Builder(activity)
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.pay_info_nas_no_free_time_tip)
						/**
						 * Click handler for a dialog. Every button reports true to the callback.
						 */
						.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.callback(true);
								}
							}
						}).create();
				payDialog.setCancelable(true);
				/**
				 * Cancelling the dialog also reports true, the same result as a button click.
				 */
				payDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.callback(true);
						}
					}
				});
				payDialog.show();
			}
		});
	}

	// ---------------------------------------------------------------- 状态检查与重连

	/**
	 * 检查设备连接是否可用
	 */
	public static boolean checkStatus(Activity activity) {
		return checkStatus(activity, false);
	}

	/**
	 * 检查设备连接是否可用
	 * 
	 * @param isCheckStorage 是否同时要求设备的存储已挂载
	 */
	public static boolean checkStatus(Activity activity, boolean isCheckStorage) {
		// These shorter forms pass isIgnoreOnlyWifi true. They never show the only-WiFi dialog,
		// and they open no screen, take no callback and skip the router disk check.
		return checkStatus(activity, isCheckStorage, true, null, null, false, false);
	}

	/**
	 * 检查设备连接是否可用<br>
	 * 1.登录中、连接中或未连接时不可用；曾连接过设备时弹出重连提示<br>
	 * 2.仅WiFi传输打开且当前为移动网络时不可用，可在提示中关闭仅WiFi<br>
	 * 3.要求存储时，路由器的磁盘未挂载则不可用<br>
	 * 4.检测路由器磁盘时在后台检测，结果通过callback返回，此时返回false<br>
	 * 
	 * @param isCheckStorage 是否要求设备的存储已挂载
	 * @param isIgnoreOnlyWifi 是否忽略"仅WiFi传输"设置
	 * @param gotoActivityClass 可用时打开的界面，可为null
	 * @param callback 稍后得出结果时的回调，可为null
	 * @param isCheckRouterDisk 是否检测路由器的磁盘（需要callback）
	 * @param isShowCheckDialog 检测磁盘时是否显示对话框
	 * @return 现在是否可用
	 */
	public static boolean checkStatus(final Context context, boolean isCheckStorage, boolean isIgnoreOnlyWifi,
			Class<?> gotoActivityClass, final CheckStatusCallback callback, boolean isCheckRouterDisk,
			boolean isShowCheckDialog) {
		// 提示只在界面上给出，后台调用（如同步服务）不提示
		final Activity activity = context instanceof Activity ? (Activity) context : null;
		// The checks run in a fixed order and the first one that fails decides; later checks are
		// skipped.
		if (global.isLogining()) {
			if (activity != null) {
				XToast.showToast(R.string.login_loging, Toast.LENGTH_SHORT);
			}
			return false;
		}
		if (!global.isConnected()) {
			// Without an Activity (a background caller), an unconnected state simply answers
			// false, with no toast and no reconnect hint.
			if (activity == null) {
				return false;
			}
			if (global.isConnecting() || global.isReconnecting()) {
				XToast.showToast(R.string.main_device_connecting_tip, Toast.LENGTH_SHORT);
			} else if (global.getPreConnectedDevice() != null) {
				reConnectHint(activity, activity.getString(R.string.check_status_no_connected_tip),
						global.getLastLoginDeviceKey());
			} else {
				XToast.showToast(R.string.connection_no_connect, Toast.LENGTH_SHORT);
			}
			return false;
		}
		// On mobile data (NETWORK_TYPE_NET), the only-WiFi setting blocks the operation. With that
		// setting off, the check passes and only shows a data-use toast.
		if (!isIgnoreOnlyWifi && global.getNetworkType() == NetworkType.NETWORK_TYPE_NET) {
			if (global.isOnlyWifi()) {
				if (activity != null) {
					showOnlyWifiDialog(activity, callback);
				}
				return false;
			}
			// 移动网络下提示会消耗流量
			if (activity != null) {
				XToast.showToast(R.string.transfer_warning_consume_flow, Toast.LENGTH_SHORT);
			}
		}
		Device device = global.getCurConnectedDevice();
		// Storage checks apply to routers only; other device types pass whatever their mount
		// status.
		boolean isRouter = device != null && device.getDeviceType().isRouter();
		final RemoteStorageMountStatus remoteStorageMountStatus = device == null ? null : device
				.getRemoteStorageMountStatus();
		// A known unmounted disk fails at once. Other statuses, such as checking or unknown, go on
		// to the next step.
		if (isCheckStorage && isRouter && remoteStorageMountStatus == RemoteStorageMountStatus.STATUS_NOT_MOUNT) {
			if (activity != null) {
				XToast.showToast(R.string.check_router_disk_no_disk_tip, Toast.LENGTH_SHORT);
			}
			return false;
		}
		// This path needs a callback. A router disk that is not known to be mounted is checked on
		// a worker thread, this call returns false, and the real answer arrives through the
		// callback.
		if (isCheckRouterDisk && isRouter && callback != null
				&& remoteStorageMountStatus != RemoteStorageMountStatus.STATUS_MOUNTED) {
			if (isShowCheckDialog && activity != null) {
				// An earlier check dialog that is still showing is closed first, so
				// checkStatusDialog only ever holds the newest one.
				if (checkStatusDialog != null && checkStatusDialog.isShowing()) {
					checkStatusDialog.dismiss();
				}
				checkStatusDialog = XProgressDialog.show(activity, R.string.check_router_disk_tip);
			}
			checkRouterDisk(remoteStorageMountStatus, context, callback);
			return false;
		}
		// This is reached only when every check passed. From a non-Activity context the screen is
		// started as a new task, which Android requires outside an activity.
		if (gotoActivityClass != null) {
			Intent intent = new Intent(context, gotoActivityClass);
			if (activity == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
		return true;
	}

	/**
	 * 仅WiFi传输打开时的提示，可在提示中关闭仅WiFi，关闭后回调true
	 */
	private static void showOnlyWifiDialog(final Activity activity, final CheckStatusCallback callback) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				XAlertDialog dialog = new XAlertDialog.Builder(activity)
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.xcloud_only_wifi_dialog_msg)
						.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel reports false and leaves the setting unchanged.
								if (callback != null) {
									callback.callback(false);
								}
							}
						})
						.setPositiveButton(R.string.xcloud_only_wifi_chang_btn_text,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Global changes first. The change is written to the
										// settings table only for a logged-in user, so for a
										// tourist it lasts until the next settings reset.
										global.setOnlyWifi(false);
										Setting setting = global.getSettingClone();
										if (global.isLogin() && setting != null) {
											SettingUtil.getInstance(activity).updateSettingById(setting);
										}
										if (callback != null) {
											callback.callback(true);
										}
									}
								}).create();
				dialog.show();
			}
		});
	}

	/**
	 * 在后台判断路由器的磁盘是否可用
	 */
	private static void checkRouterDisk(final RemoteStorageMountStatus remoteStorageMountStatus,
			final Context context, final CheckStatusCallback callback) {
		/**
		 * Worker thread that decides whether the router disk is usable. It tells the UI by toast and the
		 * caller through the callback.
		 */
		new Thread() {
			// Runs on its own thread because the STATUS_INIT_AND_CHECKING case waits on a native
			// query.
			public void run() {
				boolean isUsableOfDisk = true;
				// 结果初始值为-99
				final int resultFinal;
				// -99 marks "no remote query made"; only STATUS_INIT_AND_CHECKING replaces it.
				int result = -99;
				switch (remoteStorageMountStatus) {
					case STATUS_INIT_AND_CHECKING:
						// 磁盘正在初始化或检测中。
						result = ConnectionUtil.dtConnection.ConnectInfoRemote(8);
						if (result == 1) {
							isUsableOfDisk = true;
						} else {
							isUsableOfDisk = false;
						}
						break;
					// No query is made, so result stays -99 and the UI shows the no-disk toast.
					case STATUS_NOT_MOUNT:
						// 磁盘未挂载
						isUsableOfDisk = false;
						break;
					// Every other status counts as usable without asking the device.
					default:
						break;
				}

				final boolean isUsableOfDiskFinal = isUsableOfDisk;
				resultFinal = result;

				// The toast and dismissing the check dialog happen only when context is an Activity. The
				// callback below still runs in every case.
				if (context instanceof Activity) {

					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The dialog opened by checkStatus is closed whether or not the disk
							// is usable.
							if (ConnectionUtil.checkStatusDialog != null && ConnectionUtil.checkStatusDialog.isShowing()) {
								ConnectionUtil.checkStatusDialog.dismiss();
								ConnectionUtil.checkStatusDialog = null;
							}

							if (!isUsableOfDiskFinal) {
								int toastId = -99;

								// -1 gives the timeout toast, and any other value gives the no-disk toast.
								// Case 1 cannot reach here, since 1 means usable.
								switch (resultFinal) {
									case -1:
										toastId = R.string.global_network_timeout;
										break;
									case 1:
										// 结果为1时不提示
										break;
									default:
										toastId = R.string.check_router_disk_no_disk_tip;
										break;
								}
								// -99 here means no toast was picked.
								if (toastId != -99) {
									XToast.showToast(toastId, Toast.LENGTH_SHORT);
								}
							}
						}
					});
				}
				// Runs on this worker thread, possibly before the UI runnable above has run. The callback
				// must not be null.
				callback.callback(isUsableOfDisk);
			}
		}.start();
	}

	/**
	 * 弹出重连提示对话框<br>
	 * 1.对话框显示中且仍在同一Activity时不再弹出<br>
	 * 2.已连接、登录中、连接中或未登录时不弹出<br>
	 * context不是Activity时在当前Activity上弹出
	 */
	public static void reConnectHint(Context context, final String hintTip, final String defaultDeviceKey) {
		// Falls back to the activity Global tracks as current when the context is not an Activity.
		// With neither, nothing happens and reConnectUser is not captured.
		final Activity curActivity = context instanceof Activity ? (Activity) context : global.getCurActivity();
		if (curActivity == null) {
			return;
		}
		// The current user is captured only once, so a later reconnect still has the account even
		// if the current user changes. It stays until a reconnect succeeds.
		if (reConnectUser == null) {
			reConnectUser = global.getUser();
		}
		curActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// && binds tighter than ||, so "dialog showing in the same activity" is one condition.
				// Being connected, logging in or connecting each returns on its own.
				if (ConnectionUtil.reconnectDialogExp != null && ConnectionUtil.reconnectDialogExp.isShowing()
						&& curActivity == ConnectionUtil.global.getCurActivity()
						|| ConnectionUtil.global.isConnected() || ConnectionUtil.global.isLogining()
						|| ConnectionUtil.global.isConnecting()) {
					return;
				}
				if (ConnectionUtil.global.isUnlogin()) {
					return;
				}
				// The dialog is kept in the static field before it is shown, so the check above can find
				// it on the next call.
				ConnectionUtil.reconnectDialogExp = new XAlertDialog.Builder(curActivity)
						.setTitle(R.string.dialog_title)
						.setMessage(hintTip)
						.setNegativeButton(R.string.global_cancel,
								new DialogInterface.OnClickListener() {
									// Cancel only closes the dialog; the dismiss listener then
									// clears the static field.
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.setPositiveButton(R.string.global_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirm starts the progress-dialog reconnect. If that fails, it
										// comes back here, so the two repeat until success or the user
										// cancels.
										ConnectionUtil.reConnectWithProgressDialog
												(defaultDeviceKey, curActivity.getString(R.string.connection_reconnecting_tip));
									}
								}).create();
				// Cancel and dismiss both clear the static reference; otherwise a closed dialog would keep
				// later calls from showing a new one.
				ConnectionUtil.reconnectDialogExp.setCancelable(true);
				ConnectionUtil.reconnectDialogExp
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								ConnectionUtil.reconnectDialogExp = null;
							}
						});
				ConnectionUtil.reconnectDialogExp
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								ConnectionUtil.reconnectDialogExp = null;
							}
						});
				// A dialog is never shown on a finishing activity. In every path that does not show it,
				// the reference is cleared so the check above is not left holding an unshown dialog.
				if (curActivity != null && !curActivity.isFinishing()) {
					// 需要认证且未登录时不弹出对话框
					if (ConnectionUtil.global.getPreDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION && !ConnectionUtil.global.isLogin()) {
						// The dialog is built but dropped without being shown.
						ConnectionUtil.reconnectDialogExp = null;
					} else {
						ConnectionUtil.reconnectDialogExp.show();
					}
				} else {
					// Activity已经销毁时置空
					ConnectionUtil.reconnectDialogExp = null;
				}
			}
		});
	}

	/**
	 * 无弹框的重连方式，以进度条提示用户重连中，在当前Activity上显示
	 */
	public static void reConnectWithProgressDialog(final String defaultDeviceKey, final String tip) {
		// Unlike reConnectHint, this always uses Global's current activity. With no activity, or
		// no user to reconnect as, it returns quietly.
		final Activity curActivity = global.getCurActivity();
		if (curActivity == null) {
			return;
		}
		if (reConnectUser == null) {
			reConnectUser = global.getUser();
		}
		// 没有可用于重连的用户
		if (reConnectUser == null) {
			return;
		}
		curActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 防止多次触发
				if (ConnectionUtil.reConnectThread != null && ConnectionUtil.reConnectThread.isAlive()) {
					return;
				}

				// An empty or null tip falls back to the default reconnecting text.
				String dialogTip = TextUtils.isEmpty(tip) ? curActivity.getString(R.string.connection_reconnecting_tip) : tip;
				// The progress dialog is cancelable, but cancelling only closes it; the worker
				// keeps running and still reports its result.
				ConnectionUtil.reconnectProgressDialog = XProgressDialog.show(curActivity, dialogTip);
				ConnectionUtil.reconnectProgressDialog.setCancelable(true);
				ConnectionUtil.reconnectProgressDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Dismissal from any cause clears the static reference so later code does
								// not touch a closed dialog.
								ConnectionUtil.reconnectProgressDialog = null;
							}
						});

				// The thread is assigned on the UI thread before it starts, so the isAlive check
				// above sees it on the next request.
				ConnectionUtil.reConnectThread = new Thread() {

					public void run() {

						final LoginResult result;

						// If already connected, no disconnect or reconnect is done, and the result counts
						// as success.
						if (ConnectionUtil.global.isConnected()) {
							// 已连接则直接视为重连成功
							result = LoginResult.SUCCESS_AND_CONNECTED;
						} else {
							// Disconnects before reconnecting. reConnectUser must be non-null on this path
							// because its name and password are read.
							ConnectionUtil.disConnect(curActivity);
							// reConnect waits on a LAN broadcast and possibly a server login,
							// which is why it runs on this worker and not on the UI thread.
							result = ConnectionUtil.reConnect(curActivity, defaultDeviceKey,
									ConnectionUtil.reConnectUser.getUserName(),
									ConnectionUtil.reConnectUser.getPassword());
						}

						// Dialog and toast calls are sent back to the UI thread; this block runs on the
						// worker thread.
						curActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 保险操作
								if (ConnectionUtil.reconnectProgressDialog != null
										&& ConnectionUtil.reconnectProgressDialog.isShowing()) {
									ConnectionUtil.reconnectProgressDialog.dismiss();
									ConnectionUtil.reconnectProgressDialog = null;
								}
								// reConnectUser is cleared only on success. On failure it is kept so the
								// confirm button of the hint dialog can retry with the same account.
								if (result == LoginResult.SUCCESS_AND_CONNECTED) {
									XToast.showToast(
											R.string.connection_reconnect_success, Toast.LENGTH_SHORT);
									// 释放重连用户
									ConnectionUtil.reConnectUser = null;
								} else {
									ConnectionUtil.reConnectHint(curActivity, curActivity
											.getString(R.string.connection_reconnect_failed), defaultDeviceKey);
								}
							}
						});
					}
				};

				ConnectionUtil.reConnectThread.start();
			}
		});
	}

	/**
	 * 重连设备：先在局域网内查找，用户登录时再通过服务器连接
	 * 
	 * @param deviceKey 要重连的设备，为null时为上次连接的设备
	 * @param userName 为空时以游客身份重连
	 */
	public static LoginResult reConnect(Context context, String deviceKey, String userName, String password) {
		// The reconnecting flag covers the whole attempt and is cleared in finally, so checkStatus
		// shows the connecting toast meanwhile.
		global.setReconnecting(true);
		try {
			String key = deviceKey != null ? deviceKey : global.getLastLoginDeviceKey();
			// With no explicit key and no remembered device there is nothing to look for.
			if (TextUtils.isEmpty(key)) {
				return LoginResult.FAILED_NO_DEVICE;
			}
			boolean isTourist = TextUtils.isEmpty(userName);
			boolean isFoundInLan = false;
			// A full LAN broadcast comes first. Tourists connect with empty credentials, and a
			// stored verification code is tried when the device asks for one.
			for (Device lanDevice : findLanDevice(context, true, null)) {
				if (lanDevice.getKey().equalsIgnoreCase(key)) {
					isFoundInLan = true;
					if (connectLanDeviceWithSavedCode(context, lanDevice, isTourist ? "" : userName,
							isTourist ? "" : password)) {
						return LoginResult.SUCCESS_AND_CONNECTED;
					}
					// Only the first LAN entry with this key is tried. On failure the search
					// stops, and account users fall through to the server route.
					break;
				}
			}
			if (isTourist) {
				// Tourists have no server route. A device seen on the LAN that refused the
				// connection gives FAILED_CONNECT_DEVICE, and a device never seen gives
				// FAILED_NO_DEVICE.
				return isFoundInLan ? LoginResult.FAILED_CONNECT_DEVICE : LoginResult.FAILED_NO_DEVICE;
			}
			// Logs in again through connectServer, which also refreshes the device cache. Unlike
			// login(), this does not save the user or load settings.
			ConnectServerResponse response = connectServer(context, userName, password);
			if (!response.isSuccess()) {
				return response.getLoginResult();
			}
			for (Device device : response.getDeviceList()) {
				if (device.getKey().equalsIgnoreCase(key)) {
					return userConnectWANDevice(context, userName, password, device) ? LoginResult.SUCCESS_AND_CONNECTED
							: LoginResult.FAILED_CONNECT_DEVICE;
				}
			}
			// The device is missing from the server list, so the result only tells whether it was
			// seen on the LAN.
			return isFoundInLan ? LoginResult.FAILED_CONNECT_DEVICE : LoginResult.FAILED_NO_DEVICE;
		} finally {
			global.setReconnecting(false);
		}
	}

	// ---------------------------------------------------------------- 设备连接

	/**
	 * 在局域网内查找设备
	 * 
	 * @param isBroadcast true时在整个子网广播查找，false时只查找ip
	 */
	public static List<Device> findLanDevice(Context context, boolean isBroadcast, String ip) {
		// Users who are not logged in search with empty credentials. A logged-in user's stored
		// password is converted by toServerPassword.
		String userName = "";
		String password = "";
		if (global.isLogin()) {
			userName = global.getUser().getUserName();
			password = global.getUser().getPassword();
		}
		// The port is narrowed to short, which 15002 fits, and a null ip is sent as an empty
		// string.
		String answer = dtConnection.HuntLanDevsRemote(isBroadcast, userName, toServerPassword(password), getPhoneKey(),
				ip == null ? "" : ip, getPhoneMac(context), (short) DEFAULT_DEVICE_PORT, getSubnetMask(context), "");
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		// Any failure gives an empty list instead of null, so callers can always loop over the
		// result.
		if (!response.isSuccess() || json == null) {
			return new ArrayList<Device>();
		}
		return DTConnectionBaseResponse.parseDeviceList(json.optJSONArray("List"), true);
	}

	/**
	 * 只知道ip的设备先查找该ip，补全设备的信息
	 */
	private static boolean fillLanDeviceByIp(Context context, Device device) {
		// Searches only the given ip, with no broadcast. It copies key, name, port, type, MAC and
		// version from the entry with that exact ip into the passed device, and returns false when
		// no entry matches.
		for (Device foundDevice : findLanDevice(context, false, device.getIp())) {
			if (foundDevice.getIp().equals(device.getIp())) {
				device.setKey(foundDevice.getKey());
				device.setName(foundDevice.getName());
				device.setPort(foundDevice.getPort());
				device.setDeviceType(foundDevice.getDeviceType());
				device.setMac(foundDevice.getMac());
				device.setXcloudVerion(foundDevice.getXcloudVerion());
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty user name means a connection without authentication; any non-empty name means an
	 * authenticated one.
	 */
	private static Device.DeviceConnectedPermissionType getPermissionType(String userName) {
		return TextUtils.isEmpty(userName) ? Device.DeviceConnectedPermissionType.TYPE_NOT_AUTHENTICATION
				: Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION;
	}

	/**
	 * Only these three answers count as connected. The two auth-code answers are failures that
	 * connectLanDeviceWithSavedCode retries with a stored code.
	 */
	private static boolean isLanConnectSuccess(LanConnectResult result) {
		return result == LanConnectResult.SUCCESS_CONFIRM || result == LanConnectResult.SUCCESS_USER_MAPPING
				|| result == LanConnectResult.SUCCESS_RECONNECT;
	}

	/**
	 * 连接局域网设备
	 */
	public static LanConnectResult connectLanDevice(Context context, Device device, String userName, String password) {
		// The permission follows from the user name, and the device is always remembered.
		return connectLanDevice(context, device, userName, password, getPermissionType(userName), true);
	}

	/**
	 * 连接局域网设备，账号取自当前用户
	 * 
	 * @param isRemember 是否记住为上次连接的设备
	 * @param permissionType 以账号认证的连接还是免认证的连接
	 */
	public static boolean connectLanDevice(Context context, Device device, boolean isRemember,
			Device.DeviceConnectedPermissionType permissionType) {
		String userName = "";
		String password = "";
		// Credentials are used only for an authenticated connection by a logged-in user; otherwise
		// empty strings are sent.
		if (permissionType == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION && global.isLogin()) {
			userName = global.getUser().getUserName();
			password = global.getUser().getPassword();
		}
		return isLanConnectSuccess(connectLanDevice(context, device, userName, password, permissionType, isRemember));
	}

	private static LanConnectResult connectLanDevice(Context context, Device device, String userName,
			String password, Device.DeviceConnectedPermissionType permissionType, boolean isRemember) {
		LanConnectResult result = LanConnectResult.FAILED;
		// Marks this device as connecting for the whole attempt. The finally block clears the mark
		// even when the lookup or the native call throws.
		global.setConnecting(true, device);
		try {
			// A device known only by its ip is first completed by a targeted search. If that
			// fails, the method returns FAILED without contacting the device.
			if (TextUtils.isEmpty(device.getKey()) && !fillLanDeviceByIp(context, device)) {
				return result;
			}
			String answer = dtConnection.SelectDestLanDevRemote(device.getKey(), device.getPort(),
					userName == null ? "" : userName, toServerPassword(password));
			DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
			// Native codes: 0 user mapping, 1 confirm, 2 reconnect, 3 and 4 need a verification
			// code, 5 refused. Anything else is FAILED, including the ErrorCode -1 that orNetError
			// puts in for a missing answer.
			switch (response.getErrorCode()) {
			case 0:
				result = LanConnectResult.SUCCESS_USER_MAPPING;
				break;
			case 1:
				result = LanConnectResult.SUCCESS_CONFIRM;
				break;
			case 2:
				result = LanConnectResult.SUCCESS_RECONNECT;
				break;
			case 3:
				result = LanConnectResult.FAILED_NEED_AUTH_CODE_NEW;
				break;
			case 4:
				result = LanConnectResult.FAILED_NEED_AUTH_CODE_OLD;
				break;
			case 5:
				result = LanConnectResult.FAILED_WINDOWS_REFUSE;
				break;
			default:
				result = LanConnectResult.FAILED;
				break;
			}
			// Only a success updates Global and the local records; a failure leaves the current
			// connection state alone.
			if (isLanConnectSuccess(result)) {
				onDeviceConnected(context, device, true, permissionType, isRemember);
			}
		} finally {
			global.setConnecting(false, device);
		}
		XLog.d(TAG, "连接局域网设备" + device.getName() + "结果：" + result);
		return result;
	}

	/**
	 * 以验证码确认局域网连接，成功后即已连接
	 * 
	 * @param authType 2为验证码
	 */
	public static LanConnectAffirmResult connectLanDeviceAffirm(Context context, Device device, int authType,
			String code) {
		LanConnectAffirmResult result = LanConnectAffirmResult.FAILED;
		// The code is sent with the logged-in user's name, or an empty name for tourists. On
		// success, that name also decides the permission type.
		String userName = global.isLogin() ? global.getUser().getUserName() : "";
		global.setConnecting(true, device);
		try {
			int answer = dtConnection.InformAcountRemote(code, device.getKey(), userName, authType);
			switch (answer) {
			case 0:
				result = LanConnectAffirmResult.SUCCESS;
				break;
			case 1:
				result = LanConnectAffirmResult.SUCCESS_VERIFICATION_CODE_MAPPING;
				break;
			case -2:
				result = LanConnectAffirmResult.FAILED_ERROR_CODE;
				break;
			default:
				result = LanConnectAffirmResult.FAILED;
				break;
			}
			if (result == LanConnectAffirmResult.SUCCESS
					|| result == LanConnectAffirmResult.SUCCESS_VERIFICATION_CODE_MAPPING) {
				// The accepted code is set on the device before onDeviceConnected saves the device
				// record. connectLanDeviceWithSavedCode reads codes back from those saved records.
				device.setIdentifyCode(code);
				onDeviceConnected(context, device, true, getPermissionType(userName), true);
			}
		} finally {
			global.setConnecting(false, device);
		}
		return result;
	}

	/**
	 * 连接局域网设备；需要验证码时使用本地保存的验证码
	 */
	private static boolean connectLanDeviceWithSavedCode(Context context, Device device, String userName,
			String password) {
		LanConnectResult result = connectLanDevice(context, device, userName, password);
		// When the device asks for a code, the code saved under this key is tried with auth type
		// 2. Without a saved code the attempt fails without asking the user.
		if (result == LanConnectResult.FAILED_NEED_AUTH_CODE_NEW || result == LanConnectResult.FAILED_NEED_AUTH_CODE_OLD) {
			DeviceSqliteHelper deviceSqliteHelper = new DeviceSqliteHelper(context);
			Device savedDevice = deviceSqliteHelper.getByKey(device.getKey());
			deviceSqliteHelper.close();
			if (savedDevice != null && !TextUtils.isEmpty(savedDevice.getIdentifyCode())) {
				LanConnectAffirmResult affirmResult = connectLanDeviceAffirm(context, device, 2,
						savedDevice.getIdentifyCode());
				return affirmResult == LanConnectAffirmResult.SUCCESS
						|| affirmResult == LanConnectAffirmResult.SUCCESS_VERIFICATION_CODE_MAPPING;
			}
			return false;
		}
		return isLanConnectSuccess(result);
	}

	/**
	 * 以账号连接局域网设备
	 */
	public static boolean userConnectLANDevice(Context context, String userName, String password, Device device) {
		return connectLanDeviceWithSavedCode(context, device, userName, password);
	}

	/**
	 * 通过服务器连接用户的远程设备
	 */
	public static boolean userConnectWANDevice(Context context, String userName, String password, Device device) {
		global.setConnecting(true, device);
		try {
			// Called after connectServer in both login and reConnect. Only a native answer of 0
			// counts as connected.
			int answer = dtConnection.SelectWanDeviceRemote(device.getKey(), device.getPort());
			XLog.d(TAG, "连接远程设备" + device.getName() + "结果：" + answer);
			if (answer == 0) {
				// WAN connections are always remembered as the last device.
				onDeviceConnected(context, device, false, getPermissionType(userName), true);
				return true;
			}
			return false;
		} finally {
			global.setConnecting(false, device);
		}
	}

	/**
	 * 设备连接成功：记录设备并设为当前连接
	 */
	private static void onDeviceConnected(Context context, Device device, boolean isLan,
			Device.DeviceConnectedPermissionType permissionType, boolean isRemember) {
		// 连接方式（局域网或互联网）由isLanDevice得出
		device.setLanDevice(isLan);
		device.setStatus(Device.DeviceOnlineStatus.ONLINE);
		device.setConnectStatus(Device.DeviceConnectStatus.CONNECTED);
		// A positive native answer replaces the device's version; zero or a negative answer keeps
		// the version already on the device.
		int version = dtConnection.ConnectInfoLocal(4);
		if (version > 0) {
			device.setXcloudVerion(version);
		}
		if (isRemember) {
			global.setLastLoginDeviceKey(context, device.getKey());
			global.setLastLoginDeviceName(context, device.getName());
			DeviceSqliteHelper deviceSqliteHelper = new DeviceSqliteHelper(context);
			// Each device key keeps a single row, updated in place when it exists and inserted
			// otherwise. The user-device link is stored only for a logged-in user.
			if (deviceSqliteHelper.hasData(device.getKey())) {
				deviceSqliteHelper.update(device);
			} else {
				deviceSqliteHelper.save(device);
			}
			deviceSqliteHelper.close();
			if (global.isLogin()) {
				DeviceConnectedWithUserSqliteHelper connectedHelper = new DeviceConnectedWithUserSqliteHelper(context);
				PCDeviceConnectedWithUser record = new PCDeviceConnectedWithUser(global.getUser().getUserName(),
						device.getKey());
				if (connectedHelper.hasData(device.getKey(), global.getUser().getUserName())) {
					connectedHelper.update(record);
				} else {
					connectedHelper.save(record);
				}
				connectedHelper.close();
			}
		}
		// Global is told last, after the device fields and local records are already updated.
		global.setConnected(true, device, permissionType);
	}

	/**
	 * 断开当前连接的设备
	 */
	public static void disConnect(Context context) {
		// Only the native link to the current device is closed. Global is cleared even when no
		// device was set.
		Device device = global.getCurConnectedDevice();
		if (device != null) {
			dtConnection.DisConnectRemote(device.getKey());
		}
		global.setConnected(false, null, null);
	}

	/**
	 * 远端连接信息，如8为磁盘状态
	 */
	public static int connectInfoRemote(int type) {
		return dtConnection.ConnectInfoRemote(type);
	}

	/**
	 * 通过百度的设备ID和BDUSS查询设备
	 */
	public static GetDeviceByDeviceIdAndBdussResponse getDeviceListByDeviceIdAndBduss(Context context,
			String deviceId, String bduss, String sign) {
		// A null answer is parsed as the network-error JSON rather than passed on as null.
		String answer = dtConnection.QueryDeviceIdRemoteForBDTest(deviceId, bduss, sign, getPhoneKey());
		return GetDeviceByDeviceIdAndBdussResponse.parse(orNetError(answer));
	}

	// ---------------------------------------------------------------- 开关机

	/**
	 * 找出列表中支持远程唤醒的设备
	 */
	public static List<Device> isSurpportWakeUp(List<Device> deviceList) {
		// An empty or null input gives an empty list without a native call, but a failed native
		// call gives null, so callers have to handle both.
		if (deviceList == null || deviceList.isEmpty()) {
			return new ArrayList<Device>();
		}
		Object[] keys = new Object[deviceList.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = deviceList.get(i).getKey();
		}
		String answer = dtConnection.IsSurpportWakeUpDevsRemote(keys, keys.length);
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		if (!response.isSuccess() || json == null) {
			return null;
		}
		List<Device> supportDeviceList = new ArrayList<Device>();
		JSONArray listJson = json.optJSONArray("List");
		if (listJson != null) {
			for (int i = 0; i < listJson.length(); i++) {
				// Answer keys are matched back to the input devices case-insensitively. The result
				// follows the answer's order, and each answer key adds at most one device.
				String key = listJson.optString(i);
				for (Device device : deviceList) {
					if (device.getKey().equalsIgnoreCase(key)) {
						supportDeviceList.add(device);
						break;
					}
				}
			}
		}
		return supportDeviceList;
	}

	/**
	 * 发送唤醒数据包
	 */
	public static boolean wakeupDevice(Device device, Context context) {
		// LAN and WAN wake-ups share one native call, which gets the device's LAN flag, MAC, ip,
		// the current WiFi mask and the port. Only 0 counts as sent.
		int result = dtConnection.WakeUpDestPCRemote(device.isLanDevice(), device.getMac(), device.getIp(),
				getSubnetMask(context), (short) device.getPort(), device.getKey());
		return result == 0;
	}

	/**
	 * 关闭当前连接的设备
	 */
	public static boolean shutdownDevice(ShutdownType shutdownType) {
		short type;
		// Sleep maps to 1, dormancy to 2, and every other type to 0.
		switch (shutdownType) {
		case SHUTDOWN_TYPE_SLEEP:
			type = 1;
			break;
		case SHUTDOWN_TYPE_DORMANCY:
			type = 2;
			break;
		default:
			type = 0;
			break;
		}
		return dtConnection.ShutdownPCRemote(type) == 0;
	}

	// ---------------------------------------------------------------- 文件

	private static List<RemoteFile> readFileList(String answer, RemoteFile parent, RemoteFileFilter filter)
			throws ConnectException {
		// Both a null answer and the network error code throw ConnectException, while other
		// failures give an empty list. This lets callers tell a lost link from an empty folder.
		if (answer == null) {
			throw new ConnectException("no answer from the device");
		}
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(answer);
		if (!response.isSuccess()) {
			if (response.getErrorCode() == DTConnectionBaseResponse.ERROR_CODE_NET) {
				throw new ConnectException("network error");
			}
			return new ArrayList<RemoteFile>();
		}
		JSONObject json = toJson(answer);
		List<RemoteFile> resultList = new ArrayList<RemoteFile>();
		// Filtered-out entries are dropped first. The rest get the given parent, which is null for
		// top-level lists.
		for (RemoteFile remoteFile : DTConnectionBaseResponse.parseRemoteFileList(json == null ? null : json
				.optJSONArray("List"))) {
			if (filter == null || filter.accept(remoteFile)) {
				remoteFile.setParent(parent);
				resultList.add(remoteFile);
			}
		}
		return resultList;
	}

	/**
	 * 得到远程目录下的文件
	 */
	public static List<RemoteFile> getDirectory(RemoteFile remoteFile) throws ConnectException {
		return getDirectory(remoteFile, null);
	}

	/**
	 * 得到远程目录下符合过滤条件的文件
	 */
	public static List<RemoteFile> getDirectory(RemoteFile remoteFile, RemoteFileFilter remoteFileFilter)
			throws ConnectException {
		return readFileList(dtConnection.GetDirRemote(remoteFile.getAbsolutePath()), remoteFile, remoteFileFilter);
	}

	/**
	 * 得到设备上用户自定义的共享目录
	 */
	public static List<RemoteFile> getCustomDirectory() throws ConnectException {
		return readFileList(dtConnection.GetCustomDirListRemote(), null, null);
	}

	/**
	 * 得到远程的媒体目录：mediaFile没有路径时为含有该类媒体的目录，否则为该目录下的媒体
	 * 
	 * @return 失败时为null
	 */
	public static List<MediaFile> getMediaDirectory(FileType fileType, MediaFile mediaFile) {
		RemoteFileType remoteFileType;
		if (fileType == FileType.AUDIO) {
			remoteFileType = RemoteFileType.TYPE_AUDIO;
		} else if (fileType == FileType.IMAGE) {
			remoteFileType = RemoteFileType.TYPE_IMAGE;
		} else {
			// Every other FileType is queried as video.
			remoteFileType = RemoteFileType.TYPE_VIDEO;
		}
		short mediaType = (short) remoteFileType.getValue();
		String path = mediaFile == null ? null : mediaFile.getAbsolutePath();
		// Without a path, the device lists the folders that hold this media type; with a path, it
		// lists the files in that folder.
		String answer = path == null ? dtConnection.GetMediaDirRemote(mediaType) : dtConnection
				.GetMediaFileRemote(mediaType, path);
		try {
			List<MediaFile> mediaFileList = new ArrayList<MediaFile>();
			for (RemoteFile remoteFile : readFileList(answer, null, null)) {
				MediaFile childFile = new MediaFile(remoteFile);
				childFile.setParent(mediaFile);
				mediaFileList.add(childFile);
			}
			return mediaFileList;
		} catch (ConnectException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载远程图片的缩略图到localAbsPath
	 */
	public static boolean downloadThumbnail(String remotePath, String localAbsPath, int width, int height,
			HttpUtil.OnDownloadFileListener listener) {
		File file = new File(localAbsPath);
		// The whole thumbnail comes in one native answer. An error or an empty result calls
		// onDownloadError before any file is created.
		byte[] data = readBlock(dtConnection.GetThumbnailRemote(remotePath, width, height));
		if (data == null || data.length == 0) {
			if (listener != null) {
				listener.onDownloadError(remotePath);
			}
			return false;
		}
		if (listener != null) {
			// On success the listener sees start with the total size, then one progress call with
			// the full size, then finish. On a write error the partial file is deleted instead.
			listener.onDownloadFileStart(remotePath, file, data.length);
		}
		FileOutputStream fos = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			if (listener != null) {
				listener.onDownloadError(remotePath);
			}
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (listener != null) {
			listener.onDownloadingFile(remotePath, data.length, data.length);
			listener.onDownloadFileFinish(remotePath, file);
		}
		return true;
	}

	/**
	 * 得到设备的磁盘空间并刷新到当前设备
	 * 
	 * @return 失败时为null
	 */
	public static DeviceDiskInfo getRemoteDevDiskSpaceInfoAndRefresh() {
		String answer = dtConnection.GetDevDiskSpaceRemote();
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		if (!response.isSuccess() || json == null) {
			return null;
		}
		DeviceDiskInfo deviceDiskInfo = new DeviceDiskInfo();
		deviceDiskInfo.setDiskSize(json.optDouble("DiskSize", 0d));
		deviceDiskInfo.setUsableSize(json.optDouble("UsableSize", 0d));
		deviceDiskInfo.setRouterOptTotalSize(json.optDouble("RouterOptTotalSize", 0d));
		deviceDiskInfo.setRouterOptUsableSize(json.optDouble("RouterOptUsableSize", 0d));
		// 可用的磁盘没有状态（null）
		if (!json.optBoolean("Mounted", true)) {
			deviceDiskInfo.setDiskStatus(DeviceDiskStatus.STATUS_NOT_MOUNT);
		} else if (json.optBoolean("ReadOnly", false)) {
			deviceDiskInfo.setDiskStatus(DeviceDiskStatus.STATUS_READONLY);
		}
		// The disk info reaches Global only while a device is connected, but it is returned either
		// way.
		if (global.getCurConnectedDevice() != null) {
			global.setRemoteStorage(deviceDiskInfo);
		}
		return deviceDiskInfo;
	}

	// ---------------------------------------------------------------- 传输

	/**
	 * 请求上传文件
	 * 
	 * @return 设备上已收到的字节数（从此处续传），失败时为-1
	 */
	public static long askUpload(String localAbsPath, String remoteAbsPath, long fileSize) {
		String answer = dtConnection.AskUploadRemote(true, localAbsPath, remoteAbsPath, fileSize);
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		if (!response.isSuccess() || json == null) {
			return -1;
		}
		// A success answer without Offset resumes from 0, which is distinct from the -1 returned
		// for failure.
		return json.optLong("Offset", 0L);
	}

	/**
	 * 上传一块数据，isFileEnd为最后一块
	 * 
	 * @return 0为成功，负数为失败
	 */
	public static int upload(String remoteAbsPath, byte[] data, int length, boolean isFileEnd) {
		// isFileEnd becomes 1 for the last block and 0 otherwise, and the native result is
		// returned unchanged.
		return dtConnection.UploadRemote(remoteAbsPath, data, length, isFileEnd ? 1 : 0);
	}

	/**
	 * 请求从offset处下载文件
	 * 
	 * @return 远程文件的大小，失败时为-1
	 */
	public static long askDownload(String remoteAbsPath, String localAbsPath, long offset) {
		String answer = dtConnection.AskDownloadRemote(true, remoteAbsPath, 0, localAbsPath, offset);
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		if (!response.isSuccess() || json == null) {
			return -1;
		}
		// A success answer without FileSize gives 0, which is distinct from the -1 returned for
		// failure.
		return json.optLong("FileSize", 0L);
	}

	/**
	 * 下载下一块数据，最多size字节
	 * 
	 * @return 数据；文件结束时为空数组，失败时为null
	 */
	public static byte[] download(String remoteAbsPath, int size) {
		// Meant to follow askDownload. Callers loop until an empty array (end of file) or null
		// (error).
		return readBlock(dtConnection.DownloadRemote(remoteAbsPath, size));
	}

	/**
	 * 请求从offset处下载共享给我的文件
	 * 
	 * @return 远程文件的大小，失败时为-1
	 */
	public static long askShareDownload(String uuid, XCloudShareType shareType, String remoteAbsPath,
			String localAbsPath, long offset) {
		String answer = dtConnection.ShareAskDownloadRemote(uuid, true, remoteAbsPath, 0, localAbsPath, offset,
				shareType.getValue());
		DTConnectionBaseResponse response = DTConnectionBaseResponse.parse(orNetError(answer));
		JSONObject json = toJson(answer);
		if (!response.isSuccess() || json == null) {
			return -1;
		}
		return json.optLong("FileSize", 0L);
	}

	/**
	 * 下载共享文件的下一块数据
	 * 
	 * @return 数据；文件结束时为空数组，失败时为null
	 */
	public static byte[] shareDownload(String uuid, String remoteAbsPath, int size) {
		return readBlock(dtConnection.ShareDownLoadRemote(uuid, remoteAbsPath, size));
	}

	// ---------------------------------------------------------------- 共享

	/**
	 * 共享目录，成功时得到分享码
	 */
	public static XCloudShareAppendDirResponse shareAppendShareDir(XCloudShareType shareType, int index,
			String path, String name, String extra) {
		// Share calls pass the type's numeric value, and a null answer is parsed as the
		// network-error JSON.
		String answer = dtConnection.ShareAppendDirRemote(shareType.getValue(), index, path, name, extra);
		return XCloudShareAppendDirResponse.parse(orNetError(answer));
	}

	/**
	 * 取消共享目录
	 * 
	 * @param uuid 共享所在的设备，为null时为当前设备
	 */
	public static boolean shareDeleteSharedDir(XCloudShareType shareType, String path, String uuid) {
		// Only 0 counts as removed. A null uuid is passed through to the native call.
		return dtConnection.ShareDeleteDirRemote(shareType.getValue(), uuid, path) == 0;
	}

	/**
	 * 通过分享码得到共享给我的设备及目录
	 */
	public static XCloudShareGetDevListToMeResponse shareGetDevListToMe(XCloudShareType shareType, String code) {
		String answer = dtConnection.ShareGetDevsRemote(code, shareType.getValue());
		return XCloudShareGetDevListToMeResponse.parse(orNetError(answer));
	}

	/**
	 * 得到我共享出去的目录
	 * 
	 * @param uuid 共享所在的设备，为null时为当前设备
	 */
	public static XCloudShareGetDirListFromMeResponse shareGetDirListFromMe(XCloudShareType shareType, String uuid) {
		String answer = dtConnection.ShareGetDirListRemote(shareType.getValue(), uuid);
		return XCloudShareGetDirListFromMeResponse.parse(orNetError(answer));
	}

	/**
	 * 得到共享给我的目录下的文件
	 */
	public static XCloudShareGetFileListToMeResponse shareGetFileListToMe(String uuid, XCloudShareType shareType,
			String path) throws ConnectException {
		String answer = dtConnection.ShareGetFileListRemote(uuid, path, shareType.getValue());
		// Unlike the other share calls, a missing answer throws here instead of being parsed as a
		// network error.
		if (answer == null) {
			throw new ConnectException("no answer from the device");
		}
		return XCloudShareGetFileListToMeResponse.parse(answer);
	}

	// ---------------------------------------------------------------- 路由器

	/**
	 * 执行路由器的ubus命令，返回路由器的JSON应答
	 */
	public static String excuteUbusCmd(String cmd) {
		return dtConnection.ExcuteUbusCmdRemote(cmd);
	}

	/**
	 * Reads the ubus answer {"result":[status, {...}]}; gives the object when status is 0.
	 */
	private static JSONObject readUbusResult(String answer) {
		JSONObject json = toJson(answer);
		if (json == null) {
			return null;
		}
		JSONArray result = json.optJSONArray("result");
		// A missing result array, or a missing first element (read as -1), counts as failure. For
		// example, {"result":[0]} without an object gives an empty JSONObject, which still counts
		// as success.
		if (result == null || result.optInt(0, -1) != 0) {
			return null;
		}
		JSONObject value = result.optJSONObject(1);
		return value == null ? new JSONObject() : value;
	}

	/**
	 * 路由器上迅雷的绑定信息
	 */
	public static GetXunleiInfoResponse GetXunleiInfo(String cmd) {
		return GetXunleiInfoResponse.parse(dtConnection.ExcuteUbusCmdRemote(cmd));
	}

	/**
	 * 路由器上是否已安装迅雷
	 */
	public static boolean IsXunleiExist(String cmd) {
		JSONObject result = readUbusResult(dtConnection.ExcuteUbusCmdRemote(cmd));
		if (result == null) {
			return false;
		}
		// 路由器以1/0或true/false回答
		Object exist = result.opt("exist");
		// Accepts Boolean true or any number whose int value is 1. A string such as "1" is
		// neither, so it reads as not installed.
		return Boolean.TRUE.equals(exist) || (exist instanceof Number && ((Number) exist).intValue() == 1);
	}

	/**
	 * 在路由器上安装迅雷
	 */
	public static boolean InstallXunlei(String cmd) {
		JSONObject result = readUbusResult(dtConnection.ExcuteUbusCmdRemote(cmd));
		// A missing status is read as 0, so a successful ubus answer without status counts as a
		// successful install.
		return result != null && result.optInt("status", 0) == 0;
	}

	/**
	 * 迅雷的安装状态：0已安装，5、6安装中，其他为失败；没有应答时为-1
	 */
	public static int CheckXunleiInstallState(String cmd) {
		JSONObject result = readUbusResult(dtConnection.ExcuteUbusCmdRemote(cmd));
		// A missing status field gives -1, the same as no answer at all.
		return result == null ? -1 : result.optInt("status", -1);
	}

	/**
	 * 初始化路由器模块的客户端身份
	 * 
	 * @param clientType 客户端类型，Android为5
	 */
	public static void initRouter(int versionCode, String deviceSerNum, int clientType, String uuid,
			String phoneName, String userName, String password) {
		// The version, uuid and phone name travel as one extra JSON string. The native call gets
		// an empty address and 0 along with the account and serial number, and its answer is only
		// logged.
		JSONObject extra = new JSONObject();
		try {
			extra.put("AppVersion", versionCode);
			extra.put("Uuid", uuid);
			extra.put("PhoneName", phoneName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String answer = dtConnection.XRInitializeLocal(clientType, "", 0, userName, password, deviceSerNum,
				extra.toString());
		XLog.d(TAG, "初始化路由器模块：" + answer);
	}

	/**
	 * 通过局域网广播查询路由器上绑定的账号
	 */
	public static QueryLoginAccountInRouterResult queryAcountByBrodcastRemote(Context context, String userName,
			String routerIp) {
		// Always uses account authorization (AUTH_TYPE_ACCOUNT); the numeric answer is mapped by
		// QueryLoginAccountInRouterResult.
		int result = dtConnection.QueryAcountRemote(userName, routerIp, AUTH_TYPE_ACCOUNT);
		return QueryLoginAccountInRouterResult.getObject(result);
	}

	/**
	 * 通过局域网广播把账号绑定到路由器
	 */
	public static LoginAccountInRouterResult loginAccountInRouterByBrodcastRemote(Context context, String userName,
			String password, String routerIp) {
		// Uses the same native call as connectLanDeviceAffirm, but with the user name, router ip
		// and converted password, and authorization type 1.
		int result = dtConnection.InformAcountRemote(userName, routerIp, toServerPassword(password), AUTH_TYPE_ACCOUNT);
		switch (result) {
		case 0:
			return LoginAccountInRouterResult.SUCCESS;
		case 1:
			return LoginAccountInRouterResult.BIND_BY_SELF;
		case 2:
			return LoginAccountInRouterResult.BIND_BY_OTHER;
		default:
			return LoginAccountInRouterResult.NET_ERROR;
		}
	}

	/**
	 * 查询路由器的连接信息（写入日志）
	 */
	public static void queryRouterConnInfoByBrodcastRemote(Activity activity, String routerIp) {
		String answer = dtConnection.QueryRouterConnRemote(routerIp);
		XLog.d(TAG, "路由器" + routerIp + "的连接信息：" + answer);
	}

	/**
	 * 验证路由器的管理账号（结果写入日志）
	 */
	public static void vertifyRouterAccountByBrodcastRemote(Activity activity, String userName, String password,
			String routerIp) {
		// Re-initializes the router module with this router ip, the phone key and an empty extra
		// before verifying. The initialization answer is dropped, and the verification answer only
		// reaches the log.
		dtConnection.XRInitializeLocal(CLIENT_TYPE_ANDROID, routerIp, 0, userName, password, getPhoneKey(), "");
		String answer = dtConnection.XRVerityAccountRemote();
		XLog.d(TAG, "验证路由器" + routerIp + "的账号：" + answer);
	}

	/**
	 * 打开到设备端口的P2P连接
	 * 
	 * @return socket，失败时为-1
	 */
	public static int getP2pSocketRemote(String ip, int port) {
		return dtConnection.GetP2pSocketRemote(ip, port);
	}

	/**
	 * 路由器摄像头的状态：1可用，2没有摄像头，0不可用，-1网络错误
	 */
	public static int getRouterWebcamStatus() {
		return dtConnection.ConnectInfoRemote(7);
	}
}
