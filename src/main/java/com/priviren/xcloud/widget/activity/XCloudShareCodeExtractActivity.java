/*
 * Lets the user type a share code and, when it has the configured length, asks the server for what
 * that code shares and opens the first shared file in XCloudSharedFileBrowseActivity. A text
 * watcher forces the input to upper case and restyles the submit button while the user types. A
 * click on the button re-checks the length, then inceptShareByCode runs the request on a
 * background thread and handles the response on the UI thread. A volatile flag, set before the
 * request and cleared at the end of the UI callback, keeps a second request from starting while
 * one is pending.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.ShareDev;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.domain.dtconnection.XCloudShareGetDevListToMeResponse;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.List;

/**
 * 分享码提取界面.
 */
public class XCloudShareCodeExtractActivity extends BaseXCloudActivity implements View.OnClickListener {

    /**
     * Required code length, read from an integer resource in onCreate; both the text watcher and
     * onClick compare the input against it.
     */
    private int xCloudShareCodeLength;

    private TextView xcloudShareCodeExtractTipTxv;
    private EditText xcloudShareCodeExtractEditText;
    private Button xcloudShareCodeExtractSubmitBtn;

    private XProgressDialog inceptShareByCodeProgressDialog;

    /**
     * True from the start of a request until its UI callback finishes; only then can another
     * request start.
     */
    private volatile boolean isLoadingInceptShareByCodeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is installed before super.onCreate runs, so it is already in place during the
        // base class's onCreate; initViews, which uses the inherited topTitleTxv, runs after both.
        setContentView(R.layout.xcloud_share_code_extract_activity);
        super.onCreate(savedInstanceState);

        xCloudShareCodeLength = getResources().getInteger(R.integer.xCloudShareCodeLength);

