/*
 * Shows the devices that a named share account offers, with each device as an expanded group and
 * its shared files as children, and opens XCloudSharedFileBrowseActivity for a tapped file.
 * onCreate reads the account name from the intent and calls loadData, which shows a blocking
 * dialog and starts a RefreshDateThread; that thread gets the account from XCloudShareManager,
 * either from getShareAccount or from a refresh, and posts the device list to the UI thread. The
 * top-right button runs the same load in refresh mode. Each worker thread has a disable flag; a
 * newer load, a newer tap and the back key use it to stop older threads from acting on the UI.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareAccount;
import com.priviren.xcloud.domain.ShareDev;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.domain.XCloudShareResult;
import com.priviren.xcloud.services.impl.XCloudShareManager;
import com.priviren.xcloud.type.XCloudShareErrorType;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.widget.adapter.XCloudShareDevsListAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 远端共享设备列表.
 *
 */
public class XCloudShareDevsListActivity extends BaseXCloudActivity implements View.OnClickListener {

    /**
     * Intent extra key under which callers pass the account name; the activity uses it for both
     * the title and the lookup.
     */
    public static final String ACCOUNT_NAME_PARAM = "accountName";

    /**
     * Set by the worker as soon as a refresh load starts, whether or not the refresh then
     * succeeds; onBackPressed reads it to return RESULT_OK.
     */
    private boolean hasRefresh = false;

    private XProgressDialog progressDialog;

    private String accountName;

    private RelativeLayout xcloudShareDevsTipLayout;
    private ExpandableListView xcloudShareDevsListView;

    private XCloudShareDevsListAdapter shareDevsExpandableAdapter;

