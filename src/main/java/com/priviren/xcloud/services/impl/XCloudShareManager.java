/*
 * Fetches the devices shared to the current user through ConnectionUtil and groups them by the
 * account that shared them. It keeps the last grouped list so that looking up one account can skip
 * the server. getShareAccountList is the only method that calls the server and replaces that list.
 * getShareAccount reads the list and falls back to refreshShareAccount, which reloads it and picks
 * the account out. setAccountResult turns the picked account into the result's error type, and
 * findShareAccount does the name match that every path uses.
 */
package com.priviren.xcloud.services.impl;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.ShareAccount;
import com.priviren.xcloud.domain.ShareDev;
import com.priviren.xcloud.domain.XCloudShareResult;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetDevListToMeResponse;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.XCloudShareErrorType;
import com.priviren.xcloud.type.XCloudShareType;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友共享：取得共享给我的设备，按共享者账号分组，并缓存最近一次的结果
 */
public class XCloudShareManager implements BaseService {

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one instance and one
	 * cache.
	 */
	private static XCloudShareManager instance;

	private Global global = Global.getInstance();

	/**
	 * Accounts from the last successful load, read by getShareAccount.
	 */
	private List<ShareAccount> shareAccountCache = new ArrayList<ShareAccount>();

	private XCloudShareManager() {
	}

	public static synchronized XCloudShareManager getInstance() {
		if (instance == null) {
			instance = new XCloudShareManager();
		}
		return instance;
	}

	/**
	 * 获取共享给我的账号列表
	 *
	 * @param userName 当前用户
	 * @return on failure the account list is null and the error type NET_ERROR
	 */
	public XCloudShareResult getShareAccountList(XCloudShareType xCloudShareType, String userName) {
		XCloudShareResult result = new XCloudShareResult();
		XCloudShareGetDevListToMeResponse response = ConnectionUtil.shareGetDevListToMe(xCloudShareType, userName);
		if (response == null || !response.isSuccess()) {
			result.setSuccess(false);
			result.setxCloudShareErrorType(XCloudShareErrorType.NET_ERROR);
			return result;
		}

		// 按共享者账号分组，保持设备返回的顺序
		List<ShareAccount> shareAccountList = new ArrayList<ShareAccount>();
		// Each device searches the groups built so far. For example, devices shared by A, B, A
		// give two accounts: A holds the first and third device and B the second.
		for (ShareDev shareDev : response.getShareDevList()) {
			ShareAccount shareAccount = findShareAccount(shareAccountList, shareDev.getShareUserAccount());
			if (shareAccount == null) {
				shareAccount = new ShareAccount();
				shareAccount.setShareUserAccount(shareDev.getShareUserAccount());
				shareAccountList.add(shareAccount);
			}
			shareAccount.getShareDevList().add(shareDev);
		}

		// The list is complete before this assignment, so a reader under the same lock never sees
		// it half grouped. The cache and the returned list are the same object.
		synchronized (this) {
			shareAccountCache = shareAccountList;
		}
		result.setSuccess(true);
		result.setxCloudShareErrorType(XCloudShareErrorType.SUCCESS);
		result.setShareAccountList(shareAccountList);
		return result;
	}

	/**
	 * 从最近一次的列表中取出账号；列表中没有时重新获取
	 */
	public XCloudShareResult getShareAccount(String accountName) {
		ShareAccount shareAccount;
		synchronized (this) {
			shareAccount = findShareAccount(shareAccountCache, accountName);
		}
		// The server is called only when the name is not in the last list. With no current user,
		// the user name passed on is null.
		if (shareAccount == null) {
			String userName = global.getUser() == null ? null : global.getUser().getUserName();
			// The refresh always uses the private share type, whatever type filled the cache.
			return refreshShareAccount(XCloudShareType.SHARE_TYPE_PRIVATE, userName, accountName);
		}
		XCloudShareResult result = new XCloudShareResult();
		setAccountResult(result, shareAccount);
		return result;
	}

	/**
	 * 重新获取列表后取出账号。该账号已不再共享时结果成功但账号为null；账号的设备均不在线时为DEVS_NOT_ONLINE
	 */
	public XCloudShareResult refreshShareAccount(XCloudShareType xCloudShareType, String userName, String accountName) {
		XCloudShareResult result = getShareAccountList(xCloudShareType, userName);
		if (result.isSuccess()) {
			// A name that is no longer in the fresh list passes null here, which setAccountResult
			// reports as success with no account.
			setAccountResult(result, findShareAccount(result.getShareAccountList(), accountName));
		}
		return result;
	}

	private void setAccountResult(XCloudShareResult result, ShareAccount shareAccount) {
		result.setRefreshShareAccount(shareAccount);
		// An account that was found but has no online device still fails, with DEVS_NOT_ONLINE. A
		// null account counts as success.
		if (shareAccount != null && !shareAccount.isHasOnline()) {
			result.setSuccess(false);
			result.setxCloudShareErrorType(XCloudShareErrorType.DEVS_NOT_ONLINE);
		} else {
			result.setSuccess(true);
			result.setxCloudShareErrorType(XCloudShareErrorType.SUCCESS);
		}
	}

	private static ShareAccount findShareAccount(List<ShareAccount> shareAccountList, String accountName) {
		if (shareAccountList != null) {
			for (ShareAccount shareAccount : shareAccountList) {
				String name = shareAccount.getShareUserAccount();
				// The match treats null as a value, so devices with no sharing account share one
				// group and a null name finds that group.
				if (name == null ? accountName == null : name.equals(accountName)) {
					return shareAccount;
				}
			}
		}
		return null;
	}
}
