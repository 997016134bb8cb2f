/*
 * Takes an email address and asks the server to send password recovery mail. onClick trims and
 * lower-cases the input, shows a cancellable loading dialog and starts RetrievePasswordThread,
 * which calls ConnectionUtil.retrievePassword off the UI thread. The outcome is posted to mHandler
 * from BaseActivity and mapped to one toast per result. Cancelling the dialog flags the thread so
 * its result is dropped.
 */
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
import com.priviren.xcloud.type.RetrievePasswordResult;
import com.priviren.xcloud.util.ConnectionUtil;

/**
 * 找回密码的UI接口
 */
public class RetrievePasswordActivity extends BaseActivity implements
		View.OnClickListener {
    private Resources resources;
    
	// 找回密码按钮
	private Button sendRetrieveBtn;
	private EditText retrieveUserNameEditText;
	// 找回密码线程
	private RetrievePasswordThread retrievePasswordThread;
	// 找回密码过程中的loadingDialog
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; topTitleTxv from BaseActivity is used only
		// after both calls.
		setContentView(R.layout.retrieve_password_layout_new);
		super.onCreate(savedInstanceState);

		resources = getResources();
		
		// 隐藏标题栏
		topTitleTxv.setVisibility(View.GONE);

		sendRetrieveBtn = (Button) findViewById(R.id.sendRetrieveBtn);
		retrieveUserNameEditText = (EditText) findViewById(R.id.retrieveUserName);

		sendRetrieveBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendRetrieveBtn:
			// 邮箱为必输字段
			String email = retrieveUserNameEditText.getText().toString().trim();
			// Whitespace-only input trims to empty, so an entry such as "  " stops here with a
			// toast.
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(this,
						R.string.login_username_not_be_none, Toast.LENGTH_LONG)
						.show();
				return;
			}

			email = email.toLowerCase();
			// 找回密码网络操作需要在线程中执行
			if (null != retrievePasswordThread
					&& retrievePasswordThread.isAlive()) {
				// While a request is still running, a tap only disables it so its result is
				// discarded; no new request or dialog starts.
				retrievePasswordThread.disable();
			} else {
				loadingDialog = ProgressDialog.show(this, "",
						resources.getString(R.string.login_taking_back));
				loadingDialog.setCancelable(true);
				loadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
									// Cancelling does not stop the network call; it only marks the
									// thread so no toast follows.
									if (null != retrievePasswordThread) {
										retrievePasswordThread.disable();
									}
							}
						});
				retrievePasswordThread = new RetrievePasswordThread(email);
				retrievePasswordThread.start();
			}
			break;
		}
	}

	/**
	 * Runs one recovery request. isValidate is checked after the blocking call returns, so a
	 * cancel during the request suppresses the result, and the dialog is not dismissed by this
	 * thread.
	 */
	private class RetrievePasswordThread extends Thread {
		private boolean isValidate = true;
		private String email;

		public RetrievePasswordThread(String email) {
			this.email = email;
		}

		@Override
		public void run() {
			final RetrievePasswordResult retrievePasswordResult = ConnectionUtil
					.retrievePassword(email);
			if (!isValidate) {
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// A null result gets the same generic failure toast as an unknown outcome.
					if (retrievePasswordResult == null) {
						Toast.makeText(
								RetrievePasswordActivity.this,
								R.string.login_retrieve_failed,
								Toast.LENGTH_LONG).show();
					} else {
						switch (retrievePasswordResult) {
						case RETRIEVE_PASSWORD_SUCCESS:
							Toast.makeText(RetrievePasswordActivity.this,
									R.string.login_retrieve_succeed,
									Toast.LENGTH_LONG).show();
							break;
						case RETRIEVE_PASSWORD_EMAIL_NOT_EXIST:
							Toast.makeText(RetrievePasswordActivity.this,
									R.string.login_retrieve_email_not_exist,
									Toast.LENGTH_LONG).show();
							break;
						case RETRIEVE_PASSWORD_EMAIL_SEND_FAILED:
							Toast.makeText(RetrievePasswordActivity.this,
									R.string.login_retrieve_email_send_failed,
									Toast.LENGTH_LONG).show();
							break;
						case RETRIEVE_PASSWORD_BEYOND_LIMIT_TODAY:
							Toast.makeText(RetrievePasswordActivity.this,
									R.string.login_retrieve_beyond_limit_today,
									Toast.LENGTH_LONG).show();
							break;
						// An invalid address format reuses the email-not-exist message.
						case RETRIEVE_PASSWORD_EMAIL_FORMAT_INVALIDATE:
							Toast.makeText(RetrievePasswordActivity.this,
									R.string.login_retrieve_email_not_exist,
									Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(
									RetrievePasswordActivity.this,
									R.string.login_retrieve_failed,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			});
		}

		public void disable() {
			isValidate = false;
		}
	}
}
