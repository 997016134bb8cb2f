package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.Global;
import com.priviren.xcloud.type.ModifyPasswordResult;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.widget.activity.BaseActivity;

/**
 * 用于修改密码。
 *
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	private Global global;
	private Button positiveButton;
	private Button negativeButton;
	private EditText oldPasswordEt;
	private EditText newPasswordEt;

	private ChangePasswordThread changePasswordThread;
	private ProgressDialog loadingDialog;
	private Resources resources;
    /**
     * Opened in onCreate and closed in onDestroy; the success branch writes the user record
     * through it.
     */
    private UserSqliteHelper userSqliteHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.chang_password_layout);
		super.onCreate(savedInstanceState);

		global = Global.getInstance();
        resources = getResources();
        userSqliteHelper = new UserSqliteHelper(this);
		initView();

	}

	@Override
	protected void onDestroy() {
        userSqliteHelper.close();
		super.onDestroy();
	}

	private void initView() {
		oldPasswordEt = (EditText) findViewById(R.id.oldPassword);
		newPasswordEt = (EditText) findViewById(R.id.newPassword);
		positiveButton = (Button) findViewById(R.id.positiveButton);
		negativeButton = (Button) findViewById(R.id.negativeButton);
		// Focusing either field clears it, so retyped text never joins old input.
		oldPasswordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					oldPasswordEt.setText(null);
				}
			}
		});
		newPasswordEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					newPasswordEt.setText(null);
			}
		});

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.positiveButton:
			String oldPassword = oldPasswordEt.getText().toString().trim();
			String newPassword = newPasswordEt.getText().toString().trim();
			if (TextUtils.isEmpty(oldPassword)) {
				Toast.makeText(this, R.string.chang_old_password_not_be_null, Toast.LENGTH_LONG).show();
				return;
			}
            // 密码长度须在6到16位之间
            if (oldPassword.length() < 6
                    || oldPassword.length() > 16) {
                String tip = resources.getString(R.string.login_password_invalid);
                tip = String.format(tip, 6, 16);
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }

			if (TextUtils.isEmpty(newPassword)) {
				Toast.makeText(this, R.string.chang_new_password_not_be_null, Toast.LENGTH_SHORT).show();
				return;
			}
            if (newPassword.length() < 6
                    || newPassword.length() > 16) {
                String tip = resources.getString(R.string.login_password_invalid);
                tip = String.format(tip, 6, 16);
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
                return;
            }

			// The comparison uses the trimmed plain texts, before any transformation.
			if (oldPassword.equals(newPassword)) {
				Toast.makeText(this, R.string.modify_password_old_equals_new_password, Toast.LENGTH_SHORT).show();
				return;
			}

			// If an earlier request is still running, the tap only clears that thread's flag and
			// starts nothing new. The flag is read only before the network call, so a thread
			// already past that check still posts its result.
			if (changePasswordThread != null && changePasswordThread.isAlive()) {
				changePasswordThread.disable();
				return;
			}

			loadingDialog = ProgressDialog.show(this, "", resources.getString(R.string.chang_password_loading));
			loadingDialog.setCancelable(true);
			// Cancelling the dialog disables the running thread in the same way.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (changePasswordThread != null) {
						changePasswordThread.disable();
					}
				}
			});

			changePasswordThread = new ChangePasswordThread(oldPassword, newPassword);
			changePasswordThread.start();
			break;
		case R.id.negativeButton:
			finish();
			break;

		default:
			break;
		}
	}

    /**
     * Written by the worker thread and read by the posted success code as the password stored on
     * the user.
     */
    private String localPassword;

	private class ChangePasswordThread extends Thread {

		/**
		 * Cleared by disable(); checked once, just before the server call.
		 */
		private boolean isValidate = true;
		private ModifyPasswordResult result;
		private String oldPassword;
		private String newPassword;

		public ChangePasswordThread(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		public void run() {
			if (global.getUser() == null)
				return;

            // The new password is encrypted once. That form is kept in localPassword for local
            // storage, and getRealEncryptionPassword of it is what gets sent.
            localPassword = PasswordUtils.encryptionPassword(newPassword);
            newPassword = PasswordUtils.getRealEncryptionPassword(localPassword);

            // The old value may already be in encrypted form, as isEncryptionPassword reports, and
            // then only the second step is applied. A plain value gets both steps, so both sent
            // passwords go through the same two-stage transform.
            boolean isEncryption = PasswordUtils.isEncryptionPassword(oldPassword);
            if (isEncryption) {
                oldPassword = PasswordUtils.getRealEncryptionPassword(oldPassword);
            } else {
                oldPassword = PasswordUtils.encryptionPassword(oldPassword);
                oldPassword = PasswordUtils.getRealEncryptionPassword(oldPassword);
            }
			if (isValidate) {
				result = ConnectionUtil.modifyPassword(global.getUser().getUserName(), oldPassword, newPassword);
			} else
				return;
				// The outcome is handled in a Runnable posted to mHandler rather than on this
				// worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// A null result, for example when modifyPassword returns nothing, is shown
						// as a generic failure, and the activity stays open for another try.
						if (result == null) {
							Toast.makeText(ChangePasswordActivity.this, R.string.chang_password_fail, Toast.LENGTH_SHORT)
									.show();
						} else {
							switch (result) {
							case MODIFY_PASSWORD_SUCCESS:
                                    // The user object gets the encrypted new password and is
                                    // saved, so the local record carries the new value.
                                    global.getUser().setPassword(localPassword);
                                    userSqliteHelper.saveOrUpdate(global.getUser());
                                    Toast.makeText(ChangePasswordActivity.this, R.string.chang_password_success, Toast.LENGTH_SHORT).show();
                                    ChangePasswordActivity.this.finish();

								break;

							case MODIFY_PASSWORD_EMAIL_NOT_EXIST:
								Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_email_not_exist,
										Toast.LENGTH_SHORT).show();
								break;

							case MODIFY_PASSWORD_OLD_PASSWORD_ERROR:
								Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_old_password_error,
										Toast.LENGTH_SHORT).show();
								break;

							case MODIFY_PASSWORD_OLD_EQUALS_NEW_PASSWORD:
								Toast.makeText(ChangePasswordActivity.this, R.string.modify_password_old_equals_new_password,
										Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(ChangePasswordActivity.this, R.string.chang_password_fail, Toast.LENGTH_SHORT)
										.show();
								break;
							}
							// Every non-null result ends the activity, failures included.
							ChangePasswordActivity.this.finish();
						}
					}
			});
		}

		/**
		 * Takes effect only if called before run reaches the isValidate check.
		 */
		public void disable() {
			isValidate = false;
		}
	}

}
