/*
 * Password-recovery screen: the user enters an email, with suggestions from the auto-complete
 * adapter, and submit sends it to the server on a background thread. initViews wires a text
 * watcher that toggles the clear button and the submit button's look. onClick trims and lowercases
 * the address, shows a non-cancelable progress dialog and starts a RetrievePasswordThread only
 * when none is alive. The thread posts the server result to the UI thread as a toast, and
 * onDestroy disables it so a late result is dropped.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.UserConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.type.RetrievePasswordResult;
import com.priviren.xcloud.widget.expand.AutoCompleteTextViewExp;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

/**
 * 找回密码界面 
 */
public class RetrievePasswordActivity extends BaseXCloudActivity implements View.OnClickListener {
    private TextView retrieveTipTextView;
    private AutoCompleteTextViewExp retrieveEmailEditText;
    private ImageButton emailClearBtn;
    private Button submitBtn;
    
    private AutoCompleteTextViewExp.EmailAdapter<String> retrieveEmailEditTextAdapter;
    
    /**
     * 设置申请邮件线程
     */
    private RetrievePasswordThread retrievePasswordThread;
    
    /**
     * Shared by onClick, the thread's posted Runnable and onDestroy, all of which run on the UI
     * thread.
     */
    private XProgressDialog loadingDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.retrieve_password_activity);
        super.onCreate(savedInstanceState);
        initViews();

    }

    @Override
    protected void onDestroy() {
        // The network call still completes, but disabling makes its result be dropped, so no toast
        // or dialog work happens on a destroyed activity.
        if (retrievePasswordThread != null) {
            retrievePasswordThread.disable();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initViews() {
        topTitleTxv.setText(R.string.retrieve_top_bar_title);
        retrieveTipTextView = (TextView) findViewById(R.id.retrieveTipTextView);
        retrieveEmailEditText = (AutoCompleteTextViewExp) findViewById(R.id.retrieveEmailEditText);
        emailClearBtn = (ImageButton) findViewById(R.id.emailClearBtn);
        submitBtn = (Button) findViewById(R.id.submitBtn);
        retrieveEmailEditText.setDropDownBackgroundResource(R.drawable.auto_complete_textview_drop_down_bg);
        retrieveEmailEditTextAdapter = new AutoCompleteTextViewExp.EmailAdapter<String>(
                this, R.layout.auto_complete_textview_layout, UserConstant.USER_NAME_TIP_ARRAYS);
        retrieveEmailEditText.setAdapter(retrieveEmailEditTextAdapter);
        
        // Sets the clear button's visibility once for the field's current text; the watcher below
        // keeps it in sync afterwards.
        String email = retrieveEmailEditText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailClearBtn.setVisibility(View.INVISIBLE);
        } else {
            emailClearBtn.setVisibility(View.VISIBLE);
        }
        
        retrieveEmailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = retrieveEmailEditText.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    setSubmitButtonEnable(false);
                    emailClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    emailClearBtn.setVisibility(View.VISIBLE);
                    setSubmitButtonEnable(true);
                }
                
            }
        });
        
        // Any IME action is consumed by returning true and only keeps focus on the field; it does
        // not submit.
        retrieveEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                retrieveEmailEditText.setFocusable(true);
                retrieveEmailEditText.requestFocus();
                
                return true;
            }
        });
        
        // Starts with the disabled look, since the field begins empty here.
        setSubmitButtonEnable(false);
        submitBtn.setOnClickListener(this);
        
        emailClearBtn.setOnClickListener(this);
    }
    
    /**
     * Only swaps the background drawable and text colour; clicks still reach onClick, which
     * rechecks for an empty address.
     */
    private void setSubmitButtonEnable(boolean enable) {
        if (enable) {
            submitBtn.setBackgroundResource(R.drawable.button_one_bg_public);
            submitBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            submitBtn.setBackgroundResource(R.drawable.button_one_disable);
            submitBtn.setTextColor(getResources().getColor(R.color.button_not_enable_text_color));
        }
    }
    
    private void showTextTip(int sourceId) {
        retrieveTipTextView.setText(sourceId);
    }
    
    private void showTextTip(String msg) {
        retrieveTipTextView.setText(msg);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.emailClearBtn:
            retrieveEmailEditText.setText("");
            retrieveEmailEditText.requestFocus();
            break;
        case R.id.submitBtn:
            // Clears any tip from an earlier attempt before validating again.
            showTextTip("");
            String email = retrieveEmailEditText.getText().toString();
            email = email.trim();
            if (TextUtils.isEmpty(email)) {
                showTextTip(R.string.login_username_not_be_none);
                return;
            }
            email = email.toLowerCase();

            // A dialog already showing is reused, so repeated taps do not stack dialogs; being
            // non-cancelable, it closes only from the thread callback or onDestroy.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = XProgressDialog.show(this, R.string.login_taking_back);
                loadingDialog.setCancelable(false);
            }
            // While a request is running, a tap starts nothing new, and the newer address is
            // ignored.
            if (retrievePasswordThread == null || !retrievePasswordThread.isAlive()) {
                retrievePasswordThread = new RetrievePasswordThread(email);
                retrievePasswordThread.start();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * 通知服务器发送设置密码邮件线程
     */
    private class RetrievePasswordThread extends Thread {
        /**
         * volatile because disable() runs on the UI thread while the worker thread reads the flag.
         * It is checked before posting and again inside the posted Runnable, since the activity
         * can be destroyed between the two.
         */
        private volatile boolean isValidate = true;
        
        private String email;

        public RetrievePasswordThread(String email) {
            this.email = email;
        }

        @Override
        public void run() {
            // Blocking server call on this worker thread; a null result falls to the generic
            // failure toast below.
            final RetrievePasswordResult retrievePasswordResult = ConnectionUtil.retrievePassword(email);
            if (isValidate) {
                RetrievePasswordActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isValidate) {
                            return;
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (retrievePasswordResult == null) {
                            XToast.showToast(R.string.login_retrieve_failed, 1);
                        } else {
                            switch (retrievePasswordResult) {
                            case RETRIEVE_PASSWORD_SUCCESS:
                                XToast.showToast(R.string.login_retrieve_succeed, 1);
                                break;
                            case RETRIEVE_PASSWORD_EMAIL_NOT_EXIST:
                                XToast.showToast(R.string.login_retrieve_email_not_exist, 1);
                                break;
                            case RETRIEVE_PASSWORD_EMAIL_SEND_FAILED:
                                XToast.showToast(R.string.login_retrieve_email_send_failed, 1);
                                break;
                            case RETRIEVE_PASSWORD_BEYOND_LIMIT_TODAY:
                                XToast.showToast(R.string.login_retrieve_beyond_limit_today, 1);
                                break;
                            // An invalid-format result shows the same message as an unknown email.
                            case RETRIEVE_PASSWORD_EMAIL_FORMAT_INVALIDATE:
                                XToast.showToast(R.string.login_retrieve_email_not_exist, 1);
                                break;
                            // Any other result value gets the generic failure toast.
                            default:
                                XToast.showToast(R.string.login_retrieve_failed, 1);
                            }
                        }
                    }
                });
            }
        }
        
        public void disable() {
            isValidate = false;
        }
    }
}
