/*
 * Collects an account name and password, checks them locally, and registers the account on a
 * background RegisterThread. The send button is enabled only while the agreement box is checked,
 * and tapping the agreement title opens RegistrationAgreementActivity. registerUser shows a
 * cancelable progress dialog, lower-cases the name and starts the thread, which encrypts the
 * password if it is not already encrypted, calls ConnectionUtil.registerUser and posts the outcome
 * to mHandler unless it was disabled. Success opens LoginActivity with the name and password and
 * finishes this screen; any other outcome shows a toast.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.type.RegisterUserResult;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SystemUtil;

public class RegisterUserActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button sendRegisterBtn;
    
    private ProgressDialog loadingDialog;
    private CheckBox registerAgreementCBox;
    private TextView registerAgreementTitle;

    private Resources resources;
    
    /**
     * The request in flight; registerUser and the dialog's cancel use it to silence that request.
     */
    private RegisterThread registerThread;
    
    /**
     * Captured by checkRegisterInfo and read by registerUser.
     */
    private String userName;
    private String password;
    
    AlertDialogExp alertDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.register_user_layout_new);
        super.onCreate(savedInstanceState);
        resources = getResources();

        // The title text is set but the bar itself is hidden on this screen.
        topTitleTxv.setVisibility(View.GONE);
        topTitleTxv.setText(resources.getString(R.string.login_create_username));
        userNameEditText = (EditText) findViewById(R.id.registerUserName);
        passwordEditText = (EditText) findViewById(R.id.registerPassword);
        
        registerAgreementCBox = (CheckBox) findViewById(R.id.registerAgreementCBox);
        registerAgreementTitle = (TextView) findViewById(R.id.registerAgreementTitle);
        // Underlined so the agreement title reads as a link.
        registerAgreementTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        sendRegisterBtn = (Button) findViewById(R.id.sendRegisterBtn);
        
        // When SystemUtil finds an account name, it pre-fills the name and moves focus to the
        // password.
        String googlePlayAccount = SystemUtil.getGooglePlayAccount(this);
        
        if (!TextUtils.isEmpty(googlePlayAccount)) {
            userNameEditText.setText(googlePlayAccount);
            passwordEditText.requestFocus();
        }
        
        // Gaining focus empties the password, so it is always typed fresh.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordEditText.setText(null);
                }
            }
        });

        registerAgreementCBox.setOnCheckedChangeListener(this);
        // The listener is attached first, so checking by default also enables the send button.
        registerAgreementCBox.setChecked(true);
        registerAgreementTitle.setOnClickListener(this);
        sendRegisterBtn.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (alertDialog != null) {
            alertDialog.show();
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent2Activity;

        switch (view.getId()) {
            case R.id.registerAgreementTitle:
                intent2Activity = new Intent(RegisterUserActivity.this, RegistrationAgreementActivity.class);
                startActivity(intent2Activity);
                break;
            case R.id.sendRegisterBtn:
                if (checkRegisterInfo()) {
                    registerUser();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a dialog whose positive button opens the agreement and whose negative button closes
     * the dialog and registers.
     */
    private void showRegisterDialog(){
        AlertDialogExp.Builder builder = new AlertDialogExp.Builder(RegisterUserActivity.this);
        builder.setMessage(getString(R.string.register_dialog_msg));
        builder.setTitle(getString(R.string.register_user_title));
        builder.setPositiveButton(getString(R.string.register_agreement), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent2Activity = new Intent(RegisterUserActivity.this,RegistrationAgreementActivity.class);
                startActivity(intent2Activity);
            }
        });
        builder.setNegativeButton(getString(R.string.agree_register), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                registerUser();
                alertDialog = null;

            }
        });
        // Shows the dialog only while the activity is not finishing.
        if (RegisterUserActivity.this != null && !RegisterUserActivity.this.isFinishing()) builder.create().show();

    }
    /**
     * Returns true only when both trimmed fields are non-empty and the password is 6 to 16
     * characters; a 5-character password fails, 16 passes. The first failing rule shows its toast.
     */
    private boolean checkRegisterInfo() {
        boolean isFinish = false;

        userName = userNameEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        int passwordLen = password.length();
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.login_username_not_be_none, Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_password_not_be_none, Toast.LENGTH_SHORT).show();
        } else if ((passwordLen < 6) || (passwordLen > 16)) {
            String tip = resources.getString(R.string.login_password_invalid);
            // The bounds are formatted into the message so it states the same 6 and 16 that the
            // check uses.
            tip = String.format(tip, 6, 16);
            
            Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
        } else {
            isFinish = true;
        }
        
        return isFinish;
    }

    private void registerUser() {
        // A tap while a request is still running silences that request instead of starting
        // another; its result will not be shown.
        if (registerThread != null && registerThread.isAlive()) {
            registerThread.disable();
        } else {
            loadingDialog = ProgressDialog.show(RegisterUserActivity.this, "", resources.getString(R.string.login_registration));
            // Cancelling only disables the thread; the network call still finishes, and its result
            // is dropped.
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (registerThread != null) {
                        registerThread.disable();
                    }
                }
            });
            // 统一转成小写
            userName = userName.toLowerCase();
            // The thread gets its own copies, so later edits to the fields do not affect this
            // request.
            registerThread = new RegisterThread(userName, password);
            registerThread.start();
        }
    }
    /* 跳转至LoginActivity */
    private void gotoLoginActivity(String userName, String password) {
        // Passes the name and password to LoginActivity as the extras "userName" and "password".
        Intent loginItent = new Intent(this, LoginActivity.class);
        loginItent.putExtra("userName", userName);
        loginItent.putExtra("password", password);
        startActivity(loginItent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.registerAgreementCBox:
                // The send button's enabled state follows the checkbox.
                if (isChecked) {
                    sendRegisterBtn.setEnabled(true);
                } else {
                    sendRegisterBtn.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }
    
    private class RegisterThread extends Thread {
        private String userName;
        private String password;
        
        /**
         * Cleared by disable and checked once after the network call returns, so a result that
         * arrives after cancel is dropped.
         */
        private boolean isValidate = true;
        
        public RegisterThread(String userName, String password) {
            this.userName = userName;
            this.password = password;
            
        }
        
        @Override
        public void run() {
            final RegisterUserResult registerUserResult;
            
            // 非加密加密
            if (!PasswordUtils.isEncryptionPassword(password)) {
                // Only a plain password is encrypted; getRealEncryptionPassword then derives the
                // value sent to the server.
                password = PasswordUtils.encryptionPassword(password);
            }

            // Blocks this thread until the server replies.
            registerUserResult = ConnectionUtil.registerUser(userName, PasswordUtils.getRealEncryptionPassword(password));
            if (isValidate) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // A null result is shown as failure, the same as any unlisted value.
                        if (registerUserResult == null) {
                            Toast.makeText(RegisterUserActivity.this, R.string.login_register_failed, Toast.LENGTH_LONG).show();
                        } else {
                            switch (registerUserResult) {
                                case REGISTER_USER_SO_FAST:
                                    Toast.makeText(RegisterUserActivity.this, R.string.login_register_so_fast, Toast.LENGTH_LONG).show();
                                    break;
                                case REGISTER_USER_EMAIL_FORMAT_INVALIDATE:
                                    Toast.makeText(RegisterUserActivity.this, R.string.login_username_invalid, Toast.LENGTH_LONG).show();
                                    break;
                                case REGISTER_USER_EMAIL_EXIST:
                                    Toast.makeText(RegisterUserActivity.this, R.string.login_register_exist, Toast.LENGTH_LONG).show();
                                    break;
                                case REGISTER_USER_SUCCESS:
                                    Toast.makeText(RegisterUserActivity.this, R.string.login_register_succeed, Toast.LENGTH_LONG).show();
                                    // These are the thread's fields, so LoginActivity receives the
                                    // lower-cased name and the encrypted password.
                                    gotoLoginActivity(userName, password);
                                    break;
                                default:
                                    Toast.makeText(RegisterUserActivity.this, R.string.login_register_failed, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                });
                
            }
            
        }
        
        /**
         * Only sets the flag; the thread is not interrupted and still completes its call.
         */
        public void disable() {
            this.isValidate = false;
        }
        
    }
    

}
