/*
 * Shows the logged-in user's account, online status, connected device and network, and lets the
 * user toggle remember-login, switch user or open password change. loadData fills the views from
 * Global on every onResume, and again on the UI thread whenever LongConnectManager reports a cut
 * connection. The remember-login toggle edits a settings clone, which onPause writes back to
 * Global and the database only if it differs from the value loadData captured. Switching user, or
 * finding no user, runs loginOut: it logs off on a worker thread, waits for uploads and downloads
 * to stop, then opens LoginActivity.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.services.impl.LongConnectManager;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.LoginActivity;
import com.priviren.xcloud.widget.expand.XAlertDialog;

/**
 * 用户信息Activity
 * 
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, LongConnectManager.OnConnectionCutListener {
    private Context context;
    private Global global;
    private TextView userAccountTxv, networkTxv, isOnlineTxv, deviceNameTxv;
    private ImageButton rememberLoginBtn;
    private RelativeLayout changeUserLayout, changePasswordLayout;
    private Setting setting;
    /**
     * Remember-login value captured by loadData; onPause compares the setting against it to decide
     * whether to save.
     */
    private boolean tempIsRemember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and initView then binds views from it; global
        // and context are assigned only afterwards, and initView uses neither.
        setContentView(R.layout.user_info_layout);
        super.onCreate(savedInstanceState);
        this.initView();
        global = Global.getInstance();
        context = this;
        // Registered for the activity's lifetime; onDestroy removes it.
        LongConnectManager.registerOnConnectionCutListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here also resets tempIsRemember to the current stored value each time the
        // screen returns.
        loadData();
    }

    private void initView() {
        topTitleTxv.setText(R.string.setting_user_info);
        userAccountTxv = (TextView) findViewById(R.id.userAccountTxv);
        networkTxv = (TextView) findViewById(R.id.networkTxv);
        isOnlineTxv = (TextView) findViewById(R.id.isOnlineTxv);
        deviceNameTxv = (TextView) findViewById(R.id.deviceNameTxv);
        rememberLoginBtn = (ImageButton) findViewById(R.id.rememberLoginBtn);
        rememberLoginBtn.setOnClickListener(this);
        
        changeUserLayout = (RelativeLayout) findViewById(R.id.changeUserLayout);
        changePasswordLayout = (RelativeLayout) findViewById(R.id.changePasswordLayout);
        changeUserLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
    }

    private void loadData() {
        User user = global.getUser();
        // No user in Global means the session is gone: a tip toast, then loginOut to return to the
        // login screen.
        if (user == null) {
            Toast.makeText(UserInfoActivity.this, R.string.setting_user_offline_tip, Toast.LENGTH_SHORT)
                    .show();
            loginOut();
        } else {
            String userName = user.getUserName();
            boolean isOnline = user.isOnline();
            String onLineStr = resources.getString(R.string.user_online);;
            if (!isOnline) {
                onLineStr = resources.getString(R.string.user_offline);
            }
            userAccountTxv.setText(userName);
            isOnlineTxv.setText(onLineStr);
            if (global.isConnected()) {
                deviceNameTxv.setText(global.getLastLoginDeviceName(this));
            } else {
                deviceNameTxv.setText(R.string.user_cnn_device_is_null);
            }

            //加载setting
            setting = global.getSettingClone();
            if (setting != null) {
                NetworkType networkType = global.getNetworkType();
                String networkName = SystemUtil.getNetworkName(this);
                // When the name is the literal "unknow", the label is set only for
                // NETWORK_TYPE_NET, as mobile network; for any other type the text keeps whatever
                // it showed before.
                if ("unknow".equals(networkName)) {
                    if (NetworkType.NETWORK_TYPE_NET.equals(networkType)) {
                        networkTxv.setText(getString(R.string.mobile_network));
                    }
                } else {
                    networkTxv.setText(networkName);
                }
                // Snapshot taken before any toggle; a toggle flipped twice ends equal to it, and
                // nothing is saved.
                tempIsRemember = setting.isRememberLogin();
                this.setChecked(rememberLoginBtn, tempIsRemember);
            }
        }
    }

    /**
     * The checked state is shown only through the background drawable; the button holds no checked
     * state of its own.
     */
    private void setChecked(ImageButton imageButton, boolean flag) {
        if (flag) {
            imageButton.setBackgroundResource(R.drawable.setting_choose_btn_bg);
        } else {
            imageButton.setBackgroundResource(R.drawable.setting_unchoose_btn_bg);
        }
    }

    private void showChangeUserDialog(Context context) {
        if (context != null) {
            User user = global.getUser();
            if (user == null) {
                Toast.makeText(UserInfoActivity.this, R.string.setting_user_offline_tip, Toast.LENGTH_SHORT)
                        .show();
                loginOut();
            } else {
                String userName = user.getUserName();
                // Tourists see the tourist label instead of their user name in the confirmation.
                if(Global.getInstance().isTourist()){
                    userName = resources.getString(R.string.tourist);
                }
                String str = resources.getString(R.string.app_change_user_msg);
                XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
                builder.setMessage(str + userName);
                builder.setTitle(R.string.app_change_user_title);
                builder.setPositiveButton(R.string.app_ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loginOut();
                    }
                });

                builder.setNegativeButton(R.string.app_cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                if(this != null && !isFinishing()){
                    builder.create().show();
                }
            }
        }
    }

    private void loginOut() {
        // The progress dialog stays up until the worker thread has logged off and the transfers
        // have stopped.
        final ProgressDialog loginOutDialog = ProgressDialog.show(this, null,
                getString(R.string.global_operating));
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                User user = global.getUser();
                String userName = "";
                if (user != null) {
                    // Tourists keep an empty name, so the login screen opens without a prefilled
                    // account.
                    if(!global.isTourist())
                        userName = user.getUserName(); // 用户名
                }
                final String finalUserName = userName;
                
                // Log off, then poll both queue managers every 50 ms until neither reports a
                // transfer in progress.
                ConnectionUtil.unLogin(context);
                // 等待上传和下载停止
                while (UploadQueueManager.isUploading() || DownloadQueueManager.isDownloading()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Dismissing the dialog and starting the activity go through runOnUiThread because
                // this code runs on the worker thread. LoginActivity receives the saved name and
                // an empty password, and this activity is not finished here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loginOutDialog != null && loginOutDialog.isShowing()) {
                            loginOutDialog.dismiss();
                        }
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("userName", finalUserName); // 传用户名
                        intent.putExtra("password", ""); // 传空密码
                        context.startActivity(intent);
                    }
                });
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rememberLoginBtn:
                // Tourists cannot change remember-login; for others the clone is flipped and
                // redrawn here, but it is saved only in onPause.
                if(!global.isTourist()){
                    // setting stays null if loadData found no user or Global returned no clone,
                    // and the click is then ignored.
                    if (setting == null) {
                        break;
                    }
                    boolean checked = setting.isRememberLogin();
                    checked = !checked; // 反选
                    setting.setRememberLogin(checked);
                    setChecked(rememberLoginBtn, checked);
                }else{
                    Toast.makeText(this, R.string.tourist_cant_dothis, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.changeUserLayout:
                showChangeUserDialog(this);
                break;
            case R.id.changePasswordLayout:
                // Password change is likewise refused for tourists.
                if(!global.isTourist()){
                    Intent intent = new Intent(this, ChangePasswordActivity.class);
                    startActivity(intent);
                }else{
                    Toast.makeText(this, R.string.tourist_cant_dothis, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!global.isTourist()){
            if (setting != null) {
                // Assumed changed until the stored flag matches the snapshot. For example, with
                // the snapshot false and one toggle to true, hasChange stays true and the save
                // runs.
                boolean hasChange = true;
                if (setting != null && setting.isRememberLogin() == tempIsRemember) {
                    hasChange = false;
                }
                if(hasChange){
                    try {
                        // 保存记住密码的设置
                        global.setRememberLogin(setting.isRememberLogin());
                        long id = SettingUtil.getInstance(this).updateSettingById(setting); // 保存到数据库中
                        Log.i("xCloud", "UserInfoActivity save Setting  id = " + id +", setting is" + setting);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        LongConnectManager.unregisterOnConnectionCutListener(this);
        super.onDestroy();
    }
    
    @Override
    public void onConnectionCut() {
        // The callback may arrive off the UI thread, so loadData, which touches views, is posted
        // with runOnUiThread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }
}
