/*
 * Shows the user's public share directories, fetched from the server, in an expandable list, with
 * a refresh button and a button that opens the remote view of FileTransferActivity.
 * refreshPublicShareData is the single loading path: guarded by isRefreshingPublicShareData, it
 * can show a progress dialog, starts the refresh button spinning, clears the adapter, fetches with
 * ConnectionUtil.getUserShareDirList on a worker thread, and then on the UI thread applies the
 * result, records failure in isRefreshFailed and clears the busy flag.
 * refreshPublicShareHasNoContentOnUI picks which layouts are visible from those two flags and a
 * list, and runs after each refresh and whenever the adapter reports a data change.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.widget.adapter.XCloudSharePublicShareAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：XCloudShareSettingActivity.java
 * 用途：UI，小云共享管理功能主界面
 */
public class XCloudShareSettingActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener
{
    private View publicShareLayout = null;
    private View publicShareHasContentLayout = null;
    private View publicShareNoContentLayout = null;
    private ImageButton publicShareRefreshButton = null;
    private Button publicShareButton = null;
    private Animation animationRefreshPublicShare = null;
    private ExpandableListView publicShareListView = null;

    /**
     * Backing list handed to the adapter; the data-set observer checks this list to decide between
     * the content and no-content layouts.
     */
    private List<ShareFileInfo> xCloudSharePublicShareDataList = new ArrayList<ShareFileInfo>();
    private XCloudSharePublicShareAdapter xCloudSharePublicShareAdapter = null;
    /**
     * volatile because it is read inside UI-thread runnables and written both in
     * refreshPublicShareData and in the fetch completion; it is what drops a refresh request while
     * another is in flight.
     */
    private volatile boolean isRefreshingPublicShareData = false;
    private ProgressDialog publicShareProgressDialog = null;
    /**
     * Set after each fetch; when true, the content layout stays visible instead of the no-content
     * hint, so a failed load is not shown as having no shares.
     */
    private boolean isRefreshFailed;