    /**
     * Each field holds only the most recent thread; starting a new one replaces the reference
     * after the older thread is disabled.
     */
    private ConnectShareThread connectShareThread;
    private RefreshDateThread refreshDateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.xcloud_share_devs_list_activity);
        super.onCreate(savedInstanceState);

        accountName = getIntent().getStringExtra(ACCOUNT_NAME_PARAM);

        initViews();
        loadData(false);
    }

    /**
     * 加载设备数据.
     *
     * @param isRefresh 是否刷新
     */
    private void loadData(boolean isRefresh) {
        // Not cancelable, so the dialog stays until the load's UI callback dismisses it.
        progressDialog = XProgressDialog.show(this, R.string.global_loding);
        progressDialog.setCancelable(false);
        // Disabling only stops the older thread from posting its result if it has not yet reached
        // its second isValidate check; its network call still runs to the end.
        if (refreshDateThread != null && refreshDateThread.isAlive()) {
            refreshDateThread.disable();
        }
        refreshDateThread = new RefreshDateThread(isRefresh);
        refreshDateThread.start();
    }

    private void initViews() {
        topTitleTxv.setText(accountName);
        topRightBtn.setImageResource(R.drawable.refresh_white_btn);

        xcloudShareDevsTipLayout = (RelativeLayout) findViewById(R.id.xcloudShareDevsTipLayout);

        xcloudShareDevsListView = (ExpandableListView) findViewById(R.id.xcloudShareDevsListView);
        shareDevsExpandableAdapter = new XCloudShareDevsListAdapter(this);
        xcloudShareDevsListView.setAdapter(shareDevsExpandableAdapter);
        // Returning true consumes group clicks, so a group cannot be collapsed; the loader expands
        // every group after filling the adapter.
        xcloudShareDevsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        xcloudShareDevsListView.setOnChildClickListener(onChildClickListener);

        topRightBtn.setOnClickListener(this);
    }

    /**
     * 跳转到远程共享文件
     *
     * @param shareDev
     * @param childPosition
     */
    private void gotoSharedFileBrowse(ShareDev shareDev, final int childPosition) {
        // Disables any earlier open request so only the latest tap can launch the browse screen.
        if (connectShareThread != null) connectShareThread.disable();
        progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_share_load_devs_dialog_msg));
        // Cancelable, unlike the loading dialog; cancelling it disables this thread before it
        // reaches its check in run.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                connectShareThread.disable();
            }
        });
        connectShareThread = new ConnectShareThread(shareDev, childPosition);
        connectShareThread.start();
    }

    private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Groups are devices and children index into that device's file list; a device without
            // a file list ignores the tap.
            ShareDev shareDev = (ShareDev) shareDevsExpandableAdapter.getGroup(groupPosition);
            if (shareDev != null && shareDev.getFileInfoList() != null) {
                gotoSharedFileBrowse(shareDev, childPosition);
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topRightBtn://刷新
                refreshPCList();
                break;
        }
    }

    /**
     * 刷新电脑列表
     */
    private void refreshPCList() {
        // The spin is stopped by clearAnimation in the load's UI callback, whatever the load's
        // outcome.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.public_rotate_anim);
        topRightBtn.startAnimation(operatingAnim);

        loadData(true);
    }

    @Override
    public void onBackPressed() {
        if (connectShareThread != null && connectShareThread.isAlive())
            connectShareThread.disable();
        if (refreshDateThread != null && refreshDateThread.isAlive())
            refreshDateThread.disable();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK only if a refresh was started.
        if (hasRefresh) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * 跳转到共享文件列表界面的线程.
     */
    private class ConnectShareThread extends Thread {
        /**
         * Checked once when run starts; disabling afterwards does not stop the activity from
         * opening.
         */
        private boolean isValidate = true;

        private ShareDev shareDev;
        private int childPosition;

        private ConnectShareThread(ShareDev shareDev, int childPosition) {
            this.shareDev = shareDev;
            this.childPosition = childPosition;
        }

        @Override
        public void run() {
            // childPosition is only checked against zero here; an index past the end makes get
            // throw, which the catch below logs.
            if (isValidate && shareDev != null && childPosition >= 0) {
                try {
                    final ShareFileInfo shareFileInfo = shareDev.getFileInfoList().get(childPosition);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(XCloudShareDevsListActivity.this, XCloudSharedFileBrowseActivity.class);
                            intent.putExtra("remotePath", shareFileInfo.getFilePath());
                            intent.putExtra("remoteName", shareFileInfo.getFileName());
                            intent.putExtra("deviceUUID", shareDev.getSharedDeviceUUID());
                            // Devices listed here are opened with the private share type, while
                            // the share-code screen uses the public type.
                            intent.putExtra("shareTypeCode", XCloudShareType.SHARE_TYPE_PRIVATE.getValue());
                            startActivity(intent);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs right after the intent is posted, or after a failure, so the dialog is
                    // dismissed even when no activity opens.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

        public void disable() {
            isValidate = false;
        }

    }

    /**
     * 加载设备数据的线程.
     */
    private class RefreshDateThread extends Thread {
        private boolean isRefresh = false;

        private boolean isValidate = true;

        public RefreshDateThread(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }

        public void run() {
            if (isValidate) {
                ShareAccount shareAccount = null;
                XCloudShareResult xCloudShareResult;
                // The refresh path passes the current user's name, or null when there is no user,
                // together with the account name; the first load only looks the account up by
                // name.
                if (isRefresh) {
                    hasRefresh = true;
                    String userName = global.getUser() == null ? null : global.getUser().getUserName();
                    xCloudShareResult = XCloudShareManager.getInstance().refreshShareAccount(XCloudShareType.SHARE_TYPE_PRIVATE, userName, accountName);
                } else {
                    xCloudShareResult = XCloudShareManager.getInstance().getShareAccount(accountName);
                }

                boolean isSuccess = false;
                // Both the success flag and an error type of SUCCESS are required; a null account
                // then leaves shareDevList null and shows the empty tip.
                if (xCloudShareResult.isSuccess() && xCloudShareResult.getxCloudShareErrorType() == XCloudShareErrorType.SUCCESS) {
                    shareAccount = xCloudShareResult.getRefreshShareAccount();
                    isSuccess = true;
                }

                final List<ShareDev> shareDevList;
                if (shareAccount == null) {
                    shareDevList = null;
                } else {
                    shareDevList = shareAccount.getShareDevList();
                }

                final boolean finalIsSuccess = isSuccess;
                final XCloudShareResult finalXCloudShareResult = xCloudShareResult;
                // Checked again after the blocking fetch: a thread disabled meanwhile drops its
                // result and leaves the UI to the newer thread.
                if (isValidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            if (finalIsSuccess) {
                                if (shareDevList != null && !shareDevList.isEmpty()) {
                                    shareDevsExpandableAdapter.setDataAndUpdateUI(shareDevList);
                                    // Every group is expanded here because the group click
                                    // listener stops the user from expanding or collapsing them.
                                    for (int i = 0; i < shareDevList.size(); i++) {
                                        xcloudShareDevsListView.expandGroup(i);
                                    }
                                    // The refresh button is visible only when at least one device
                                    // is listed, so an empty or failed load hides it.
                                    topRightBtn.setVisibility(View.VISIBLE);
                                    xcloudShareDevsTipLayout.setVisibility(View.GONE);
                                    xcloudShareDevsListView.setVisibility(View.VISIBLE);
                                } else {
                                    xcloudShareDevsTipLayout.setVisibility(View.VISIBLE);
                                    xcloudShareDevsListView.setVisibility(View.GONE);
                                    shareDevsExpandableAdapter.setDataAndUpdateUI(new ArrayList<ShareDev>());
                                    topRightBtn.setVisibility(View.GONE);
                                }
                            } else {
                                XCloudShareErrorType xCloudShareErrorType = finalXCloudShareResult.getxCloudShareErrorType();
                                // Only the offline and network error types show a toast; any other
                                // failure just shows the empty tip.
                                if (XCloudShareErrorType.DEVS_NOT_ONLINE == xCloudShareErrorType) {
                                    XToast.showToast(R.string.xcloud_share_not_exist_online_device_tip, 0);
                                } else if (XCloudShareErrorType.NET_ERROR == xCloudShareErrorType) {
                                    XToast.showToast(R.string.global_load_data_failed, 0);
                                }

                                xcloudShareDevsTipLayout.setVisibility(View.VISIBLE);
                                xcloudShareDevsListView.setVisibility(View.GONE);
                                shareDevsExpandableAdapter.setDataAndUpdateUI(new ArrayList<ShareDev>());
                                topRightBtn.setVisibility(View.GONE);
                            }
                            topRightBtn.clearAnimation();
                        }
                    });
                }
            }
        }

        public void disable() {
            this.isValidate = false;
        }

    }
}
