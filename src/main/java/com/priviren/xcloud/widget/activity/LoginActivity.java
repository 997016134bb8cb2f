/*
 * Runs the login screen: text watchers on the username and password fields keep the clear buttons
 * and the login button's look in step with their contents, and the login button's click handler
 * checks storage, input and network before starting a background LoginThread. That thread encrypts
 * the password when needed and calls ConnectionUtil.login; the result arrives in a listener that
 * moves to the UI thread and either keeps the user here with a toast or retry dialog, or opens
 * MainActivity in a mode chosen from the result. Two SQLite helpers are opened in onCreate, used
 * to fill the username suggestions, and closed in onDestroy. The loading dialog, the login thread
 * and the wrong-password counter are fields shared by the click handler and the result callback.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.UserConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.AutoCompleteTextViewExp;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 【模块】<br>
 * 登录模块
 * 
 * 【功能】<br>
 * 登录界面，用于登录，或跳转进入注册界面
 */
public class LoginActivity extends BaseXCloudActivity implements View.OnClickListener
{
    /**
     * 用户名输入框
     */
    private AutoCompleteTextViewExp loginUserNameEditText;

    /**
     * 用户名提示信息Adapter
     */
    private AutoCompleteTextViewExp.EmailAdapter<String> loginUserNameEditTextAdapter;

    /**
     * 密码输入框
     */
    private EditText loginPasswordEditText;

    /**
     * 登录按钮
     */
    private Button loginBtn;

    /**
     * 用户名输入框清空按钮
     */
    private ImageButton loginUserNameClearBtn;

    /**
     * 密码输入框清空按钮
     */
    private ImageButton loginPasswordClearBtn;

    /**
     * 忘记密码按钮
     */
    private TextView loginForgetPasswordTextView;

    /**
     * 注册按钮
     */
    private RelativeLayout registerLayout;

    /**
     * 箭头按钮
     */
    private ImageView loginArrowsImg;

    /**
     * 密码错误提示UI<br>
     * 当输入错误密码达到3次时，提示忘记密码
     */
    private TextView loginPasswordErrorTipTextView;

    /**
     * 错误提示输入Layout<br>
     * 用于显示表单校验的错误信息
     */
    private TextView loginTipTextView;

    /**
     * 密码错误次数纪录
     */
    private int passwordErrorTime = 0;

    /**
     * 通用进度条
     */
    private XProgressDialog loadingDialog;

    /**
     * Helper for the sync-device table; it is opened in onCreate and closed in onDestroy, and it
     * is not otherwise read in this class.
     */
    private SyncDeviceSqLiteHelper syncDeviceSqLiteHelper;

    /**
     * Helper for the local user table; getLoginUserNameTipList reads the most recent logins from
     * it, so it must be open before initViews runs.
     */
    private UserSqliteHelper userSqliteHelper;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view is set before super.onCreate, so the layout is already inflated when
        // the superclass's onCreate runs.
        setContentView(R.layout.login_activity);
        super.onCreate(savedInstanceState);

        /*
         * 创建本地数据库Helper
         */
        if (userSqliteHelper == null || userSqliteHelper.isClosed())
        {
            // Each helper is created only when it is missing or closed. Both are created before
            // initViews because the suggestion list built there queries userSqliteHelper; if that
            // helper were null, the query would throw, the catch would swallow it, and the
            // suggestions would be empty.
            userSqliteHelper = new UserSqliteHelper(LoginActivity.this);
        }
        if (syncDeviceSqLiteHelper == null || syncDeviceSqLiteHelper.isClosed())
        {
            syncDeviceSqLiteHelper = new SyncDeviceSqLiteHelper(LoginActivity.this);
        }

