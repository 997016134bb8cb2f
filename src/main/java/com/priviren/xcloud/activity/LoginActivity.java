/*
 * Runs the login screen. onCreate fills the name and password fields, either from intent extras or
 * from the last logged-in user and its stored setting. onClick checks the input and starts a
 * LoginThread, which encrypts a plain password, calls ConnectionUtil.login and posts the result
 * back through mHandler. On success the user goes to the configuration wizard or MainActivity, and
 * on any failure doFailed shows a retry dialog. The loadingDialog field is shared: the click
 * handler shows it and the posted result dismisses it, while the two SQLite helpers live from
 * onCreate to onDestroy.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnUserLoginEndListener;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;

/**
 * Acts as the click listener for every button on the screen, and onClick dispatches on the clicked
 * view's id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText userNameEditText;
    private EditText passwordEditText;

    private Button loginBtn;
    private TextView forgivePasswordTextView;
    private ImageButton connectDeviceBtn;
    private ImageButton userNameClearImageBtn;
    private ImageButton passwordClearImageBtn;
    
    /**
     * Replaced on each login click that passes validation; the posted login result dismisses
     * whichever dialog this field holds at that moment.
     */
    private ProgressDialog loadingDialog;
    
    /**
     * Opened in onCreate and closed in onDestroy; doSuccess uses its own separate UserSqliteHelper
     * instead.
     */
    private UserSqliteHelper userSqliteHelper;
    private SettingSqLiteHelper settingSqLiteHelper;
    
    private Resources resources;
    /**
     * Kept so that a click while the thread is still alive only shows the loading dialog again and
     * does not start a second login.
     */
    private LoginThread loginThread;

    /**
     * Intent extra keys read in onCreate; passing a user name here stops the last logged-in user
     * from overwriting the fields.
     */
    public static final String EXTRA_USER_NAME = "userName";
    public static final String EXTRA_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.login_layout_new);
        super.onCreate(savedInstanceState);
        
        this.resources = this.getResources();
        topTitleTxv.setVisibility(View.GONE);
        topRightBtn.setText(R.string.login_register);
        topRightBtn.setVisibility(View.VISIBLE);
        topRightBtn.setOnClickListener(this);
        
        userNameEditText = (EditText) findViewById(R.id.userName);
        passwordEditText = (EditText) findViewById(R.id.password);
        userNameClearImageBtn = (ImageButton) findViewById(R.id.userNameClearBtn);
        passwordClearImageBtn = (ImageButton) findViewById(R.id.passwordClearBtn);
        
        loginBtn = (Button) findViewById(R.id.loginBtn);
        forgivePasswordTextView = (TextView) findViewById(R.id.forgivePasswordTitle);
        forgivePasswordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        connectDeviceBtn = (ImageButton) findViewById(R.id.connectDeviceBtn);
        
        // Sets the clear buttons to match the initial field contents; the watchers added below
        // keep them in step after every later edit, including setText calls.
        if (TextUtils.isEmpty(userNameEditText.getText().toString()))
        	userNameClearImageBtn.setVisibility(View.INVISIBLE);
        else
        	userNameClearImageBtn.setVisibility(View.VISIBLE);
        
        if (TextUtils.isEmpty(passwordEditText.getText().toString()))
        	passwordClearImageBtn.setVisibility(View.INVISIBLE);
        else
        	passwordClearImageBtn.setVisibility(View.VISIBLE);
        
        userNameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the user name also empties the password, so a password is never left in
				// the form without a name.
				if (TextUtils.isEmpty(userNameEditText.getText().toString()))
        		{
					passwordEditText.setText("");
					userNameClearImageBtn.setVisibility(View.INVISIBLE);
        		}
				else
					userNameClearImageBtn.setVisibility(View.VISIBLE);
			}
        });
        
        passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(passwordEditText.getText().toString()))
        		{
					passwordClearImageBtn.setVisibility(View.INVISIBLE);
        		}
				else
					passwordClearImageBtn.setVisibility(View.VISIBLE);
			}
        });
        
        loginBtn.setOnClickListener(this);
        forgivePasswordTextView.setOnClickListener(this);
        connectDeviceBtn.setOnClickListener(this);
        userNameClearImageBtn.setOnClickListener(this);
        passwordClearImageBtn.setOnClickListener(this);
        
        userSqliteHelper = new UserSqliteHelper(this);
        settingSqLiteHelper = new SettingSqLiteHelper(this);

        // Extras are applied before the stored user is consulted, and setting text here fires the
        // watchers above, which show the clear buttons.
        Intent intent = getIntent();

        String userName = null;
        if (intent != null) {
            userName = intent.getStringExtra(EXTRA_USER_NAME);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            
            if (userName != null) {
            	userNameEditText.setText(userName);
            }

            if (password != null) {
            	passwordEditText.setText(password);
            }
        }

        // The last logged-in user fills the form only when the intent gave no user name, and its
        // password is filled only if that user's setting has remember-login on.
        User user = userSqliteHelper.getLastLoginUser();

        if (user != null) {
            Setting setting = settingSqLiteHelper.getSettingById(user.getId());

            // A user with no stored setting gets a default one carrying the user's id, which is
            // made global and saved so the next lookup finds it.
            if (setting == null) {
                setting = SettingUtil.newDefaultSetting();
                setting.setId(user.getId());
                Global.getInstance().setSetting(setting);
                settingSqLiteHelper.saveSetting(setting);
            }

            if (userName == null) {
            	userNameEditText.setText(user.getUserName());
                if (setting.isRememberLogin()) {
                	passwordEditText.setText(user.getPassword());
                }
            }
        }

    }

    public void onClick(View v) {
    	
        switch (v.getId()) {
        
        case R.id.topRightBtn:
        	Intent intent = new Intent();
			intent.setClass(this, RegisterUserActivity.class);
			startActivity(intent);
			break;
			
        case R.id.userNameClearBtn:
        	userNameEditText.setText("");
			passwordEditText.setText("");
        	userNameEditText.requestFocus();
        	break;
        	
        case R.id.passwordClearBtn:
        	passwordEditText.setText("");
        	passwordEditText.requestFocus();
        	break;
        
        case R.id.forgivePasswordTitle:
        	Intent retrievePasswordIntent = new Intent();
        	retrievePasswordIntent.setClass(this, RetrievePasswordActivity.class);
			startActivity(retrievePasswordIntent);
			break;
			
        case R.id.loginBtn:

            // The checks run in order, and each failure shows a toast and leaves the switch:
            // storage card, empty name, empty password, then password length.
            if (!FileUtil.isAvaiableSDCard()) {
                Toast.makeText(this, R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT).show();
                break;
            }

            String name = userNameEditText.getText().toString().trim();
             
            String password = passwordEditText.getText().toString().trim();

            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, R.string.login_username_not_be_none, Toast.LENGTH_LONG).show();
                break;
            }

            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.login_password_not_be_none, Toast.LENGTH_SHORT).show();
                break;
            }
            
            // The trimmed name is lower-cased before login, so " Alice " is sent as "alice".
            name = name.toLowerCase();

            // Only plain-text passwords are checked for length; stored ones are already encrypted
            if (!PasswordUtils.isEncryptionPassword(password)) {
                // Both bounds are inclusive: "abc" (3 characters) is rejected, while a 6- or
                // 16-character password passes, and the message is formatted with 6 and 16.
                if (password.length() < 6 || password.length() > 16) {
                    String format = getString(R.string.login_password_invalid);
                    String passwordInvalidTip = String.format(format, 6, 16);
                    Toast.makeText(this, passwordInvalidTip, Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            NetworkType networkType = Global.getInstance().getNetworkType();

            // With no network the failure dialog appears at once and no thread is started.
            if (networkType == NetworkType.NETWORK_TYPE_NONE) {
                doFailed(getString(R.string.login_network_error_tip));
            }
            else {
                // Only one LoginThread runs at a time. If one is still alive, only the loading
                // dialog is shown again, and the running thread's result will dismiss it.
                if (loginThread == null || !loginThread.isAlive()) {
                	loadingDialog = ProgressDialog.show(this, "", resources.getString(R.string.login_logging_on));
                	loadingDialog.setCancelable(true);
                    loginThread = new LoginThread(name, password);
                    loginThread.start();
                }
                else {
                	loadingDialog = ProgressDialog.show(this, "", resources.getString(R.string.login_logging_on));
                	loadingDialog.setCancelable(true);
                }
            }
            break;

        case R.id.connectDeviceBtn:
            Intent intent1 = new Intent(LoginActivity.this, XCloudNeighborActivity.class);
            startActivity(intent1);
            break;

        }

    }

    /**
     * Runs the login request on its own thread and hands the result to mHandler for the screen
     * updates.
     */
    private class LoginThread extends Thread {
        private String userName;
        private String password;

        /**
         * The login result is handled only while this stays true; disable() clears it.
         */
        private boolean isValidate = true;

        public LoginThread(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void run() {
            // A value that is already in encrypted form is passed on unchanged, so it is not
            // encrypted a second time.
            if (!PasswordUtils.isEncryptionPassword(password)) {
                password = PasswordUtils.encryptionPassword(password);
            }
            ConnectionUtil.login(LoginActivity.this, userName, password, new OnUserLoginEndListener() {
                @Override
                public void onUserLoginEnd(final LoginResult loginResult, User loginUser) {
                    if (isValidate) {
                        // The callback posts through mHandler so that the dialog and activity
                        // calls below run on that handler's thread rather than on the callback's.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Dismissed before any outcome is handled, so the retry dialog
                                    // or the next activity is not covered by it.
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }

                                    // This generic message is used for FAILED_OTHER and for any
                                    // result not listed; every other failure replaces it with a
                                    // more specific tip.
                                    String failedTip = getString(R.string.login_failed);

                                    switch (loginResult) {
                                        case SUCCESS:
                                            doSuccess();
                                            break;
                                        case FAILED_USERNAME_PASSWORD_ERROR:
                                            failedTip = getString(R.string.login_username_password_error_tip);
                                            doFailed(failedTip);
                                            break;
                                        case FAILED_NO_DEVICE:
                                            failedTip = getString(R.string.login_no_device_tip);
                                            doFailed(failedTip);
                                            break;
                                        case FAILED_CONNECT_DEVICE:
                                            failedTip = getString(R.string.login_connect_device_error_tip);
                                            doFailed(failedTip);
                                            break;
                                        case FAILED_NET_ERROR:
                                            failedTip = getString(R.string.login_network_error_tip);
                                            doFailed(failedTip);
                                            break;
                                        case FAILED_NO_FREE_TIME:
                                        	failedTip = getString(R.string.login_failed_pc_no_free_time_tip);
                                            doFailed(failedTip);
                                            break;
                                        case FAILED_OTHER:
                                            doFailed(failedTip);
                                            break;
                                        default:
                                            doFailed(failedTip);
                                            break;
                                    }
                                }
                                catch (Exception e) {
                                    // Any exception while handling the result is only printed, and
                                    // no dialog or navigation follows.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }

        private void doSuccess() {
            // A successful login without a connected device still goes ahead, but a warning toast
            // is shown first.
            if (!Global.getInstance().isConnected()) {
                Toast.makeText(LoginActivity.this, R.string.login_success_no_connected_tip, Toast.LENGTH_LONG).show();
            }
            
            XCloudNeighborActivity.clearXCloudNeighborDeviceList();

            UserSqliteHelper helper = null;

            try {
                // A fresh helper is used here and is closed in finally whenever it was created,
                // separately from the activity's own helpers.
                helper = new UserSqliteHelper(LoginActivity.this);

                User user = helper.getLastLoginUser();

                // First login with a connected device opens the configuration wizard
                if (user != null && user.getLoginTimer() == 1 && Global.getInstance().isConnected()) {
                    Intent intent = new Intent(LoginActivity.this, ConfigurationWizardActivity.class);
                    startActivity(intent);

                    finish();
                }
                else {
                    // When connected, MainActivity gets the extra show=showPC; both branches call
                    // finish, so pressing back does not return to this screen.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                    if (Global.getInstance().isConnected()) {
                        intent.putExtra("show", "showPC");
                    }
                    
                    startActivity(intent);
                    finish();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }

        public void disable() {
            isValidate = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen while Global holds no user starts a tourist login before the normal
        // back handling.
        User user = Global.getInstance().getUser();
        if (user == null) {
            ConnectionUtil.touristLogin(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the two helpers that onCreate opened.
        userSqliteHelper.close();
        settingSqLiteHelper.close();
    }

    /**
     * Builds a dialog with the given tip, a retry button and a cancel button.
     */
    private void doFailed(String failedTip) {
        AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);

        builder.setTitle(R.string.dialog_title);
        builder.setMessage(failedTip);

        builder.setPositiveButton(R.string.login_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry replays the whole click path, so validation, the network check and the
                // single-thread check all run again.
                loginBtn.performClick();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is shown only while the activity is not finishing, so it is never attached to
        // a closing window.
        if (LoginActivity.this != null && !LoginActivity.this.isFinishing()) {
            builder.create().show();
        }
    }

}
