// Stand-in for the Tencent Weibo SDK's API base class (com.tencent.weibo.sdk.android.api.BaseAPI).
package com.tencent.weibo.sdk.android.api;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Tencent Weibo SDK's API base class (com.tencent.weibo.sdk.android.api.BaseAPI).
 * It plays the Tencent Weibo server for one account on this machine: requests run on a new thread
 * and answer {"ret": 0, "msg": "ok", "data": ...} from the data kept here.
 */
public abstract class BaseAPI {

	protected AccountModel accountModel;

	public BaseAPI(AccountModel accountModel) {
		this.accountModel = accountModel;
	}

	/**
	 * A request without a token is refused with a failed result.
	 */
	protected void request(final Callable<Object> data, final HttpCallback callback) {
		new Thread() {
			@Override
			public void run() {
				ModelResult result;
				if (accountModel == null || accountModel.getAccessToken() == null
						|| accountModel.getAccessToken().length() == 0) {
					result = new ModelResult(false, null, "access token missing");
				} else {
					try {
						JSONObject reply = new JSONObject().put("ret", 0).put("msg", "ok").put("data", data.call());
						result = new ModelResult(true, reply, null);
					} catch (Exception e) {
						result = new ModelResult(false, null, e.getMessage());
					}
				}
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}.start();
	}
}