    private void initViews()
    {
        topTitleTxv.setText(R.string.share_setting_title);
        publicShareLayout = findViewById(R.id.publicShareLayout);
        publicShareHasContentLayout = findViewById(R.id.publicShareHasContentLayout);
        publicShareNoContentLayout = findViewById(R.id.publicShareNoContentLayout);
        publicShareRefreshButton = (ImageButton) findViewById(R.id.publicShareRefreshButton);
        publicShareRefreshButton.setOnClickListener(this);
        publicShareButton = (Button) findViewById(R.id.publicShareButton);
        publicShareButton.setOnClickListener(this);
        publicShareListView = (ExpandableListView) findViewById(R.id.publicShareListView);
        publicShareListView.setOnItemClickListener(this);
        xCloudSharePublicShareAdapter = new XCloudSharePublicShareAdapter(
                this, xCloudSharePublicShareDataList, publicShareListView);
        publicShareListView.setAdapter(xCloudSharePublicShareAdapter);
        // Every change the adapter reports re-evaluates the layouts against the activity's own
        // list rather than the list just fetched.
        xCloudSharePublicShareAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                refreshPublicShareHasNoContentOnUI(xCloudSharePublicShareDataList);
            }
        });
        // Spins the refresh icon about its centre, one full turn every 400 ms, repeating until
        // clearAnimation stops it.
        animationRefreshPublicShare = new RotateAnimation(0.0F, 360.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.5F);
        animationRefreshPublicShare.setDuration(400L);
        animationRefreshPublicShare.setRepeatCount(Animation.INFINITE);
    }

    /**
     * The flag is read when the runnable runs, not when it is posted. The animation is reset
     * before being restarted so each spin begins at 0 degrees.
     */
    private void refrehPublicShareRefreshButtonAnimOnUI()
    {
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isRefreshingPublicShareData)
                {
                    publicShareRefreshButton.clearAnimation();
                    animationRefreshPublicShare.reset();
                    publicShareRefreshButton
                            .startAnimation(animationRefreshPublicShare);
                }
                else
                {
                    publicShareRefreshButton.clearAnimation();
                    animationRefreshPublicShare.reset();
                }
            }
        });
    }

    /**
     * synchronized together with the flag, a call made while a fetch is running returns at once,
     * and its dialog and toast options are dropped. onResume passes true for the dialog, while the
     * refresh button passes false; isShowResultToast only controls the failure toast.
     */
    private synchronized void refreshPublicShareData(final boolean forceShowProgressDialog, final boolean isShowResultToast)
    {
        if (isRefreshingPublicShareData)
        {
            return;
        }

        isRefreshingPublicShareData = true;

        if (forceShowProgressDialog)
        {
            // A new dialog is created only when none is showing, so overlapping calls never stack
            // dialogs.
            if (publicShareProgressDialog == null
                    || !publicShareProgressDialog.isShowing())
            {
                publicShareProgressDialog = ProgressDialogExp.show(this, "",
                        R.string.global_operating);
            }
        }

        // Called with null while the busy flag is set, so only the no-content layout is hidden
        // during loading.
        refreshPublicShareHasNoContentOnUI(null);
        refrehPublicShareRefreshButtonAnimOnUI();
        xCloudSharePublicShareAdapter.clearDataAndUpdateUI();
        new Thread()
        {
            @Override
            public void run()
            {
                // A null result marks a failed fetch; an empty list means the user has no public
                // shares.
                final List<ShareFileInfo> publicShareDataList = ConnectionUtil
                        .getUserShareDirList(true);
                xCloudSharePublicShareAdapter
                        .setDataAndUpdateUI(publicShareDataList);
                XCloudShareSettingActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (publicShareProgressDialog != null
                                && publicShareProgressDialog.isShowing())
                        {
                            publicShareProgressDialog.dismiss();
                        }

                        // On failure the adapter keeps the empty state from clearDataAndUpdateUI
                        // and the layout logic shows the content area rather than the no-content
                        // hint.
                        if (null == publicShareDataList)
                        {
                            isRefreshFailed = true;
                            if (isShowResultToast)
                            {
                                ToastExp.makeText(getApplicationContext(),
                                        R.string.global_load_data_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            isRefreshFailed = false;
                            xCloudSharePublicShareAdapter.setDataAndUpdateUI(publicShareDataList);
                        }

                        // The flag is cleared before the layout and animation updates, so both see
                        // the finished state and the spinner stops.
                        isRefreshingPublicShareData = false;
                        refreshPublicShareHasNoContentOnUI(publicShareDataList);
                        refrehPublicShareRefreshButtonAnimOnUI();
                    }
                });
            }
        }.start();
    }

    /**
     * Checks run in order: refreshing hides only the no-content layout; a failed fetch shows the
     * content layout; a null or empty list shows the no-content layout; anything else shows
     * content. Example: a successful fetch returning an empty list, with isRefreshFailed false,
     * shows the no-content layout.
     */
    private void refreshPublicShareHasNoContentOnUI(
            final List<ShareFileInfo> xCloudSharePublicShareDataListTemp)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                publicShareLayout.setVisibility(View.VISIBLE);

                if (isRefreshingPublicShareData)
                {
                    publicShareNoContentLayout.setVisibility(View.GONE);
                }
                else if (isRefreshFailed)
                {
                    publicShareHasContentLayout.setVisibility(View.VISIBLE);
                    publicShareNoContentLayout.setVisibility(View.GONE);
                }
                else if (xCloudSharePublicShareDataListTemp == null
                        || xCloudSharePublicShareDataListTemp.isEmpty())
                {
                    publicShareNoContentLayout.setVisibility(View.VISIBLE);
                    publicShareHasContentLayout.setVisibility(View.GONE);
                }
                else
                {
                    publicShareHasContentLayout.setVisibility(View.VISIBLE);
                    publicShareNoContentLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.publicShareRefreshButton:
                // 刷新公共共享目录
                refreshPublicShareData(false, true);
                break;
            case R.id.publicShareButton:
                // 到远程网盘共享目录
                Intent intent = new Intent(XCloudShareSettingActivity.this,FileTransferActivity.class);
                // FileTransferActivity receives the extra "show" with the value "showRemote".
                intent.putExtra("show", "showRemote");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.xcloud_share_setting_activity);
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume refreshes with the dialog and the failure toast; if a fetch is already
        // running the request is dropped by the guard.
        this.refreshPublicShareData(true, true);
    }
}