        // Views and listeners are wired only after the helpers exist.
        initViews();
    }

    /**
     * Looks up every view, sets the initial tip, button look and clear-button visibility, attaches
     * the suggestion adapter, and registers the text watchers, editor actions and click listeners.
     * The watchers are what keep the button look and clear buttons correct from then on.
     */
    private void initViews()
    {
        topTitleTxv.setText(R.string.login_top_bar_title);

        loginTipTextView = (TextView) findViewById(R.id.loginTipTextView);
        loginForgetPasswordTextView = (TextView) findViewById(R.id.loginForgetPasswordTextView);

        loginUserNameEditText = (AutoCompleteTextViewExp) findViewById(R.id.loginUserNameEditText);
        loginPasswordEditText = (EditText) findViewById(R.id.loginPasswordEditText);

        loginUserNameClearBtn = (ImageButton) findViewById(R.id.loginUserNameClearBtn);
        loginPasswordClearBtn = (ImageButton) findViewById(R.id.loginPasswordClearBtn);

        loginArrowsImg = (ImageView) findViewById(R.id.loginArrowsImg);
        loginPasswordErrorTipTextView = (TextView) findViewById(R.id.loginPasswordErrorTipTextView);

        loginBtn = (Button) findViewById(R.id.loginBtn);

        registerLayout = (RelativeLayout) findViewById(R.id.registerLayout);

        /* 设置初始按钮为非enble状态 */
        showTextTip("");
        // This changes only the button's background and text colour; the button stays clickable,
        // and empty input is actually rejected by checkLoginInfo in onClick.
        setLoginButtonEnable(false);

        loginUserNameEditText.setDropDownBackgroundResource(R.drawable.auto_complete_textview_drop_down_bg);

        loginUserNameEditTextAdapter =
            new AutoCompleteTextViewExp.EmailAdapter<String>(LoginActivity.this,
                R.layout.auto_complete_textview_layout, getLoginUserNameTipList());
        // The suggestions are recent usernames first, then the fixed entries from
        // UserConstant.USER_NAME_TIP_ARRAYS, as built by getLoginUserNameTipList.
        loginUserNameEditText.setAdapter(loginUserNameEditTextAdapter);

        /* 读取输入的账号和密码 */
        String loginUserName = loginUserNameEditText.getText().toString();
        String loginPassword = loginPasswordEditText.getText().toString();

        /* 当输入框中数据不为null的时候，显示清空按钮 */
        /* 当输入框中数据为null的时候，隐藏清空按钮 */
        if (TextUtils.isEmpty(loginUserName))
        {
            // The watchers registered below only fire on later edits, so the clear buttons'
            // starting visibility is set here from the current text.
            loginUserNameClearBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            loginUserNameClearBtn.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(loginPassword))
        {
            loginPasswordClearBtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            loginPasswordClearBtn.setVisibility(View.VISIBLE);
        }

        // login_username_editText的内容改变后进行登录按钮是否有效控制
        loginUserNameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The button looks enabled only when both fields are non-empty. For example, a
                // username "a" with an empty password leaves it disabled, and typing one password
                // character then enables it through the password watcher.
                String userName = loginUserNameEditText.getText().toString();
                if (TextUtils.isEmpty(userName))
                {
                    // Emptying the username also empties the password. That setText fires the
                    // password watcher, which hides the password clear button.
                    loginPasswordEditText.setText("");
                    loginUserNameClearBtn.setVisibility(View.INVISIBLE);
                    // A cleared username resets the wrong-password count and hides the arrow and
                    // forgotten-password hint, so the hint reappears only after three more
                    // failures.
                    passwordErrorTime = 0;
                    loginArrowsImg.setVisibility(View.GONE);
                    loginPasswordErrorTipTextView.setVisibility(View.GONE);
                    setLoginButtonEnable(false);
                }
                else
                {
                    loginUserNameClearBtn.setVisibility(View.VISIBLE);
                    String password = loginPasswordEditText.getText().toString();
                    if (TextUtils.isEmpty(password))
                    {
                        setLoginButtonEnable(false);
                    }
                    else
                    {
                        setLoginButtonEnable(true);
                    }
                }
            }
        });

        // 进行"下一步"按钮的监听
        loginUserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Any editor action on the username field, whatever its actionId, moves focus to
                // the password field, and returning true consumes the action.
                loginPasswordEditText.setFocusable(true);
                loginPasswordEditText.requestFocus();
                return true;
            }
        });

        // login_password_editText的内容改变后进行登录按钮是否有效控制
        loginPasswordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Mirrors the username watcher from the password side, but clearing the password
                // leaves the username and the error count untouched.
                String password = loginPasswordEditText.getText().toString();
                if (TextUtils.isEmpty(password))
                {
                    loginPasswordClearBtn.setVisibility(View.INVISIBLE);
                    setLoginButtonEnable(false);
                }
                else
                {
                    loginPasswordClearBtn.setVisibility(View.VISIBLE);
                    String userName = loginUserNameEditText.getText().toString();
                    if (TextUtils.isEmpty(userName))
                    {
                        setLoginButtonEnable(false);
                    }
                    else
                    {
                        setLoginButtonEnable(true);
                    }
                }
            }
        });

        // 进行登录按钮的监听
        loginPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Both branches call performClick, so every editor action on the password field,
                // IME_ACTION_GO or not, runs the same login path as tapping the button.
                switch (actionId)
                {
                case EditorInfo.IME_ACTION_GO:
                    loginBtn.performClick();
                    break;
                default:
                    loginBtn.performClick();
                    break;
                }
                return true;
            }
        });

        /* 设置监听 */
        loginUserNameClearBtn.setOnClickListener(this);
        // All five targets go to the single onClick below, which tells them apart by view id.
        loginPasswordClearBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        registerLayout.setOnClickListener(this);
        loginForgetPasswordTextView.setOnClickListener(this);
    }

    /**
     * 设置登录按钮是否有效（即是否可用）的状态
     * 
     * @param enable
     *            true 代表有效，false代表无效
     */
    private void setLoginButtonEnable(boolean enable)
    {
        // true gives the normal background with white text; false gives the disabled background
        // and grey-style text colour. The button's enabled flag is never changed here.
        if (enable)
        {
            loginBtn.setBackgroundResource(R.drawable.button_one_bg_public);
            loginBtn.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            loginBtn.setBackgroundResource(R.drawable.button_one_disable);
            loginBtn.setTextColor(getResources().getColor(R.color.button_not_enable_text_color));
        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        // Dispatches clicks by view id. The register and forgotten-password entries only start
        // another activity and leave this one open.
        switch (v.getId())
        {
        case R.id.registerLayout:
            /* 转到注册页面 */
            intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            break;
        // Clearing the username field clears the password too, both directly here and through the
        // username watcher, which also resets the error count.
        case R.id.loginUserNameClearBtn:
            /* 清空登录用户名 */
            loginUserNameEditText.setText("");

            /* 清空登录密码 */
            loginPasswordEditText.setText("");

            /* 使登录用户名获取焦点 */
            loginUserNameEditText.requestFocus();
            break;
        case R.id.loginPasswordClearBtn:
            /* 清空登录密码 */
            loginPasswordEditText.setText("");

            /* 使登录密码获取焦点 */
            loginPasswordEditText.requestFocus();
            break;
        // The login path runs in this order: storage check, read and trim the input, validate it,
        // check the network, show the loading dialog, start the thread, hide the keyboard. Any
        // failed step breaks out before the dialog appears.
        case R.id.loginBtn:
            /* 确保SD卡可用 */
            if (!FileUtil.isAvaiableSDCard())
            {
                XToast.showToast(R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT);
                break;
            }

            /* 读取输入的账号和密码 */
            String loginName = loginUserNameEditText.getText().toString();
            String loginPassword = loginPasswordEditText.getText().toString();

            // Trimming happens before validation, so "  abc  " is checked as "abc" with length 3
            // and is rejected by the 6 to 50 length rule.
            loginName = loginName.trim();
            loginPassword = loginPassword.trim();

            /* 校验输入的账号和密码 */
            if (checkLoginInfo(loginName, loginPassword))
            {
                /* 网络连接状态 */
                if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE)
                {
                    // With no network, the retry dialog is shown at once and no thread is started;
                    // its retry button re-clicks loginBtn and re-runs every check.
                    doFailed(getString(R.string.login_network_error_tip), true);
                    break;
                }

                /* 显示登录中对话框 */
                if (loadingDialog == null || (!loadingDialog.isShowing()))
                {
                    // A new dialog is created only when none is showing, and it cannot be
                    // cancelled, so it stays up until the result callback dismisses it.
                    loadingDialog = XProgressDialog.show(LoginActivity.this, R.string.login_logging_on);
                    loadingDialog.setCancelable(false);
                }

                // While a previous LoginThread is still alive, another click starts nothing new,
                // so repeated taps during a login do not send a second request.
                if (loginThread == null || (!loginThread.isAlive()))
                {
                    loginThread = new LoginThread(loginName, loginPassword);
                    loginThread.start();
                }

                /* 隐藏软键盘 */
                SystemUtil.hideSoftInputMethod(LoginActivity.this);
            }
            break;
        case R.id.loginForgetPasswordTextView:
            /* 进入"忘记密码"Activity */
            intent = new Intent(this, RetrievePasswordActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Closes both helpers opened in onCreate before handing off to the superclass.
        if (userSqliteHelper != null)
        {
            userSqliteHelper.close();
        }

        if (syncDeviceSqLiteHelper != null)
        {
            syncDeviceSqLiteHelper.close();
        }
        super.onDestroy();
    }

    /**
     * There are two overloads: one takes a string resource id and one takes literal text; the
     * empty string is used to clear the tip.
     */
    private void showTextTip(int sourceId)
    {
        loginTipTextView.setText(sourceId);
    }

    private void showTextTip(String msg)
    {
        loginTipTextView.setText(msg);
    }

    private List<String> getLoginUserNameTipList()
    {
        List<String> loginUserNameTipList = new ArrayList<String>();

        try
        {
            // Asks for at most 10 recent users. Null or empty results add nothing, and names are
            // added in the order the helper returns them.
            List<User> lastLoginUserList = userSqliteHelper.getLastLoginUser(10);
            if (lastLoginUserList != null && !lastLoginUserList.isEmpty())
            {
                for (User lastLoginUser : lastLoginUserList)
                {
                    loginUserNameTipList.add(lastLoginUser.getUserName());
                }
            }

            // The fixed entries are always appended after the recent names, with no removal of
            // duplicates.
            for (String tipEmail : UserConstant.USER_NAME_TIP_ARRAYS)
            {
                loginUserNameTipList.add(tipEmail);
            }

            return loginUserNameTipList;
        }
        catch (Exception e)
        {
            // On any exception, the names collected so far are returned. If the query itself
            // fails, that means an empty list and the fixed entries are skipped too.
            e.printStackTrace();
        }

        return loginUserNameTipList;
    }

    private boolean checkLoginInfo(String userName, String password)
    {
        boolean isCheckInfoSuccess = false;
        // Returns true only when both values pass, and writes the reason for the first failing
        // check into the tip view. On success it clears the tip.
        if (TextUtils.isEmpty(userName))
        {
            showTextTip(R.string.login_username_not_be_none);
        }
        else if (TextUtils.isEmpty(password))
        {
            showTextTip(R.string.login_password_not_be_none);
        }
        else
        {
            userName = userName.toLowerCase();
            // A password that PasswordUtils already recognises as encrypted skips the length rule
            // entirely; any other must be 6 to 50 characters inclusive, so 5 or 51 characters fail
            // and 6 or 50 pass.
            boolean isEncryptionPassword = PasswordUtils.isEncryptionPassword(password);
            if (!isEncryptionPassword)
            {
                /* 未加密的密码长度需在6到50之间 */
                if (password.length() < 6
                    || password.length() > 50)
                {
                    // The limits 6 and 50 are inserted into the login_password_invalid format
                    // string so that the message matches the rule above.
                    String passwordInvalidTip =
                        String.format(
                            getString(R.string.login_password_invalid),
                            6, 50);
                    showTextTip(passwordInvalidTip);
                }
                else
                {
                    isCheckInfoSuccess = true;
                    showTextTip("");
                }
            }
            else
            {
                isCheckInfoSuccess = true;
                showTextTip("");
            }
        }

        return isCheckInfoSuccess;
    }

    private void doFailed(String failedTip, boolean isShowRetryDialog)
    {
        // With isShowRetryDialog true, the failure goes into a dialog whose positive button
        // re-clicks loginBtn; with false, it is a short toast and the user stays on the form.
        if (isShowRetryDialog)
        {
            XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setMessage(failedTip);
            // Retry goes through performClick, so every check in onClick runs again, including the
            // network check, rather than reusing the previous thread's values.
            builder.setPositiveButton(R.string.login_retry, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    /* 重新登录 */
                    loginBtn.performClick();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();
                }
            });

            // The dialog is shown only while the activity is not finishing, so a result that
            // arrives during shutdown produces no dialog.
            if (LoginActivity.this != null && !LoginActivity.this.isFinishing())
            {
                builder.create().show();
            }
        }
        else
        {
            XToast.showToast(failedTip, Toast.LENGTH_SHORT);
        }
    }

    private LoginThread loginThread;

    /**
     * Background login worker. run() prepares the password and calls ConnectionUtil.login; the
     * listener it passes moves the result to the UI thread, and the outcome is handled there
     * through doSuccess or the outer doFailed.
     */
    private class LoginThread extends Thread
    {
        private String userName;

        private String password;

        /**
         * When this is false, the listener ignores the result: it does not dismiss the dialog,
         * count errors or navigate.
         */
        private boolean isValidate = true;

        public LoginThread(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void run()
        {
            /* 验证密码是否加密，若没加密就进行加密*/
            boolean isEncryptionPassword = PasswordUtils.isEncryptionPassword(password);
            // The password is encrypted only when PasswordUtils does not already recognise it as
            // encrypted, so an already-encrypted value is passed through unchanged.
            if (!isEncryptionPassword)
            {
                password = PasswordUtils.encryptionPassword(password);
            }

            // The last-used device key from the global state is passed to login together with the
            // two boolean flags at the end of the call.
            String synPCDeviceKey = global.getLastLoginDeviceKey();
            ConnectionUtil.login(LoginActivity.this, userName, password,
                new OnUserAutoLoginAndConnectEndListener()
                {

                    @Override
                    public void onUserAutoLoginAndConnectEnd(final LoginResult loginResult, final User user)
                    {
                        // The result is checked against isValidate before anything is posted, and
                        // all view and dialog work then happens inside runOnUiThread.
                        if (isValidate)
                        {
                            /* UI线程中执行 */
                            runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The loading dialog is dismissed first, for every result,
                                        // so no branch below leaves it on screen.
                                        if (loadingDialog != null && loadingDialog.isShowing())
                                        {
                                            loadingDialog.dismiss();
                                        }

                                        switch (loginResult)
                                        {
                                        case SUCCESS_AND_CONNECTED:/* 登录成功并且连接到设备 */
                                            String loginSuccessTip = "";
                                            try
                                            {
                                                // The tip is formatted with the connected device's
                                                // name. If that lookup throws, the catch leaves the
                                                // tip empty and skips the settings update, so
                                                // doSuccess proceeds with no toast.
                                                loginSuccessTip =
                                                    getString(R.string.connected_to_device_tip,
                                                        global.getCurConnectedDevice().getName());
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            doSuccess(loginSuccessTip, loginResult);
                                            break;
                                        /* 登录成功，但没有连接到设备 */
                                        case SUCCESS_NOT_CONNECTED:
                                            // Login without a connection shows a fixed tip and
                                            // saves the settings clone; a failed save is printed
                                            // and navigation still happens.
                                            String success = getString(R.string.login_success_no_connected_tip);
                                            try
                                            {
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            doSuccess(success, loginResult);

                                            break;
                                        /* 登录成功，正在连接到设备 */
                                        case SUCCESS_AND_CONNECTING:
                                            try
                                            {
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            // A null tip means doSuccess shows no toast for this
                                            // result.
                                            doSuccess(null, loginResult);
                                            break;
                                        case FAILED_USERNAME_PASSWORD_ERROR:/* 用户名或密码错误 */
                                            // Each wrong username or password adds one. From the
                                            // third failure on, the arrow and forgotten-password
                                            // hint are shown, and the isShown check avoids setting
                                            // them again; failures one and two give only the
                                            // toast.
                                            passwordErrorTime += 1;
                                            if (passwordErrorTime >= 3)
                                            {
                                                if (!loginArrowsImg.isShown())
                                                {
                                                    loginArrowsImg.setVisibility(View.VISIBLE);
                                                    loginPasswordErrorTipTextView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            doFailed(getString(R.string.login_username_password_error_tip), false);
                                            break;

                                        case FAILED_NO_DEVICE:/* 登录成功，用户没绑定设备 */
                                            try
                                            {
                                                // Here and in the FAILED_CONNECT_DEVICE,
                                                // FAILED_NO_FREE_TIME and FAILED_MULTI_ONLINE_DEVICE
                                                // branches, remember-login is switched on before the
                                                // settings clone is saved, because the account
                                                // itself was accepted.
                                                global.setRememberLogin(true);

                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                            String succesNoDeviceTip =
                                                getString(R.string.login_success_no_connected_tip);
                                            doSuccess(succesNoDeviceTip, loginResult);
                                            break;
                                        case FAILED_CONNECT_DEVICE:/* 登录成功，但连接设备失败 */
                                            try
                                            {
                                                global.setRememberLogin(true);
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                            String succesFaildConnectDeviceTip =
                                                getString(R.string.login_success_faild_to_connect_device_tip);
                                            doSuccess(succesFaildConnectDeviceTip, loginResult);
                                            break;
                                        case FAILED_NET_ERROR:/* 连接服务器错误 */
                                            doFailed(getString(R.string.login_network_error_tip), true);
                                            break;
                                        case FAILED_NO_FREE_TIME:/* 用户登录失败，PC端设备无空闲时间 */
                                            try
                                            {
                                                // This result also saves the remembered login, but
                                                // it ends in a toast through doFailed, so the user
                                                // stays on this screen.
                                                global.setRememberLogin(true);
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            doFailed(getString(R.string.login_failed_pc_no_free_time_tip), false);
                                            break;
                                        case FAILED_MULTI_ONLINE_DEVICE:/* 登录成功时，用户在多台相同设备同时在线时 */
                                            try
                                            {
                                                global.setRememberLogin(true);
                                                SettingUtil.getInstance(LoginActivity.this).updateSettingById(
                                                    global.getSettingClone());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            // This result is treated as a login: it goes to
                                            // doSuccess with no toast.
                                            doSuccess(null, loginResult);
                                            break;
                                        // FAILED_NET_ERROR and every result not listed above offer
                                        // the retry dialog instead of a toast.
                                        default:/* 登录失败 */
                                            doFailed(getString(R.string.login_failed), true);
                                            break;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }, synPCDeviceKey, false, true);
        }

        /**
         * Runs on the UI thread because it is only called from the Runnable above. If a live
         * MainActivity is already open, it is switched to a new mode; otherwise a new MainActivity
         * is started and this screen finishes.
         */
        private void doSuccess(String successTip, LoginResult loginResult)
        {
            /* 弹出信息提示 */
            if (!TextUtils.isEmpty(successTip))
            {
                XToast.showToast(successTip, Toast.LENGTH_LONG);
            }

            MainActivity mainActivity = null;
            // The first MainActivity in the global list that is not finishing is used, and the
            // loop stops there.
            List<Activity> activityList = global.getActivityList();
            for (Activity activity : activityList)
            {
                if (activity instanceof MainActivity && !activity.isFinishing())
                {
                    mainActivity = (MainActivity) activity;
                    break;
                }
            }

            if (mainActivity != null && !mainActivity.isFinishing())
            {
                // Only SUCCESS_AND_CONNECTED gives MODE_MAIN_APP; every other result, including
                // the default, maps to MODE_MAIN_DEVICE.
                MainActivity.ShowMode mode = MainActivity.ShowMode.MODE_MAIN_APP;
                switch (loginResult)
                {
                case SUCCESS_AND_CONNECTED:/* 登录成功并且连接到设备 */
                    mode = MainActivity.ShowMode.MODE_MAIN_APP;
                    break;
                case SUCCESS_NOT_CONNECTED:/* 登录成功，但没有连接到设备 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                case SUCCESS_AND_CONNECTING:/* 登录成功，正在连接到设备 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                case FAILED_NO_DEVICE:/* 登录成功，用户没绑定设备 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                case FAILED_CONNECT_DEVICE:/* 登录成功，但连接设备失败 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                case FAILED_MULTI_ONLINE_DEVICE:/* 登录成功时，用户在多台相同设备同时在线时 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                default:/* 登录失败 */
                    mode = MainActivity.ShowMode.MODE_MAIN_DEVICE;
                    break;
                }

                // exitAllAcitivty is given MainActivity and ShareHandleActivity before the found
                // MainActivity is told its new mode.
                exitAllAcitivty(MainActivity.class, ShareHandleActivity.class);

                mainActivity.setShowModeAndRefreshUIOnUI(mode);
            }
            else
            {
                // Without a live MainActivity, the mode goes in the "showMode" extra: "showApp"
                // only for SUCCESS_AND_CONNECTED and "showDevice" otherwise. SUCCESS_NOT_CONNECTED
                // falls into the default and also gets "showDevice".
                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                switch (loginResult)
                {
                case SUCCESS_AND_CONNECTED:/* 登录成功并且连接到设备 */
                    mainIntent.putExtra("showMode", "showApp");
                    break;
                case SUCCESS_AND_CONNECTING:/* 登录成功，正在连接到设备 */
                    mainIntent.putExtra("showMode", "showDevice");
                    break;
                case FAILED_NO_DEVICE:/* 登录成功，用户没绑定设备 */
                    mainIntent.putExtra("showMode", "showDevice");
                    break;
                case FAILED_CONNECT_DEVICE:/* 登录成功，但连接设备失败 */
                    mainIntent.putExtra("showMode", "showDevice");
                    break;
                case FAILED_MULTI_ONLINE_DEVICE:/* 登录成功时，用户在多台相同设备同时在线时 */
                    mainIntent.putExtra("showMode", "showDevice");
                    break;
                default:/* 登录失败 */
                    mainIntent.putExtra("showMode", "showDevice");
                    break;
                }

                // Only this branch finishes LoginActivity. In the branch above, this screen is
                // left to the exitAllAcitivty call.
                startActivity(mainIntent);
                finish();
            }
        }

        /**
         * Sets isValidate to false so that any later result from this thread's login is dropped
         * without touching the UI.
         */
        public void disable()
        {
            this.isValidate = false;
        }
    }

}
