/*
 * Browses the connected device's remote storage as a folder tree in a list. It starts from the
 * DIRECTORY_ROOT sentinel path and fetches each folder's non-hidden children on a background
 * thread through ConnectionUtil.getDirectory, then hands a sorted list to the adapter on the UI
 * thread. curRemoteFile is the shared cursor: opening a folder links it to its parent and caches
 * its children, so onBackPressed can walk upward from that cache without another fetch and restore
 * the saved scroll position. An edit mode, entered by the edit button or a long press, shows a
 * bottom bar with select-all and download, and checked files are queued for download. Visible rows
 * get folder icons and image thumbnails after scrolling settles, and storage-mount and connection
 * callbacks reload data or update the share and download buttons.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.domain.dtconnection.XCloudShareAppendDirResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.widget.adapter.RemoteXCloudAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.NetTransmissionService;

import java.io.File;
import java.io.Serializable;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 远程X云目录界面
 */
public class RemoteXCloudActivity extends RemoteBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

    /** 跳转到图片浏览页面的请求码 */
    private static final int REQUEST_CODE_LOOK_BIG_IMAGE = 1;

    /**
     * Sentinel absolute path that marks the root folder; isRoot compares against it, and initData
     * and onRefreshRemoteFiles request the root listing with it.
     */
    public static final String DIRECTORY_ROOT = "$DEFAULT$";

    /** 远程文件列表 */
    private ListView remoteFileListView;

    /** 返回根目录 */
    private TextView backRootTxv;

    /** 编辑按钮 */
    private ImageButton editModelBtn;
    /** 刷新按钮 */
    private ImageButton refreshBtn;
    /** 底部操作栏 */
    private View bottomLayout;
    /** 下载按钮 */
    private ImageButton downloadBtn;
    /** 全选复选框 */
    private CheckBox allChooseCBox;
    /** 全选区域 */
    private LinearLayout allChooseCBLayout;

    /** 无数据提示布局 */
    private RelativeLayout noDataTipLayout;
    /** 设备存储未挂载提示布局 */
    private RelativeLayout remoteStorageNotMountLayout;

    /** 远程文件数量提示 */
    private TextView remoteFileNumTxv;

    /** 显示程序加载框 */
    private XProgressDialog progressDialog;

    /** 远程文件列表适配器 */
    private RemoteXCloudAdapter remoteXCloudAdapter;

    /** 是否编辑模式 */
    private boolean isEditMode;

    /** 当前浏览的远程文件 */
    private RemoteFile curRemoteFile;

    /** 是否全选 */
    private boolean isCheckAll;

    /** 数据刷新时的动画 */
    private Animation refreshDataAnim;

    /**
     * Fetch for the folder most recently opened from the list. onItemClick, the dialog's cancel
     * listener and onBackPressed call disable on it, so a late result from a superseded or
     * cancelled fetch never replaces the folder on screen.
     */
    private GetRemoteFileListThread getRemoteFileListThread;

    /**
     * Written by onScroll as the first visible adapter index, clamped to at least 0, and read by
     * onScrollStateChanged and onActivityResult to pick which rows get images.
     */
    private int startPosition;// 当前显示可见项的开始位置

    /**
     * Exclusive end of the visible range: startPosition plus the visible count, capped at the
     * adapter count, so loadImage never indexes past the list.
     */
    private int endPosition; // 当前显示可见项的结束位置

    /**
     * Number of leading rows that initStartImages loads thumbnails for after a folder opens;
     * shorter lists load every row.
     */
    private int INIT_END_INDEX = 10; // 页面初始化加载10个 图片

    protected ImageView maskImageView;

    /**
     * Last state applied by setDownloadBtnEnable, which only touches the button when the checked
     * state or the connection differs from these. Starting at true and false means the first call
     * with false, from initViews, does apply the disabled look.
     */
    private boolean preHasFile = true;
    private boolean preConnected = false;

    /**
     * initViews must run before initData, because the fetch's UI callbacks use the adapter and the
     * layouts that initViews binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.remote_xcloud_activity);
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A dialog still showing from an earlier load is dismissed first, so repeated calls such
        // as those from refreshStorageStatusUI do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_remote_xcloud_data));
        // Back cancels the dialog but a touch outside does not. Cancelling only hides the dialog;
        // the fetch keeps running and still updates the list.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The fetch runs off the UI thread; every view change is posted back with runOnUiThread.
        new Thread() {
            public void run() {
                // A fresh root node replaces curRemoteFile, so any folder the user had opened, and
                // its parent chain, is dropped and browsing restarts at the root.
                curRemoteFile = new RemoteFile();
                curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
                curRemoteFile.setDirectory(true);
                try {
                    // Hidden entries are filtered out. The result is cached as the root's children
                    // only when it is non-empty.
                    final List<RemoteFile> rootDirectory = ConnectionUtil.getDirectory(curRemoteFile,
                            new RemoteFileFilter() {
                                @Override
                                public boolean accept(RemoteFile remoteFile) {
                                    return !remoteFile.isHidden();
                                }

                            });
                    // A null or empty root hides the bottom bar, even in edit mode, and shows the
                    // no-data notice; the adapter keeps whatever it showed before.
                    if (rootDirectory == null || rootDirectory.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMenu(false);
                                noDataTipLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        curRemoteFile.setChildList(rootDirectory);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noDataTipLayout.setVisibility(View.GONE);
                                remoteStorageNotMountLayout.setVisibility(View.GONE);
                                // Sorting happens on the UI thread right before the adapter gets
                                // the list, so directories come first on screen.
                                sortFiles(rootDirectory);
                                remoteXCloudAdapter.setDataAndUpdateUI(rootDirectory);
                                // The root has no parent to return to, so the back label stays
                                // hidden; the bottom bar follows the current edit mode.
                                backRootTxv.setVisibility(View.INVISIBLE);
                                showMenu(isEditMode);
                            }
                        });
                    }
                } catch (ConnectException e) {
                    // On a connection failure the folder-name placeholder in the message is filled
                    // with an empty string, since the root has no name.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tip = resources.getString(R.string.remote_share_get_folder_failed);
                            XToast.showToast(String.format(tip, ""), Toast.LENGTH_SHORT);
                        }
                    });
                } finally {
                    // Runs on success and failure alike, so the loading dialog never stays up
                    // after the fetch ends.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }.start();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        topTitleTxv.setText(R.string.remote_xcloud_top_bar_title);
        refreshShareBtn();
        resources = getResources();
        remoteFileListView = (ListView) findViewById(R.id.remoteFileListView);
        bottomLayout = findViewById(R.id.bottomLayout);
        downloadBtn = (ImageButton) findViewById(R.id.downloadBtn);
        allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
        allChooseCBLayout = (LinearLayout) findViewById(R.id.allChooseCBLayout);
        noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);
        remoteStorageNotMountLayout = (RelativeLayout) findViewById(R.id.remoteStorageNotMountLayout);
        remoteFileNumTxv = (TextView) findViewById(R.id.remoteFileNumTxv);
        backRootTxv = (TextView) findViewById(R.id.backRootTxv);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        editModelBtn = (ImageButton) findViewById(R.id.editModelBtn);
        // Starts hidden because the first listing is the root.
        backRootTxv.setVisibility(View.INVISIBLE);

        topTitleTxv.setOnClickListener(this);
        backRootTxv.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        editModelBtn.setOnClickListener(this);
        allChooseCBLayout.setOnClickListener(this);
        // Selection and download state start cleared: the checkbox is unchecked, and the download
        // button gets its disabled icon through the change check in setDownloadBtnEnable.
        allChooseCBox.setChecked(false);
        downloadBtn.setOnClickListener(this);
        setDownloadBtnEnable(false);

        remoteXCloudAdapter = new RemoteXCloudAdapter(this, remoteFileListView);
        remoteFileListView.setAdapter(remoteXCloudAdapter);
        remoteFileListView.setOnItemClickListener(this);
        remoteFileListView.setOnItemLongClickListener(this);
        // Scroll callbacks drive thumbnail loading through startPosition and endPosition.
        remoteFileListView.setOnScrollListener(this);
        setEditModel(false);
    }

    /**
     * 刷新分享按钮状态
     * 
     */
    private void refreshShareBtn() {
        // The share button shows only when all four conditions hold: logged in, connected, the
        // connection has authentication-type permission, and the list is not in edit mode. Any
        // other combination hides it.
        if (global.isLogin() && global.isConnected()
                && global.getCurDeviceConnectedPermissionType() == Device.DeviceConnectedPermissionType.TYPE_AUTHENTICATION
                && !isEditMode) {
            topRightBtn.setVisibility(View.VISIBLE);
        } else {
            topRightBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新下载按钮状态
     * 
     * @param isConn
     */
    public void refreshDownloadBtn(boolean isConn) {
        // Guards against calls made before initViews has bound the button. The button is enabled
        // exactly when isConn is true.
        if (downloadBtn != null) {
            if (isConn) {
                downloadBtn.setEnabled(true);
            } else {
                downloadBtn.setEnabled(false);
            }
        }
    }

    /**
     * 设置下载按钮是否可用
     * 
     * @param hasFile
     */
    public void setDownloadBtnEnable(boolean hasFile) {
        // Example: with preHasFile true and preConnected false, a call with hasFile true while
        // connected applies the active icon and enables the button, because the connection
        // changed. A repeat call with the same inputs does nothing.
        if (preHasFile != hasFile || preConnected != global.isConnected()) {
            if (hasFile) {
                downloadBtn.setImageResource(R.drawable.bottom_download_btn_bg);
                refreshDownloadBtn(global.isConnected());
            } else {
                // With nothing checked, the button shows its disabled icon yet stays clickable, so
                // a tap reaches the empty-selection toast in onClick.
                downloadBtn.setImageResource(R.drawable.bottom_download_btn_disable);
                downloadBtn.setEnabled(true);
            }
            preHasFile = hasFile;
            preConnected = global.isConnected();
        }
    }

    /**
     * 显示选中数量
     * 
     * @param num
     */
    public void setCheckedNumText(int num) {
        if (remoteFileNumTxv != null) {
            // Counts above one use the plural string and exactly one uses the singular; both are
            // formatted with the count and parsed as HTML. Zero or a negative count shows the
            // nothing-chosen text, and the download button state follows the same zero test.
            if (num > 0) {
                if (num > 1) {
                    remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, num)));
                } else {
                    remoteFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, num)));
                }
                setDownloadBtnEnable(true);
            } else {
                remoteFileNumTxv.setText(getString(R.string.unchoose_file_text));
                setDownloadBtnEnable(false);
            }
        }
    }

    /**
     * 显示底部操作面板
     */
    public void showMenu(boolean isShow) {
        // isShown guards each direction, so the in or out animation only plays on a real
        // visibility change, not when showMenu is called again with the same value.
        if (isShow) {
            if (!bottomLayout.isShown()) {
                bottomLayout.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
                bottomLayout.setAnimation(animation);
            }
        } else {
            if (bottomLayout.isShown()) {
                // The out animation is attached before the view is set to GONE.
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
                bottomLayout.setAnimation(animation);
                bottomLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 是否为根目录
     * 
     * @return
     */
    private boolean isRoot() {
        // A null cursor counts as root, so callers such as shareRemoteFile and the refresh error
        // message treat a not-yet-loaded state as the root.
        return curRemoteFile == null ? true : DIRECTORY_ROOT.equals(curRemoteFile.getAbsolutePath());
    }

    /**
     * 设置全选
     * 
     * @param isCheckAll
     */
    private void setCheckAll(boolean isCheckAll) {
        // Keeps the checkbox, the adapter's checks and the isCheckAll flag in step. The select-all
        // toggle in onClick flips the stored flag, so any other change of selection must also go
        // through here.
        allChooseCBox.setChecked(isCheckAll);
        if (isCheckAll) {
            remoteXCloudAdapter.checkAll();
        } else {
            remoteXCloudAdapter.resetCheck();
        }
        this.isCheckAll = isCheckAll;
    }

    /**
     * 设置编辑模式
     * 
     * @param isEditMode
     */
    private void setEditModel(boolean isEditMode) {
        // Only acts on a real change of mode. Leaving edit mode clears every check and hides the
        // bar; entering shows the bar and sets the selection text to none, which also puts the
        // download button in its empty state.
        if (isEditMode != this.isEditMode) {
            if (!isEditMode) {
                setCheckAll(false);
                showMenu(false);
            } else {
                showMenu(true);
                setCheckedNumText(0);
            }
            this.isEditMode = isEditMode;
        }
    }

    /**
     * 是否为编辑模式
     * 
     * @return
     */
    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * 分享当前目录
     */
    @Override
    void shareRemoteFile() {
        // Shares curRemoteFile's absolute path, which is DIRECTORY_ROOT at the root, as a public
        // share. The network call runs on a worker thread and the response is handled on the UI
        // thread.
        progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_share_file_dialog_msg));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final XCloudShareAppendDirResponse xCloudShareAppendDirResponse = ConnectionUtil.shareAppendShareDir(
                        XCloudShareType.SHARE_TYPE_PUBLIC, 0, curRemoteFile.getAbsolutePath(), null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Success needs both the response flag and a non-empty share key; if
                        // either is missing, the failure toast is shown.
                        String shareCode = xCloudShareAppendDirResponse.getShareKey();
                        if (xCloudShareAppendDirResponse.isSuccess() && !TextUtils.isEmpty(shareCode)) {
                            Intent intent = new Intent();
                            intent.setClass(RemoteXCloudActivity.this, XCloudShareResultActivity.class);
                            intent.putExtra("shareCode", shareCode);
                            // The root has no folder name of its own, so the top bar title is used
                            // as the share name.
                            if (isRoot()) {
                                intent.putExtra("shareName", getString(R.string.remote_xcloud_top_bar_title));
                            } else {
                                intent.putExtra("shareName", curRemoteFile.getName());
                            }
                            startActivity(intent);
                        } else {
                            XToast.showToast(R.string.share_file_fail_tip, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topTitleTxv:
                // Calls the superclass back handling directly, skipping this class's
                // onBackPressed, so a tap on the title does not step up through folders.
                super.onBackPressed();
                break;
            case R.id.allChooseCBLayout:
                // Toggles the stored flag rather than reading the checkbox.
                setCheckAll(!isCheckAll);
                break;
            case R.id.backRootTxv:
                // Goes up one folder level through onBackPressed, the same as the back key.
                onBackPressed();
                break;
            case R.id.refreshBtn:
                // The animation is loaded lazily here, before onRefreshRemoteFiles, which starts
                // it and later cancels it and needs it to be non-null.
                if (refreshDataAnim == null) {
                    refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_refresh_data);
                }
                onRefreshRemoteFiles();
                break;
            case R.id.editModelBtn:
                if (!isEditMode) {// 进入编辑模式隐藏分享主页按钮
                    topRightBtn.setVisibility(View.GONE);
                    editModelBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
                    setEditModel(true);
                } else {
                    // Leaving edit mode recomputes the share button rather than simply showing it,
                    // because it still depends on login, connection and permission.
                    editModelBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
                    setEditModel(false);
                    refreshShareBtn();
                }
                break;
            case R.id.downloadBtn:
                // checkStatus gates the whole download. The checked list is taken on the UI thread
                // before the worker starts.
                if (ConnectionUtil.checkStatus(this, true)) {
                    final List<RemoteFile> checkedFileList = remoteXCloudAdapter.getCheckedFileList();
                    if (checkedFileList.isEmpty()) {
                        XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
                    } else {
                        new Thread() {
                            public void run() {
                                List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
                                // Only plain files are queued; checked directories are skipped, so
                                // a selection made only of folders queues an empty list.
                                for (RemoteFile remoteFile : checkedFileList) {
                                    if (!remoteFile.isDirectory()) {
                                        DownloadFile downloadFile = new DownloadFile();
                                        downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
                                        downloadFile.setFileName(remoteFile.getName());
                                        downloadFile.setFileSize(remoteFile.getSize());
                                        downloadFileList.add(downloadFile);
                                    }
                                }

                                // Over an internet connection, the pay-status check must pass
                                // before queuing. On any other connection type, or when not
                                // connected, the files are queued directly.
                                if (Global.getInstance().isConnected()
                                        && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
                                    if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
                                        DownloadQueueManager.addToDownloadQueue(downloadFileList, RemoteXCloudActivity.this, true);
                                    }
                                } else {
                                    DownloadQueueManager.addToDownloadQueue(downloadFileList, RemoteXCloudActivity.this, true);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Selection is cleared once queuing has been attempted,
                                        // whether or not the pay check passed.
                                        setCheckAll(false);
                                    }
                                });
                            }
                        }.start();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新当前目录下的文件列表
     */
    private void onRefreshRemoteFiles() {
        refreshBtn.startAnimation(refreshDataAnim);
        // Checks are cleared before the fetch because the list is about to be replaced.
        setCheckAll(false);
        progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_refresh_data));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread() {
            public void run() {
                try {
                    // Refresh re-reads the folder that curRemoteFile points at, so the user stays
                    // in place. At the root, the path and directory flag are reset to the sentinel
                    // before the request.
                    if (isRoot()) {
                        curRemoteFile.setAbsolutePath(DIRECTORY_ROOT);
                        curRemoteFile.setDirectory(true);
                        final List<RemoteFile> rootDirectory = ConnectionUtil.getDirectory(curRemoteFile,
                                new RemoteFileFilter() {
                                    @Override
                                    public boolean accept(RemoteFile remoteFile) {
                                        return !remoteFile.isHidden();
                                    }

                                });
                        // An empty root shows the no-data notice but leaves the adapter's previous
                        // items in place.
                        if (rootDirectory == null || rootDirectory.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    noDataTipLayout.setVisibility(View.VISIBLE);
                                    backRootTxv.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            curRemoteFile.setChildList(rootDirectory);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    noDataTipLayout.setVisibility(View.GONE);
                                    remoteStorageNotMountLayout.setVisibility(View.GONE);
                                    sortFiles(rootDirectory);
                                    backRootTxv.setVisibility(View.INVISIBLE);
                                    remoteXCloudAdapter.setDataAndUpdateUI(rootDirectory);
                                }
                            });
                        }
                    } else {
                        // Unlike the root branch, a subfolder's result is stored and shown even
                        // when empty; in that case the no-data notice appears and no thumbnails
                        // are requested.
                        final List<RemoteFile> curFolderList = ConnectionUtil.getDirectory(curRemoteFile,
                                new RemoteFileFilter() {
                                    @Override
                                    public boolean accept(RemoteFile remoteFile) {
                                        return !remoteFile.isHidden();
                                    }

                                });
                        curRemoteFile.setChildList(curFolderList);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sortFiles(curFolderList);
                                remoteXCloudAdapter.setDataAndUpdateUI(curFolderList);
                                if (curFolderList.isEmpty()) {
                                    noDataTipLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataTipLayout.setVisibility(View.GONE);
                                    remoteStorageNotMountLayout.setVisibility(View.GONE);
                                    // Thumbnails are started only for non-empty subfolders; the
                                    // root branch does not start them.
                                    initStartImages();
                                }
                            }
                        });
                    }
                } catch (ConnectException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tip = resources.getString(R.string.remote_share_get_folder_failed);
                            // The failure message names the current folder, or uses an empty name
                            // at the root.
                            if (isRoot()) {
                                tip = String.format(tip, "");
                            } else {
                                tip = String.format(tip, curRemoteFile.getName());
                            }
                            XToast.showToast(tip, Toast.LENGTH_SHORT);
                        }
                    });
                } finally {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The spinner animation is stopped on the UI thread in every outcome, after
                    // the dialog is dismissed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshDataAnim.cancel();
                            refreshDataAnim.reset();
                            refreshBtn.clearAnimation();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 远程文件列表项点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click is ignored when checkStatus fails or when the adapter returns no item.
        final RemoteFile remoteFile = (RemoteFile) remoteXCloudAdapter.getItem(position);
        if (ConnectionUtil.checkStatus(this, true) && remoteFile != null) {
            if (remoteFile.isDirectory()) {// 浏览子目录
                setCheckAll(false);
                // Any fetch still running is disabled so its result cannot overwrite the folder
                // about to open; cancelling the dialog disables the new fetch the same way.
                if (getRemoteFileListThread != null) {
                    getRemoteFileListThread.disable();
                }
                progressDialog = XProgressDialog.show(this, resources.getString(R.string.xcloud_loding_data));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getRemoteFileListThread.disable();
                    }
                });
                // The new thread links the folder to curRemoteFile as its parent only when its
                // result arrives.
                getRemoteFileListThread = new GetRemoteFileListThread(remoteFile);
                getRemoteFileListThread.start();
            } else if (!isEditMode) { // 打开文件
                FileType fileType = FileType.getFileType(remoteFile.getName());
                switch (fileType) {
                    case IMAGE: {
                        List<ImageFile> fileList = new ArrayList<ImageFile>();

                        // Converts the list position to an index among the adapter's image files,
                        // then asks ImageUtil for a window around it. Only that slice, with start
                        // and end inclusive, goes to the gallery, along with the current index
                        // inside it and the window's bounds.
                        int realPosition = remoteXCloudAdapter.getImageIndex(position);
                        ImageUtil.ImageGalleryPositionResult result = ImageUtil.calcBestPosition(remoteXCloudAdapter.getImageFiles().size(), realPosition);
                        Intent imgGalleryIntent = new Intent(this, ImageGalleryActivity.class);
                        // A null window opens nothing.
                        if (result != null) {
                            for (int i = result.getResultStartPosition(); i <= result
                                    .getResultEndPosition(); i++) {
                                ImageFile imageFile = remoteXCloudAdapter.getImageFiles().get(i);
                                fileList.add(imageFile);
                            }
                            imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_LIST_PARAM, (Serializable) fileList);
                            imgGalleryIntent.putExtra(ImageGalleryActivity.CUR_PAGE_PARAM, ImageGalleryActivity.REMOTE_FILE_PAGE);
                            imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_POSITION_PARAM, result.getResultCurPostion());
                            imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_START_POSITION_PARAM, result.getResultStartPosition());
                            imgGalleryIntent.putExtra(ImageGalleryActivity.FILE_TOTAL_END_POSITION_PARAM, result.getResultEndPosition());
                            // Started for a result so that onActivityResult can scroll the list to
                            // the image viewed last.
                            startActivityForResult(imgGalleryIntent, REQUEST_CODE_LOOK_BIG_IMAGE);
                        }
                    }
                        break;
                    case AUDIO: {
                        // 使用系统相应程序进行音频播放
                        Intent intentHttp = new Intent(this, NetTransmissionService.class);
                        intentHttp.setAction("10");
                        startService(intentHttp);
                        MediaFile mediaFile = new MediaFile(remoteFile);
                        Uri uri = Uri.parse(mediaFile.getPlayPath());
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setDataAndType(uri, "audio/*");
                        // Failures such as a missing handler activity are caught and logged, so
                        // the tap does nothing instead of crashing.
                        try {
                            sendBroadcast(new Intent("com.priviren.music.stop"));//先关闭内置播放器
                            startActivity(intent2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    case VIDEO: {
                        // 调用系统默认播放器
                        Intent intentHttp = new Intent(this, NetTransmissionService.class);
                        intentHttp.setAction("10");
                        startService(intentHttp);
                        MediaFile mediaFile = new MediaFile(remoteFile);
                        Uri uri = Uri.parse(mediaFile.getPlayPath());
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setDataAndType(uri, "video/*");
                        try {
                            sendBroadcast(new Intent("com.priviren.music.stop"));//先关闭内置播放器
                            startActivity(intent2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    default: {
                        // Any other type opens the preview screen, with the RemoteFile passed as
                        // an extra.
                        Intent intent = new Intent(this, RemoteFilePreviewActivity.class);
                        intent.putExtra(RemoteFilePreviewActivity.REMOTE_FILE_PARAM, remoteFile);
                        startActivity(intent);
                        break;
                    }
                }
            } else { // 选中
                remoteXCloudAdapter.changeCheckBox(position);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 重置进入图片浏览之前的列表项位置
        if (resultCode == RESULT_OK && REQUEST_CODE_LOOK_BIG_IMAGE == requestCode) {
            // The gallery returns the index of the image viewed last, or the -1 default when the
            // extra is absent; that index is mapped back to a list position.
            int index = data.getIntExtra("resultImageIndex", -1);
            if (index != -1) {
                // 根据index调整position
                int tempPosition = remoteXCloudAdapter.getRemoteIndex(index);
                remoteFileListView.setSelection(tempPosition);
                // Example: with start 4 and end 11 from the last scroll, 7 rows were visible. An
                // image mapped to list position 30 in a 33-row list gives an end of 37, capped to
                // 33, so rows 30 to 32 get thumbnails.
                int visibleItemCount = endPosition - startPosition;
                int tempEndPosition = tempPosition + visibleItemCount;
                if (tempEndPosition >= remoteXCloudAdapter.getCount()) {
                    tempEndPosition = remoteXCloudAdapter.getCount();
                }
                loadImage(tempPosition, tempEndPosition);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only when scrolling settles, for the range the latest onScroll recorded.
        // The first visible position is saved on the current folder so onBackPressed can restore
        // it when the user returns there.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadImage(startPosition, endPosition);
            if (curRemoteFile != null) {
                curRemoteFile.listviewFirstPosition = remoteFileListView.getFirstVisiblePosition();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 5 and 8 visible items in a 10-row adapter give start 5 and end
        // 13, capped to 10.
        startPosition = firstVisibleItem;
        if (startPosition <= 0) {
            startPosition = 0;
        }
        endPosition = startPosition + visibleItemCount;
        if (endPosition >= remoteXCloudAdapter.getCount()) {
            endPosition = remoteXCloudAdapter.getCount();
        }
    }

    /**
     * 当前连接设备是否有存储
     * 
     * @return
     */
    private boolean hasStorage() {
        // True only when a device is connected and reports STATUS_MOUNTED; any other status, or no
        // device, gives false.
        boolean result = false;
        if (global.getCurConnectedDevice() != null) {
            RemoteStorageMountStatus remoteStorageMountStatus = global.getCurConnectedDevice()
                    .getRemoteStorageMountStatus();
            switch (remoteStorageMountStatus) {
                case STATUS_MOUNTED:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Without a cursor or mounted storage there is nothing to navigate, so the screen goes
        // back after disabling any running fetch.
        if (curRemoteFile == null || !hasStorage()) {
            if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
                getRemoteFileListThread.disable();
            }
            super.onBackPressed();
        } else {
            if (isRoot()) {
                if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
                    getRemoteFileListThread.disable();
                }
                super.onBackPressed();
            } else {
                // A non-root folder steps up to its cached parent without a network call. A null
                // parent closes the screen instead.
                final RemoteFile parentRemoteFile = curRemoteFile.getParent();
                if (parentRemoteFile != null) {
                    setCheckAll(false);
                    // The parent's cached children are re-sorted and shown. Once the adapter has
                    // updated, the list scrolls back to the position saved for the parent in
                    // onScrollStateChanged.
                    List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
                    sortFiles(preLevelFolderList);
                    // curRemoteFile must move to the parent before isRoot picks the back label's
                    // visibility and before the callback reads listviewFirstPosition.
                    curRemoteFile = parentRemoteFile;
                    if (!isRoot()) {
                        backRootTxv.setVisibility(View.VISIBLE);
                    } else {
                        backRootTxv.setVisibility(View.INVISIBLE);
                    }
                    remoteXCloudAdapter.setDataAndUpdateUI(preLevelFolderList, new CallBack() {
                        @Override
                        public void call() {
                            remoteFileListView.setSelection(curRemoteFile.listviewFirstPosition);
                            showMenu(isEditMode);
                        }
                    });
                    // Both notices are hidden because the parent is shown from its cached list.
                    noDataTipLayout.setVisibility(View.GONE);
                    remoteStorageNotMountLayout.setVisibility(View.GONE);
                } else {
                    if (getRemoteFileListThread != null && getRemoteFileListThread.isAlive()) {
                        getRemoteFileListThread.disable();
                    }
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending thumbnail work so no loading continues for this screen's views after it is
        // destroyed.
        AsyncThumbnailLoader.getInstance(getApplicationContext()).stopLoadingTask();// 停止异步缩略图加载
        super.onDestroy();
    }

    /**
     * 查看是否有图片，有的话进行加载
     */
    private void initStartImages() {
        // The 100 ms sleep comes right after the adapter has received new data. loadImage finds
        // rows by view tag, so rows not yet created are skipped.
        Thread initImgThread = new Thread() {
            public void run() {
                try {
                    // 休眠100毫秒
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Example: 25 rows load thumbnails for rows 0 to 9; 4 rows load rows 0 to 3.
                if (remoteXCloudAdapter.getCount() >= INIT_END_INDEX) {
                    loadImage(0, INIT_END_INDEX);
                } else {
                    loadImage(0, remoteXCloudAdapter.getCount());
                }
            }
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }

    /**
     * 图片异步加载显示
     * 
     * @param start
     *            开始位置
     * @param end
     *            结束位置
     */
    protected void loadImage(int start, int end) {
        // An empty or inverted range does nothing; end is exclusive.
        if (start < end) {
            for (int i = start; i < end; i++) {
                // 单项加载出现的异常在此捕获，不影响其余项
                try {
                    final RemoteFile remoteFile = (RemoteFile) remoteXCloudAdapter.getItem(i);

                    // Folder rows get the folder icon directly.
                    if (remoteFile.isDirectory()) {// 文件夹
                        ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(remoteFile.getAbsolutePath());
                        if (imageView != null) {
                            imageView.setImageResource(R.drawable.public_file_type_icon_folder);
                        }
                    }

                    // Only non-folder files whose name maps to FileType.IMAGE get thumbnails;
                    // other files are left alone.
                    if (remoteFile != null && !remoteFile.isDirectory()
                            && FileType.getFileType(remoteFile.getName()) == FileType.IMAGE) {// 文件：图片
                        final String url = remoteFile.getAbsolutePath();
                        // The absolute path serves as both the loader key and the row's view tag.
                        // A non-null return is applied at once on the UI thread, and the callback
                        // sets the image when the loader delivers one. The download listener
                        // ignores all progress events.
                        Drawable drawable = AsyncThumbnailLoader.getInstance(getApplicationContext()).loadDrawable(url,
                                new ImageCallback() {
                                    @Override
                                    public void imageLoaded(Drawable imageDrawable) {
                                        if (imageDrawable != null) {
                                            // The row is looked up again when the image arrives,
                                            // since the earlier view may have scrolled away; a
                                            // missing view skips the update.
                                            ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
                                            if (imageView != null) {
                                                imageView.setImageDrawable(imageDrawable);
                                            }
                                        }
                                    }
                                }, new HttpUtil.OnDownloadFileListener() {
                                    @Override
                                    public void onDownloadingFile(String downloadUrl, long fileSize, long downloadedSize) {
                                    }

                                    @Override
                                    public void onDownloadFileStop(String downloadUrl, File downloadFile,
                                            long downloadedSize) {
                                    }

                                    @Override
                                    public void onDownloadFileStart(String downloadUrl, File downloadFile, long fileSize) {
                                    }

                                    @Override
                                    public void onDownloadFileFinish(String downloadUrl, File downloadFile) {
                                    }

                                    @Override
                                    public void onDownloadError(String downloadUrl) {

                                    }
                                });
                        if (drawable != null) {
                            ImageView imageView = (ImageView) remoteFileListView.findViewWithTag(url);
                            if (imageView != null) {
                                final Drawable dra = drawable;
                                final ImageView imgView = imageView;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgView.setImageDrawable(dra);
                                    }
                                });
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        // setDownloadBtnEnable compares global.isConnected with its cached state, so the button is
        // re-evaluated against the current checked count. The share button also depends on the
        // connection.
        super.onDeviceConnected(curConnectedDevice, isReconnect);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = remoteXCloudAdapter.getCheckedCount();
                if (count > 0) {
                    setDownloadBtnEnable(true);
                } else {
                    setDownloadBtnEnable(false);
                }
                refreshShareBtn();
            }
        });
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        // Mirror of onDeviceConnected for a lost connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = remoteXCloudAdapter.getCheckedCount();
                if (count > 0) {
                    setDownloadBtnEnable(true);
                } else {
                    setDownloadBtnEnable(false);
                }
                refreshShareBtn();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode, a long press enters edit mode with the same button changes as the
        // edit button and reports the event as consumed. In edit mode it returns false and does
        // nothing else.
        boolean result = true;
        if (isEditMode) {
            result = false;
        } else {
            topRightBtn.setVisibility(View.GONE);
            editModelBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
            setEditModel(true);
        }
        return result;
    }

    @Override
    public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {
        super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
        // The storage status is read again from the current device rather than taken from
        // curStatus.
        refreshStorageStatusUI();
    }

    /**
     * 刷新存储状态与界面显示
     */
    private void refreshStorageStatusUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mounted storage reloads from the root through initData, which resets the folder
                // cursor, and shows the edit button. Unmounted storage shows the notice and hides
                // the edit and share buttons. Other statuses change nothing.
                if (global.getCurConnectedDevice() != null) {
                    RemoteStorageMountStatus storageMountStatus = global.getCurConnectedDevice()
                            .getRemoteStorageMountStatus();
                    switch (storageMountStatus) {
                        case STATUS_MOUNTED:
                            initData();
                            refreshShareBtn();
                            editModelBtn.setVisibility(View.VISIBLE);
                            break;
                        case STATUS_NOT_MOUNT:
                            remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
                            editModelBtn.setVisibility(View.INVISIBLE);
                            topRightBtn.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * 文件排序：目录在前，再按名称忽略大小写排序
     * 
     * @param remoteFileList
     */
    private void sortFiles(List<RemoteFile> remoteFileList) {
        // Directories come first, then names compare ignoring case. Example: folder b, file A.txt
        // and folder a sort as a, b, A.txt, because a folder compared with a file gives 0 minus 1,
        // which is negative.
        Collections.sort(remoteFileList, new Comparator<RemoteFile>() {
            @Override
            public int compare(RemoteFile object1, RemoteFile object2) {
                int firstRank = object1.isDirectory() ? 1 : 0;
                int result = (object2.isDirectory() ? 1 : 0) - firstRank;
                if (result == 0) {
                    result = object1.getName().compareToIgnoreCase(object2.getName());
                }
                return result;
            }
        });
    }

    /**
     * Fetches one folder's children. Results are applied only while isValidate stays true, and
     * disable flips it to false.
     */
    private class GetRemoteFileListThread extends Thread {

        /**
         * Set false by disable when a newer folder is opened, the loading dialog is cancelled, or
         * the screen is left.
         */
        private boolean isValidate = true;
        private RemoteFile remoteFile;

        public GetRemoteFileListThread(RemoteFile remoteFile) {
            this.remoteFile = remoteFile;
        }

        @Override
        public void run() {
            try {
                final List<RemoteFile> nextLevelFolderList = ConnectionUtil.getDirectory(remoteFile,
                        new RemoteFileFilter() {
                            @Override
                            public boolean accept(RemoteFile remoteFile) {
                                return !remoteFile.isHidden();
                            }

                        });
                // Only a still-valid result moves the cursor: the opened folder records the
                // current folder as its parent, becomes current, and caches its children, forming
                // the chain that onBackPressed walks.
                if (isValidate) {
                    remoteFile.setParent(curRemoteFile);
                    curRemoteFile = remoteFile;
                    curRemoteFile.setChildList(nextLevelFolderList);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sortFiles(nextLevelFolderList);
                            if (!isRoot()) {
                                backRootTxv.setVisibility(View.VISIBLE);
                            } else {
                                backRootTxv.setVisibility(View.INVISIBLE);
                            }
                            remoteXCloudAdapter.setDataAndUpdateUI(nextLevelFolderList, new CallBack() {
                                @Override
                                public void call() {
                                    // A newly opened folder starts at the top of the list.
                                    remoteFileListView.setSelection(0);
                                }
                            });
                            // An empty folder hides the bottom bar and shows the no-data notice.
                            // Otherwise the layout animation runs, the bar follows edit mode, and
                            // thumbnails start.
                            if (nextLevelFolderList.isEmpty()) {
                                showMenu(false);
                                noDataTipLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataTipLayout.setVisibility(View.GONE);
                                remoteStorageNotMountLayout.setVisibility(View.GONE);
                                remoteFileListView.startLayoutAnimation();
                                showMenu(isEditMode);
                                initStartImages();
                            }
                        }
                    });
                }
            } catch (ConnectException e) {
                e.printStackTrace();
                // Failures from a disabled fetch are not reported.
                if (isValidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tip = resources.getString(R.string.remote_share_get_folder_failed);
                            XToast.showToast(String.format(tip, remoteFile.getName()), Toast.LENGTH_SHORT);
                        }
                    });
                }
            } finally {
                // The dialog is dismissed even for a disabled fetch.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Only clears the flag; the network call already in progress still finishes, and its
         * result is discarded.
         */
        public void disable() {
            isValidate = false;
        }
    }
}
