/*
 * Drives a login and device-binding flow for a remote download account. If the library already
 * holds an access token, it is reused. Otherwise the auth login page is shown in a WebView, and
 * the redirect carrying the authorization code is intercepted to obtain a token. With a token set,
 * checkXCloud asks the router through RouterUbusManager whether it is bound, and then takes one of
 * three paths: open XunleiActivity, verify through checkAccount that the account's device list
 * contains the router MAC, or bind the router with its activation code. Network calls run on plain
 * threads and report back through the activity's handler, while mState records which path supplied
 * the token.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.dtconnection.GetXunleiInfoResponse;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xunlei_lib.api.GlobalThunderLib;
import com.priviren.xunlei_lib.api.RemoteDownloadAPI;
import com.priviren.xunlei_lib.constant.API_CommonCode;
import com.priviren.xunlei_lib.domain.DeviceResponseModel;
import com.priviren.xunlei_lib.tools.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;

public class XunleiLoginActivity extends BaseXCloudActivity {

    /**
     * Token for the remote download API; it is read from the library in onCreate or set by the
     * login redirect on a worker thread, then used by the bind and device list calls.
     */
    private String mAccess_token;
    private String active_key;
    /**
     * LOGIN_STATE (token from the WebView login) and RELOGIN_STATE (stored token reused) are the
     * only values onCreate gives mState; it stays -1 when onCreate only shows a toast.
     */
    private int LOGIN_STATE = 1;
    private int RELOGIN_STATE = 0;
    private int mState  = -1;
    private String url;
    private WebView webView;
    /**
     * Set by the worker in checkAccount once a device pid prefix matches the router MAC, then read
     * by the runnable it posts.
     */
    private boolean isBindAccount = false;
    private Global global = Global.getInstance();
    private GlobalThunderLib mLib = GlobalThunderLib.getInstance();
    private RouterUbusManager mUbusManager = new RouterUbusManager();
    /**
     * Built while the activity is constructed, so it runs on the main thread; any message sent
     * after the login redirect yields a token stops the WebView and starts checkXCloud there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            webView.stopLoading();
            checkXCloud();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before init so that findViewById can locate the WebView, and init
        // must precede the branches because the login branch loads url.
        setContentView(R.layout.xunlei_login_activity);
        super.onCreate(savedInstanceState);
        init();
        mAccess_token = mLib.getAccess_token();
        // A non-empty stored token wins over the network and login checks and goes straight to
        // checkXCloud without loading the page.
        if (mAccess_token != null && mAccess_token.length() > 0) {
            mState = RELOGIN_STATE;
            Global.setXunleiAccessToken(mAccess_token);
            checkXCloud();
        } else if (global.getNetworkType() != NetworkType.NETWORK_TYPE_NONE  && global.isLogin()) {
            mState = LOGIN_STATE;
            webView.loadUrl(url);
        } else if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE){
            Toast.makeText(this, R.string.xunlei_nonetwork, Toast.LENGTH_SHORT).show();
        } else if (!global.isLogin()) {
            Toast.makeText(this, R.string.xunlei_not_login_tip_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 验证路由器mac地址和当前迅雷账号的pid中mac是否相同
     * */
    public boolean checkAccount(){
        // The check runs on a new thread, so the value returned at the end is whatever
        // isBindAccount held when the thread started; the real outcome is handled in the runnable
        // posted to handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //++++++++++++++++++++++++++++验证账号是否相同++++++++++++++++++++++++++++++++
                    String MAC = RouterUbusManager.getInstance().getRouterXcloudUbusLanIp("00000000000000000000000000000000").getMacaddr();
                    // Removes the colons so the MAC can be compared with the first 12 characters
                    // of a device pid; for example AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
                    while (MAC.contains(":")){
                        int num;
                        if (MAC.indexOf(":")>0) {
                            num = MAC.indexOf(":");
                        } else {
                            num = 1;
                        }
                        MAC = MAC.substring(0, num) + MAC.substring(num + 1, MAC.length());
                    }
                    // Fetches all devices of the logged-in account; the loop stops at the first
                    // pid whose first 12 characters equal the colon-free MAC.
                    List<DeviceResponseModel.DeviceModel> mDeviceList = RemoteDownloadAPI.GetDeviceList(API_CommonCode.SearchDeviceType.ALL, mAccess_token).getPeerList();
                    for (int i = 0; i < mDeviceList.size(); i ++) {
                        if (mDeviceList.get(i).getPid().substring(0, 12).equals(MAC)) {
                            isBindAccount = true;
                            break;
                        }
                    }
                    // Back on the main thread: a match opens XunleiActivity, otherwise the stored
                    // token is set to empty so the next launch takes the login path, and the
                    // activity closes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isBindAccount) {
                                intent2XunleiActivity();
                            } else {
                                Toast.makeText(getApplicationContext(), "迅雷已绑定，请先解绑迅雷账号", Toast.LENGTH_LONG).show();
                                mLib.setAccess_token("");
                                finish();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure here, including a pid shorter than 12 characters, is only
                    // printed, so no toast or navigation follows and the activity stays open.
                    e.printStackTrace();
                }
            }
        }).start();
        return isBindAccount;
    }

    /**
     * 执行注册或跳转操作
     * */
    public void checkXCloud() {
        // Called on the main thread from onCreate or the handler. A bound router with a reused
        // token navigates at once, a bound router after a fresh login goes through checkAccount,
        // and an unbound router is bound with the activation code from the router response.
        try {
            GetXunleiInfoResponse response = mUbusManager.getXunleiActivityKey();
            response.isBind_ok();
            if (response.isBind_ok() && mState == RELOGIN_STATE) {//说明路由器已经绑定
                intent2XunleiActivity();
            } else if (response.isBind_ok() && mState == LOGIN_STATE) {
                checkAccount();
            } else {
                // The activation code is kept in a field so the worker thread can pass it to
                // SetDeviceBind with the current token.
                active_key = response.getActivity_code();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RemoteDownloadAPI.SetDeviceBind(mAccess_token, "Newifi", active_key);
                            ThreadUtils.runOnUIThread(handler, new Runnable() {
                                @Override
                                public void run() {
                                    intent2XunleiActivity();
                                }
                            });
                        } catch (Exception e) {
                            // A bind failure shows its toast and finishes through handler, so both
                            // happen on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "迅雷绑定设备失败，请重试", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Failures reading the router state are only printed; the activity then stays on
            // screen without navigating.
            e.printStackTrace();
        }
    }

    /**
     * 跳转迅雷
     * */
    public void intent2XunleiActivity() {
        Intent intent = new Intent(this, XunleiActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so going back from
        // XunleiActivity does not return here.
        finish();
    }

    private void init() {
        webView = (WebView) findViewById(R.id.xunlei_login_webview);
        try {
            // If building the login URL throws, the lines after it are skipped: url stays null and
            // the WebView keeps its default client and settings.
            url = RemoteDownloadAPI.Get_Xunlei_Auth_Login_Url();
            webView.getSettings().setJavaScriptEnabled(true);
			// The cache is cleared and disabled so the login page is always fetched fresh instead
			// of being served from a stored copy.
			webView.clearCache(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new JdWebViewClient());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private class JdWebViewClient extends WebViewClient {

        private Timer LoadTimer;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {// 开始载入页面
            super.onPageStarted(view, url, favicon);
            // With no network the load is stopped at once and a toast is shown; onPageFinished
            // repeats the same check.
            if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                webView.stopLoading();
                Toast.makeText(XunleiLoginActivity.this, R.string.camera_net_off_text,
                Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                webView.stopLoading();
                Toast.makeText(XunleiLoginActivity.this, R.string.camera_net_off_text,
                Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Intercepts the redirect to the remote API host that carries the authorization code;
            // returning true keeps the WebView from loading it, and any other URL returns false so
            // it loads normally.
            if (url.contains("http://api.yuancheng.xunlei.com")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The code query parameter is exchanged for a token off the main
                            // thread; the token is stored in the library, persisted with
                            // SaveSetting and published to Global before handler is messaged, so
                            // checkXCloud sees it.
                            String code = HttpHelper.GetUrlParaValue(url, "code");
                            mAccess_token = RemoteDownloadAPI.Get_AccessToken(code).getAccess_token();
                            Log.d("xunlei","accesstoken received");
                            mLib.setAccess_token(mAccess_token);
                            RemoteDownloadAPI.SaveSetting(getApplicationContext());
                            Global.setXunleiAccessToken(mAccess_token);
                            handler.sendMessage(new Message());
                        } catch (Exception e) {
                            // If the exchange fails, the error is only printed and the WebView
                            // stays where it was with no further step.
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            }
            return false;
        }
    }
}