        initViews();
    }

    private void initViews() {
        xcloudShareCodeExtractTipTxv = (TextView) findViewById(R.id.xcloudShareCodeExtractTipTxv);

        xcloudShareCodeExtractEditText = (EditText) findViewById(R.id.xcloudShareCodeExtractEditText);
        xcloudShareCodeExtractEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText here fires this watcher again; on that second pass the text is
                // already upper case, so it only updates the button. For example, "ab12" becomes
                // "AB12", and the next pass sees equal strings.
                String orgContent = xcloudShareCodeExtractEditText.getText().toString();
                String upperContent = orgContent.toUpperCase();
                if (!orgContent.equals(upperContent)) {
                    xcloudShareCodeExtractEditText.setText(upperContent);
                    // Moves the cursor to the end of the replaced text so typing continues after
                    // the last character.
                    xcloudShareCodeExtractEditText.setSelection(upperContent.length());
                }
                // Only an exact length match counts: one character short or one too many both
                // restyle the button as disabled.
                if (!TextUtils.isEmpty(upperContent)
                        && upperContent.length() == xCloudShareCodeLength) {
                    setSubmitButtonEnable(true);
                } else {
                    setSubmitButtonEnable(false);
                }
            }
        });

        // The id used here is the one onClick switches on, so the two must stay the same.
        xcloudShareCodeExtractSubmitBtn = (Button) findViewById(R.id.xcloudShareResultShareByMicroBlogBtn);
        xcloudShareCodeExtractSubmitBtn.setOnClickListener(this);
        setSubmitButtonEnable(false);

        topTitleTxv.setText(R.string.xcloud_share_code_input_title_label);
    }

    /**
     * Changes only the background and text color, not the enabled state, so the button still
     * receives clicks; this is why onClick checks the length again.
     */
    private void setSubmitButtonEnable(boolean enable) {
        if (enable) {
            xcloudShareCodeExtractSubmitBtn.setBackgroundResource(R.drawable.button_two_bg_public);
            xcloudShareCodeExtractSubmitBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            xcloudShareCodeExtractSubmitBtn.setBackgroundResource(R.drawable.button_one_disable);
            xcloudShareCodeExtractSubmitBtn.setTextColor(getResources().getColor(R.color.button_not_enable_text_color));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xcloudShareResultShareByMicroBlogBtn:
                String code = xcloudShareCodeExtractEditText.getText().toString();
                // A short or long code never reaches the network; it only shows the tip text,
                // which a valid click clears again.
                if (code.length() == xCloudShareCodeLength) {
                    xcloudShareCodeExtractTipTxv.setText("");
                    inceptShareByCode(code, true, true);
                } else {
                    xcloudShareCodeExtractTipTxv.setText(R.string.xcloud_share_code_extract_tip_label);
                }
                break;
        }
    }

    private synchronized void inceptShareByCode(final String code, boolean isShowProgressDialog, final boolean isShowResultToast) {
        if (!isLoadingInceptShareByCodeData) {
            isLoadingInceptShareByCodeData = true;

            if (isShowProgressDialog) {
                // Reuses a dialog that is still on screen instead of stacking a second one.
                if (null == inceptShareByCodeProgressDialog || !inceptShareByCodeProgressDialog.isShowing()) {
                    inceptShareByCodeProgressDialog = XProgressDialog.show(this, R.string.xcloud_share_incept_by_sharecode_dialog_msg);
                }
            }

            new Thread() {
                @Override
                public void run() {
                    // Blocking network call, kept off the UI thread; the response is handled in
                    // runOnUiThread because it touches views and starts an activity.
                    final XCloudShareGetDevListToMeResponse xCloudShareGetDevListToMeResponse = ConnectionUtil.shareGetDevListToMe(XCloudShareType.SHARE_TYPE_PUBLIC, code);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (inceptShareByCodeProgressDialog != null && inceptShareByCodeProgressDialog.isShowing()) {
                                inceptShareByCodeProgressDialog.dismiss();
                            }

                            // Only the first device in the response and the first file of that
                            // device are used.
                            List<ShareDev> shareDevs = xCloudShareGetDevListToMeResponse.getShareDevList();
                            List<ShareFileInfo> shareFileInfos = null;
                            ShareDev shareDev = null;
                            if (null != shareDevs && !shareDevs.isEmpty()) {
                                shareDev = shareDevs.get(0);
                                shareFileInfos = shareDev.getFileInfoList();
                            }

                            boolean isSuccess = false;
                            String failedStr = "";
                            // Treated as offline when the list holds no device at all, so a
                            // missing device and an offline device give the same message.
                            boolean isOnline = (shareDev != null && shareDev.isOnline());
                            if (xCloudShareGetDevListToMeResponse.isSuccess() && (shareFileInfos != null && !shareFileInfos.isEmpty() && isOnline)) {
                                ShareFileInfo shareFileInfo = shareFileInfos.get(0);
                                Intent intent = new Intent(XCloudShareCodeExtractActivity.this, XCloudSharedFileBrowseActivity.class);
                                intent.putExtra("remotePath", shareFileInfo.getFilePath());
                                intent.putExtra("shareTypeCode", XCloudShareType.SHARE_TYPE_PUBLIC.getValue());
                                intent.putExtra("deviceUUID", shareDev.getSharedDeviceUUID());
                                startActivity(intent);

                                isSuccess = true;
                            } else {
                                // Code -3 selects the not-exist tip and -1 the network tip; any
                                // other code depends on isOnline. For example, a successful
                                // response whose only device is offline reaches the default branch
                                // with isOnline false and shows the offline tip.
                                int errorCode = xCloudShareGetDevListToMeResponse.getErrorCode();
                                switch (errorCode) {
                                    case -3:
                                        failedStr = getString(R.string.xcloud_share_code_not_exist_tip);
                                        break;
                                    case -1:
                                        failedStr = getString(R.string.xcloud_share_code_extract_net_error_tip);
                                        break;
                                    default:
                                        if (!isOnline) {
                                            failedStr = getString(R.string.xcloud_share_code_extract_dev_not_online_tip);
                                        } else {
                                            failedStr = getString(R.string.xcloud_share_code_extract_error_tip);
                                        }
                                        break;
                                }
                            }

                            if (isShowResultToast && !TextUtils.isEmpty(failedStr) && !isSuccess) {
                                XToast.showToast(failedStr, 0);
                            }

                            // Cleared last, after any toast or activity start, so the next click
                            // can start a new request.
                            isLoadingInceptShareByCodeData = false;
                        }
                    });


                }
            }.start();
        }
    }
}
