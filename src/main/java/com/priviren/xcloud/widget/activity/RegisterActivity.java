/*
 * Drives the sign-up screen: the user enters an account name, prefilled from the device's Google
 * Play account when one exists, and a password, and the register button sends them to the server
 * on a background thread. Text watchers on both fields keep the clear buttons and the register
 * button's look in step with whether each field is empty. onClick validates the trimmed input,
 * requires the agreement checkbox, shows a non-cancelable progress dialog and starts
 * RegisterThread. The thread calls ConnectionUtil.registerUser off the UI thread and posts the
 * outcome back with runOnUiThread; on success it logs in with the same credentials on another
 * thread and opens MainActivity in device mode.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.UserConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnUserAutoLoginAndConnectEndListener;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.RegisterUserResult;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.AutoCompleteTextViewExp;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class RegisterActivity extends BaseXCloudActivity implements View.OnClickListener
{
    private TextView registerTipTextView;
    private AutoCompleteTextViewExp registerUserNameEditText;
    private EditText registerPasswordEditText;
    private ImageButton registerUserNameClearBtn;
    private ImageButton registerPasswordClearBtn;
    private CheckBox showPassWordCB;
    private LinearLayout showPassWordLayout;
    private Button registerBtn;
    /**
     * Holds the last started registration thread; onClick starts a new one only when this is null
     * or no longer alive, so repeated taps during a request do not send a second one.
     */
    private RegisterThread registerThread;
    /**
     * Progress dialog shown while registering; reused while it is still showing, and dismissed by
     * RegisterThread when the server answers.
     */
    private XProgressDialog loadingDialog;
    private TextView agreementTextView;
    private CheckBox agreementCheckBox;
    /**
     * Drop-down suggestion adapter built in initViews from UserConstant.USER_NAME_TIP_ARRAYS.
     */
    private AutoCompleteTextViewExp.EmailAdapter<String> registerUserNameEditTextAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before the base onCreate runs, and initViews comes after both, so its
        // findViewById calls find the views of register_activity.
        setContentView(R.layout.register_activity);
        super.onCreate(savedInstanceState);
        
        initViews();
    }

    private void initViews()
    {
        topTitleTxv.setText(getString(R.string.register_top_bar_title));
        
        registerTipTextView = (TextView) findViewById(R.id.registerTipTextView);
        registerUserNameEditText = ((AutoCompleteTextViewExp)findViewById(R.id.registerUserNameEditText));
        registerPasswordEditText = (EditText) findViewById(R.id.registerPasswordEditText);
        registerUserNameClearBtn = (ImageButton) findViewById(R.id.registerUserNameClearBtn);
        registerPasswordClearBtn = (ImageButton) findViewById(R.id.registerPasswordClearBtn);
        showPassWordCB = (CheckBox) findViewById(R.id.showPassWordCB);
        agreementCheckBox = (CheckBox) findViewById(R.id.agreementCheckBox);
        showPassWordLayout = (LinearLayout) findViewById(R.id.showPassWordLayout);
        agreementTextView = (TextView) findViewById(R.id.agreementTextView);
        registerBtn = (Button) findViewById(R.id.registerBtn);
        
        // Draws the agreement text underlined so it reads as a link; a tap on it opens
        // RegistrationAgreementActivity through onClick.
        agreementTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreementTextView.setText(R.string.agreement_of_xcloud);
        agreementTextView.setOnClickListener(this);
        
        showTextTip("");
        
        // Starts in the disabled look; the watchers below switch it once both fields hold text.
        setRegisterButtonEnable(false);
        
        // The prefill happens before any watcher is attached, so no watcher runs for it.
        String googlePlayAccount = SystemUtil.getGooglePlayAccount(this);
        if(!TextUtils.isEmpty(googlePlayAccount))
            registerUserNameEditText.setText(googlePlayAccount);
        
        registerUserNameEditText.setDropDownBackgroundResource(R.drawable.auto_complete_textview_drop_down_bg);
        registerUserNameEditTextAdapter = new AutoCompleteTextViewExp.EmailAdapter<String>(this, R.layout.auto_complete_textview_layout, UserConstant.USER_NAME_TIP_ARRAYS);
        registerUserNameEditText.setAdapter(registerUserNameEditTextAdapter);
        // Clear-button visibility is set by hand here because the prefill above ran before the
        // watchers existed.
        String registerName = registerUserNameEditText.getText().toString();
        if (TextUtils.isEmpty(registerName))
            registerUserNameClearBtn.setVisibility(View.INVISIBLE);
        else
            registerUserNameClearBtn.setVisibility(View.VISIBLE);

        String registerPw = registerPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(registerPw))
            registerPasswordClearBtn.setVisibility(View.INVISIBLE);
        else
            registerPasswordClearBtn.setVisibility(View.VISIBLE);

        registerUserNameEditText.addTextChangedListener(new TextWatcher()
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
                // Clearing the name also clears the password, and that setText fires the password
                // watcher, which hides its clear button too. With a name present, the button looks
                // enabled only when the password is non-empty as well.
                String name = registerUserNameEditText.getText().toString();
                if (TextUtils.isEmpty(name))
                {
                    registerPasswordEditText.setText("");
                    registerUserNameClearBtn.setVisibility(View.INVISIBLE);
                    setRegisterButtonEnable(false);
                }
                else
                {
                    registerUserNameClearBtn.setVisibility(View.VISIBLE);
                    String password = registerPasswordEditText.getText().toString();
                    if (TextUtils.isEmpty(password))
                    {
                        setRegisterButtonEnable(false);
                    }
                    else
                    {
                        setRegisterButtonEnable(true);
                    }
                }
            }
        });
        // Any editor action in the name field, such as pressing Next, moves focus to the password
        // field and consumes the event.
        registerUserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                registerPasswordEditText.setFocusable(true);
                registerPasswordEditText.requestFocus();
                return true;
            }
        });

        registerPasswordEditText.addTextChangedListener(new TextWatcher()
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
                // Mirror of the name watcher, except that an empty password leaves the name
                // untouched.
                String password = registerPasswordEditText.getText().toString();
                if (TextUtils.isEmpty(password))
                {
                    registerPasswordClearBtn.setVisibility(View.INVISIBLE);
                    setRegisterButtonEnable(false);
                }
                else
                {
                    registerPasswordClearBtn.setVisibility(View.VISIBLE);
                    String name = registerUserNameEditText.getText().toString();
                    if (TextUtils.isEmpty(name))
                    {
                        setRegisterButtonEnable(false);
                    }
                    else
                    {
                        setRegisterButtonEnable(true);
                    }
                }
            }
        });
        registerPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Every action id, IME_ACTION_GO or any other, triggers the same register click,
                // so the keyboard's action key submits the form.
                switch(actionId)
                {
                    case EditorInfo.IME_ACTION_GO:
                        registerBtn.performClick();
                        break;
                    
                    default:
                        registerBtn.performClick();
                        break;
                }
                
                return true;
            }
        });
        
        registerUserNameClearBtn.setOnClickListener(this);
        registerPasswordClearBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        showPassWordLayout.setOnClickListener(this);
        showPassWordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked shows the password as plain text; unchecked masks it again.
                if (isChecked)
                {
                    registerPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }
                else
                {
                    registerPasswordEditText.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                // Moves the caret to the end after swapping the transformation, so typing
                // continues after the existing text.
                String password = registerPasswordEditText.getText().toString();
                registerPasswordEditText.setSelection(password.length());
            }
        });
    }

    /**
     * Two overloads: one takes a string resource id, the other a literal; passing an empty string
     * clears the tip.
     */
    private void showTextTip(int sourceId)
    {
        registerTipTextView.setText(sourceId);
    }
    
    private void showTextTip(String msg)
    {
        registerTipTextView.setText(msg);
    }

    /**
     * Only changes the button's background and text colour; the button stays clickable, so a tap
     * with an empty field still reaches onClick, where checkRegisterInfo reports the reason. The
     * disabled look also clears any tip.
     */
    private void setRegisterButtonEnable(boolean enable)
    {
        if (enable)
        {
            registerBtn.setBackgroundResource(R.drawable.button_one_bg_public);
            registerBtn.setTextColor(getResources().getColor(R.color.white));
        }
        else
        {
            registerBtn.setBackgroundResource(R.drawable.button_one_disable);
            registerBtn.setTextColor(getResources().getColor(R.color.button_not_enable_text_color));
            showTextTip("");
        }
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches clicks from the two clear buttons, the show-password row, the agreement link
        // and the register button, all of which use this activity as listener.
        switch (v.getId())
        {
            case R.id.registerUserNameClearBtn:
                // Clearing the name also empties the password, matching the behaviour of the name
                // watcher.
                registerUserNameEditText.setText("");
                registerPasswordEditText.setText("");
                registerUserNameEditText.requestFocus();
                break;
            case R.id.registerPasswordClearBtn:
                registerPasswordEditText.setText("");
                registerPasswordEditText.requestFocus();
                break;
            case R.id.showPassWordLayout:
                // Tapping anywhere on the row flips the checkbox, which fires its change listener
                // and updates the password masking.
                showPassWordCB.setChecked(showPassWordCB.isChecked() ? false : true);
                break;
            case R.id.agreementTextView:
                Intent intent = new Intent(RegisterActivity.this, RegistrationAgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.registerBtn:
                // Registration is refused while external storage is unavailable; in that case only
                // the toast is shown and nothing else is checked.
                if (!FileUtil.isAvaiableSDCard())
                {
                    XToast.showToast(R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT);
                    return;
                }
                
                // Both fields are trimmed before validation and sending, so leading or trailing
                // spaces never count towards the password length.
                String userName = registerUserNameEditText.getText().toString();
                userName = userName.trim();
                String password = registerPasswordEditText.getText().toString();
                password = password.trim();
                
                if(checkRegisterInfo(userName, password))
                {
                    showTextTip("");
                    
                    // The agreement check comes after field validation, so field errors are
                    // reported first; this failure is shown as a toast and not in the tip view.
                    if (!agreementCheckBox.isChecked())
                    {
                        XToast.showToast(R.string.accede_agreement_of_xcloud_tip, Toast.LENGTH_SHORT);
                        return;
                    }
                    
                    // The dialog cannot be cancelled, which keeps the user on this screen until
                    // RegisterThread dismisses it.
                    if (loadingDialog == null || !loadingDialog.isShowing())
                    {
                        loadingDialog = XProgressDialog.show(this, this.getResources().getString(R.string.login_registration));
                        loadingDialog.setCancelable(false);
                    }
                    
                    if (registerThread == null || !registerThread.isAlive())
                    {
                        registerThread = new RegisterThread(userName, password);
                        registerThread.start();
                    }
                    
                    SystemUtil.hideSoftInputMethod(this);
                }
                break;
        }
    }
    
    /**
     * Returns true only when both values are non-empty and the password is 6 to 50 characters
     * inclusive; otherwise the first failing rule's message goes to the tip view. Example: a
     * 5-character password fails the length rule, a 50-character one passes, a 51-character one
     * fails.
     */
    private boolean checkRegisterInfo(String userName, String password)
    {
        boolean check = false;
        int passwordLen = password.length();
        if (TextUtils.isEmpty(userName))
        {
            showTextTip(R.string.login_username_not_be_none);
        }
        else if (TextUtils.isEmpty(password))
        {
            showTextTip(R.string.login_password_not_be_none);
        }
        else if (passwordLen < 6 || passwordLen > 50)
        {
            String tip = this.getResources().getString(R.string.login_password_invalid);
            // Uses the resource text as a format string and fills in the minimum length 6.
            tip = String.format(tip, 6);
            showTextTip(tip);
        }
        else
        {
            check = true;
        }
        
        return check;
    }

    /**
     * Runs one registration request off the UI thread with the values captured at click time, then
     * posts the result to the UI thread unless disable() was called first.
     */
    private class RegisterThread extends Thread
    {
        private String userName;
        private String password;
        /**
         * Cleared by disable(); when false after the network call, no result is posted, so the
         * dialog and toasts are left untouched.
         */
        private boolean isValidate = true;
        
        public RegisterThread(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }
        
        public void run()
        {
            // Encrypts the password only if it is not already in encrypted form, so the field
            // holds the encrypted value from here on; registerUser receives the form returned by
            // getRealEncryptionPassword, while the later login gets this stored value.
            if(!PasswordUtils.isEncryptionPassword(password))
            {
                password = PasswordUtils.encryptionPassword(password);
            }
            
            final RegisterUserResult registerUserResult = ConnectionUtil.registerUser(userName, PasswordUtils.getRealEncryptionPassword(password));
            // The flag is read only after the network call returns, so disable() must be called
            // before that point to suppress the UI update.
            if(isValidate)
            {
                runOnUiThread(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        // The dialog is dismissed before any toast, for every outcome including a
                        // null result.
                        if(loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                        
                        // A null result gets the same generic failure toast as an unrecognised
                        // result code.
                        if(registerUserResult == null)
                        {
                            XToast.showToast(R.string.login_register_failed, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            switch(registerUserResult)
                            {
                                case REGISTER_USER_SUCCESS:
                                    XToast.showToast(R.string.login_register_succeed, Toast.LENGTH_LONG);
                                    // On success the user is logged in automatically with the same
                                    // name and stored password on a separate thread, under a
                                    // second progress dialog.
                                    final XProgressDialog loginDialog = XProgressDialog.show(RegisterActivity.this, R.string.login_auto_logging_on);
                                    new Thread()
                                    {
                                        public void run()
                                        {
                                            ConnectionUtil.login(RegisterActivity.this, userName, password, new OnUserAutoLoginAndConnectEndListener()
                                            {
                                                @Override
                                                public void onUserAutoLoginAndConnectEnd(LoginResult loginResult, final User user)
                                                {
                                                    if(loginDialog != null)
                                                    {
                                                        loginDialog.dismiss();
                                                    }
                                                    
                                                    Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
                                                    mainIntent.putExtra("showMode", "showDevice");
                                                    startActivity(mainIntent);
                                                }
                                            });
                                        }
                                    }.start();
                                
                                    break;
                                // Each known failure code maps to its own long toast, and the user
                                // stays on this screen to change the input.
                                case REGISTER_USER_SO_FAST:
                                    XToast.showToast(R.string.login_register_so_fast, Toast.LENGTH_LONG);
                                    break;
                                case REGISTER_USER_EMAIL_EXIST:
                                    XToast.showToast(R.string.login_register_exist, Toast.LENGTH_LONG);
                                    break;
                                case REGISTER_USER_EMAIL_FORMAT_INVALIDATE:
                                    XToast.showToast(R.string.login_username_invalid, Toast.LENGTH_LONG);
                                    break;
                                default:
                                    XToast.showToast(R.string.login_register_failed, Toast.LENGTH_LONG);
                                    break;
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Only sets the flag read at the end of run; it does not interrupt a request already in
         * progress.
         */
        public void disable()
        {
            isValidate = false;
        }
    }
}
