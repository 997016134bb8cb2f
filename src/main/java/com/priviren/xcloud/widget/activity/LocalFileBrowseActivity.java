/*
 * Lets the user browse the SD card's directory tree, pick files and add them to the upload queue,
 * or, in torrent mode, pick one torrent file and return its path to the caller. Each listing is
 * built off the UI thread: listFiles with this activity as the FileFilter, then sortFiles, then a
 * posted update that hands the list to LocalFileBrowseAdapter. curDir holds the directory that was
 * last listed; going back lists its parent and restores the scroll position saved on that
 * LocalFile. Thumbnails are requested only for rows in the range that onScroll records, once
 * scrolling stops. Edit mode shows the bottom menu and row checkboxes, and setUploadBtnEnable
 * caches its last state so the upload button is redrawn only when selection or connection changes.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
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
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.LocalFileBrowseAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文件浏览.
 */
public class LocalFileBrowseActivity extends BaseXCloudActivity implements AdapterView.OnItemClickListener, View.OnClickListener, FileFilter, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener {

    // 结果文件
    public static final String RESULT_CHECKED_FILES = "resultFiles";

    // 操作类型参数
    public static final String OPERATE_PARAM = "operate";

    // 文件传输
    public static final String FILE_TRANSFER = "fileTransfer";

    // BT文件
    public static final String TORRENT_TASK = "torrentTask";

    /** 本地根目录 */
    private static final String LOCAL_FILE_ROOT = FileUtil.formatFilePath(FileUtil.getSDCardPath(), File.separator);

    /* *******************************************************************************************
     * 一. 私有变量定义 *
     * ******************************************************************************************/
    // 返回根目录文本
    private TextView backRootTxv;

    // 刷新按钮
    private ImageButton refreshBtn;

    // 刷新数据动画
    private Animation refreshDataAnim;

    /** 本地文件列表 */
    private ListView localFileListView;

    /** 本地文件浏览器适配器 */
    private LocalFileBrowseAdapter localFileBrowseAdapter;

    // 当前文件目录
    private LocalFile curDir = null;

    // 底部试图界面
    private View bottomLayout;

    // 上传文件文件按钮
    private ImageButton uploadButton;

    /** 当前被选文件数量 */
    private TextView localFileNumTxv;

    // 文件传输布局
    private RelativeLayout fileTransferLayout;

    // 添加BT文件
    private TextView addBTFileTxv;

    // 无数据提示布局
    private RelativeLayout noDataTipLayout;

    // 初始图片结束下标
    private int INIT_END_INDEX = 10;

    // 全选框
    private CheckBox allChooseCBox;

    // 全选布局
    private LinearLayout allChooseCBLayout;

    // 上传按钮布局
    private LinearLayout uploadBtnLayout;

    // 进度对话框
    private XProgressDialog progressDialog;

    //是否是编辑模式
    private boolean isEditMode;



    // 是否全选
    private boolean isCheckAll;

    /** 代表滚动的开始位置 */
    private int startPosition;

    /** 代表滚动的结束位置 */
    private int endPosition;

    /** 代表是否为BT任务，即是否是选择BT文件. */
    private boolean isTorrentTask = false;

    // 获取本地文件列表线程
    private GetLocalFileListThread getLocalFileListThread;

    // 图片加载工具
    private ImageCacheUtil imageCacheUtil;

    /**
     * Last selection and connection state applied by setUploadBtnEnable. The start values differ
     * from the first call made in initViews, setUploadBtnEnable(false), so that call always draws
     * the button.
     */
    private boolean preHasFile = true;
    private boolean preConnected = false;

    /**
     * The image cache singleton is taken at construction, so loadImage can use it from any thread
     * without looking it up again.
     */
    public LocalFileBrowseActivity() {
        super();
        imageCacheUtil = ImageCacheUtil.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before the base onCreate runs, so the view tree already exists
        // while it runs.
        this.setContentView(R.layout.local_file_browse_activity);
        super.onCreate(savedInstanceState);
        // 获取传递参数
        String operate = getIntent().getStringExtra(OPERATE_PARAM);
        // Only the exact TORRENT_TASK extra turns on torrent mode. A missing extra, FILE_TRANSFER
        // or any other value leaves the normal browse-and-upload mode.
        if (TORRENT_TASK.equals(operate)) {
            isTorrentTask = true;
        }

        // Without a usable SD card the activity finishes before initViews, so no view field or
        // adapter is ever set.
        if (!FileUtil.isAvaiableSDCard()) {
            XToast.showToast(R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT);
            finish();
            return;
        } else {
            initViews();
        }
    }

    /**
     * Binds views and listeners and makes sure the root directory exists. It then opens a progress
     * dialog, which GetLocalFileListThread closes in its finally block, sets up the UI for the
     * current mode and starts listing the root.
     */
    private void initViews() {
        bottomLayout = findViewById(R.id.bottomLayout);
        uploadButton = (ImageButton) findViewById(R.id.uploadBtn);
        localFileNumTxv = (TextView) findViewById(R.id.localFileNumTxv);
        allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
        allChooseCBLayout = (LinearLayout) findViewById(R.id.allChooseCBLayout);
        uploadBtnLayout = (LinearLayout) findViewById(R.id.uploadBtnLayout);
        fileTransferLayout = (RelativeLayout) findViewById(R.id.fileTransferLayout);
        addBTFileTxv = (TextView) findViewById(R.id.addBTFileTxv);
        noDataTipLayout = (RelativeLayout) findViewById(R.id.noDataTipLayout);

        uploadButton.setOnClickListener(this);
        allChooseCBLayout.setOnClickListener(this);
        allChooseCBox.setChecked(false);

        localFileListView = (ListView) findViewById(R.id.fileListView);
        backRootTxv = (TextView) findViewById(R.id.backRootTxv);
        refreshBtn = (ImageButton) findViewById(R.id.refreshBtn);
        // The first listing is the root itself, so there is no parent to go back to yet.
        backRootTxv.setVisibility(View.INVISIBLE);
        localFileBrowseAdapter = new LocalFileBrowseAdapter(this, localFileListView, this);
        localFileListView.setAdapter(localFileBrowseAdapter);
        localFileListView.setOnScrollListener(this);
        localFileListView.setOnItemClickListener(this);
        localFileListView.setOnItemLongClickListener(this);

        // 本地文件初始化
        LocalFile rootDir = new LocalFile(LOCAL_FILE_ROOT);
        // 判断目录是否存在，如果不存在则创建目录
        if (!rootDir.getFile().exists()) {
            // The mkdirs result is ignored. If the root still does not exist, the first listing
            // gets null from listFiles and returns early, leaving an empty list.
            rootDir.getFile().mkdirs();
        }
        // This dialog is dismissed only by the listing thread's finally block, which runs on
        // success, on the early returns and on failure.
        progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_local_file_data));

        topTitleTxv.setText(getString(R.string.local_file_browse_top_bar_title));
        topTitleTxv.setOnClickListener(this);
        topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
        backRootTxv.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        // Normal mode shows the edit toggle and the transfer bar. Torrent mode keeps the bottom
        // bar visible but hides the upload button and the edit toggle, so its only way to finish
        // is tapping a torrent file.
        if (!isTorrentTask) {
            topRightBtn.setVisibility(View.VISIBLE);
            topRightBtn.setOnClickListener(this);

            fileTransferLayout.setVisibility(View.VISIBLE);
            addBTFileTxv.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);

            fileTransferLayout.setVisibility(View.GONE);
            addBTFileTxv.setVisibility(View.VISIBLE);
            topRightBtn.setVisibility(View.GONE);
            uploadBtnLayout.setVisibility(View.GONE);
        }

        // 加载当前目录下的文件
        setEditModel(false);
        // The setEditModel(false) call above changes nothing, because isEditMode already starts
        // false. Checks are therefore cleared here directly. setUploadBtnEnable(false) always
        // redraws, because preHasFile starts true.
        setCheckAll(false);
        setUploadBtnEnable(false);

        // curDir stays null until this thread lists the root successfully. Until then
        // onRefreshFiles shows the no-data tip and onBackPressed leaves the activity.
        getLocalFileListThread = new GetLocalFileListThread(rootDir);
        getLocalFileListThread.start();
    }

    // 刷新上传按钮界面
    private void refreshUploadBtnUI(boolean isConnect) {
        // The button is clickable only while a device is connected.
        if (isConnect) {
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setEnabled(false);
        }
    }

    /**
     * 设置上传按钮是否可点击
     * 
     * @param hasFile 是否有被选中的文件
     */
    public void setUploadBtnEnable(boolean hasFile) {
        // Redraws only when the selection flag or the connection state differs from the last call.
        // Example: after a call with (true, connected), another call with true while still
        // connected does nothing. With no selection the button keeps the disabled image but stays
        // enabled.
        if (!(preHasFile == hasFile && preConnected == global.isConnected())) {
            if (hasFile) {
                uploadButton.setImageResource(R.drawable.bottom_upload_btn_bg);
                refreshUploadBtnUI(global.isConnected());
            } else {
                uploadButton.setImageResource(R.drawable.bottom_upload_btn_disable);
                uploadButton.setEnabled(true);
            }
            preHasFile = hasFile;
            preConnected = global.isConnected();
        }
    }

    /**
     * 是否是编辑模式.
     * 
     * @return true, 是编辑模式; false - 浏览模式.
     */
    public boolean isEditMode() {
        return isEditMode;
    }

    /***
     * 设置编辑模式.
     * 
     * @param isEditModel 不为 true时，为收起菜单，并为浏览模式；为true时，为展开菜单，并为编辑模式.
     */
    private void setEditModel(boolean isEditModel) {
        // A repeated call with the current mode is ignored, so the menu animation does not replay.
        if (isEditModel != this.isEditMode) {
            if (!isEditModel) {
                // Leaving edit mode drops every check before the menu slides away, so no hidden
                // selection survives.
                setCheckAll(false);
                showMenu(false);
                topRightBtn.setImageResource(R.drawable.top_bar_edit_btn_bg);
            } else {
                showMenu(true);
                // Entering edit mode starts from zero, which sets the "no file chosen" text and
                // the disabled upload look.
                changeFileNum(0);
                topRightBtn.setImageResource(R.drawable.top_bar_browse_btn_bg);
            }
            this.isEditMode = isEditModel;
        }
    }

    /**
     * 显示或隐藏底部的选择文件夹的菜单.
     * 
     * @param isShow true - 显示; false - 隐藏.
     */
    private void showMenu(boolean isShow) {
        // isShown guards both branches, so an animation runs only when visibility really changes.
        // Calling hide twice does not replay menu_anim_out.
        if (!isShow) {
            if (bottomLayout.isShown()) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
                bottomLayout.setAnimation(animation);
                bottomLayout.setVisibility(View.GONE);
            }
        } else {
            if (!bottomLayout.isShown()) {
                bottomLayout.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
                bottomLayout.setAnimation(animation);
            }
        }
    }

    /**
     * 设置全选.
     * 
     * @param isCheckAll true， 全选; false - 全不选。
     */
    private void setCheckAll(boolean isCheckAll) {
        // The adapter owns the check state. The checkbox and isCheckAll only mirror it.
        // Refreshing, entering a directory, going back and finishing an upload all call this with
        // false.
        if (isCheckAll) {
            localFileBrowseAdapter.checkAll();
        } else {
            localFileBrowseAdapter.resetCheck();
        }

        allChooseCBox.setChecked(isCheckAll);
        this.isCheckAll = isCheckAll;
    }

    @Override
    public boolean accept(File pathname) {
        // Used as the FileFilter for every listFiles call here. Hidden entries are always dropped.
        // In torrent mode, only directories and files whose type resolves to TORRENT pass.
        if (!pathname.isHidden()) {
            if (isTorrentTask) {
                // 选择BT文件的时候只显示BT文件和目录
                if (pathname.isDirectory() || (FileType.TORRENT == FileType.getFileType(pathname.getName()))) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.uploadBtn:
                // If checkStatus reports a connection right away, the upload runs directly below.
                // Otherwise the callback, switched onto the UI thread, runs the upload only when
                // it reports success.
                boolean isConnected = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {   
                    @Override
                    public void callback(final boolean result) {  
                        runOnUiThread(new Runnable() {    
                            @Override
                            public void run() {  
                                if(result) {
                                    uploadLocalFile();
                                }
                            }
                        });
                    }
                }, true, true);
                if(isConnected) {
                    uploadLocalFile();
                }
                break;
            case R.id.allChooseCBLayout:
                // Toggles from the isCheckAll field, not from the checkbox's own state, which
                // setCheckAll keeps in step.
                setCheckAll(!isCheckAll);
                break;
            case R.id.topTitleTxv: // 返回上一界面
                // Calls the base back handling directly, so tapping the title leaves the activity
                // from any depth instead of going up one directory.
                super.onBackPressed();
                break;
            case R.id.topRightBtn:
                setEditModel(!isEditMode);
                break;
            case R.id.backRootTxv:
                // Goes through the overridden onBackPressed, so this goes up one directory.
                onBackPressed();
                break;
            case R.id.refreshBtn:
                // The rotate animation is loaded on the first refresh and reused. onRefreshFiles
                // starts and cancels it without a null check, so it must be set before that call.
                if (refreshDataAnim == null) {
                    // 刷新动画资源
                    refreshDataAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.public_rotate_anim);
                }
                onRefreshFiles();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新本地文件和目录.
     */
    private void onRefreshFiles() {
        // 刷新动画
        refreshBtn.startAnimation(refreshDataAnim);
        // The selection is dropped before relisting, because the checked rows may no longer exist.
        setCheckAll(false);

        // 刷新
        progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_refresh_data));
        // curDir is copied into dir once, so the listing, the parent passed to getLocalFileList
        // and the UI update all use the same directory even if navigation changes curDir
        // meanwhile. If curDir is null, curFiles is null and the no-data tip is shown.
        new Thread() {
            public void run() {
                final LocalFile dir = curDir;
                final File[] curFiles = dir == null ? null : dir.getFile().listFiles(LocalFileBrowseActivity.this);
                final List<LocalFile> localFiles = curFiles == null ? null : LocalFile.getLocalFileList(curFiles, dir);
                // sortFiles accepts the null list produced when the directory could not be listed.
                sortFiles(localFiles);

                runOnUiThread(new Runnable() {
                    public void run() {
                        // 关闭进度对话框
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // 取消刷新动画
                        refreshDataAnim.cancel();
                        refreshDataAnim.reset();// 重置
                        refreshBtn.clearAnimation();

                        // 如果当前目录为空
                        if (curFiles == null || curFiles.length == 0) {
                            // Covers both an empty directory and a listing that returned null.
                            noDataTipLayout.setVisibility(View.VISIBLE);
                            localFileListView.setVisibility(View.INVISIBLE);
                        } else {
                            noDataTipLayout.setVisibility(View.INVISIBLE);
                            localFileListView.setVisibility(View.VISIBLE);

                            // 更新数据
                            localFileBrowseAdapter.setDataAndUpdateUI(localFiles);
                        }
                    }
                });
            };
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header views, so the header count is subtracted to get the
        // adapter index. Example: one header and a tap at position 3 gives item 2.
        final int i = position - localFileListView.getHeaderViewsCount();
        LocalFile localFile = (LocalFile) localFileBrowseAdapter.getItem(i);
        if (localFile != null) {
            // 如果是目录，则此处默认进入该目录
            if (localFile.getFile().isDirectory()) {
                // 先停止之前的任务
                ImageCacheUtil.getInstance().stopExecutorService();
                // 进入新文件夹
                if (progressDialog == null || !progressDialog.isShowing()) {
                    // A new dialog is opened only if none is already showing, so quick taps do not
                    // stack dialogs.
                    progressDialog = XProgressDialog.show(this, getString(R.string.xcloud_loding_data));
                }
                setCheckAll(false);
                // A still-running listing is disabled, so it skips publishing its result if it has
                // not yet reached its isValidate check.
                if (getLocalFileListThread != null && getLocalFileListThread.isAlive()) {
                    getLocalFileListThread.disable();
                }
                getLocalFileListThread = new GetLocalFileListThread(localFile);
                getLocalFileListThread.start();
            } else {
                // Directories always open, even in edit mode. Only files toggle their check here.
                if (isEditMode) {
                    // 修改文件选中状态
                    localFileBrowseAdapter.changeCheckBox(i);
                } else {
                    // 选择BT文件时返回该文件，否则交给系统打开
                    FileType fileType = FileType.getFileType(localFile.getFile().getName());
                    // A torrent picked in torrent mode is returned to the caller. In normal mode
                    // the TORRENT case falls through to default, and the file is opened like any
                    // other.
                    switch (fileType) {
                        case TORRENT:
                            if (isTorrentTask) {
                                ArrayList<String> resultFileList = new ArrayList<String>();
                                resultFileList.add(localFile.getFile().getAbsolutePath());
                                resultFiles(resultFileList);
                                return;
                            }
                        default:
                            break;
                    }

                    // Any other file in browse mode is handed to SystemUtil.openFile by its
                    // absolute path.
                    SystemUtil.openFile(this, localFile.getFile().getAbsolutePath());
                }
            }
        }
    }

    // 返回文件
    private void resultFiles(ArrayList<String> resultList) {
        // The caller receives absolute paths as a String ArrayList under RESULT_CHECKED_FILES with
        // RESULT_OK, and this activity closes.
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra(RESULT_CHECKED_FILES, resultList);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 修改文件被选中数量.
     * 
     * @param checkedNum 数量
     */
    @SuppressWarnings("deprecation")
    public void changeFileNum(int checkedNum) {
        // 选择BT文件时不需要修改界面
        if (!isTorrentTask) {
            // Above 1 uses the plural string, exactly 1 uses the singular, and 0 or less shows the
            // "no file chosen" text. Example: 3 checked formats local_file_checked_nums with 3,
            // rendered as HTML, and asks for the enabled upload look.
            if (checkedNum > 0) {
                if (checkedNum > 1) {
                    localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_nums, checkedNum)));
                } else {
                    localFileNumTxv.setText(Html.fromHtml(getString(R.string.local_file_checked_num, checkedNum)));
                }
                setUploadBtnEnable(true);
            } else {
                localFileNumTxv.setText(getString(R.string.unchoose_file_text));
                setUploadBtnEnable(false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only when the list comes to rest, for the range onScroll last stored.
        // The first visible row is saved on curDir so going back to this directory can restore it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadImage(startPosition, endPosition);
            if (curDir != null) {
                // 记录当前位置
                curDir.listviewFirstPosition = localFileListView.getFirstVisiblePosition();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Clamps the visible range to [0, count]. Example: first 5, visible 8, count 10 gives
        // start 5 and end 13, clamped to 10.
        startPosition = firstVisibleItem;
        if (startPosition <= 0) {
            startPosition = 0;
        }
        endPosition = startPosition + visibleItemCount;
        if (endPosition >= localFileBrowseAdapter.getCount()) {
            endPosition = localFileBrowseAdapter.getCount();
        }
    }

    // 上传文件
    private void uploadLocalFile() {
        // The checked list is read on the UI thread before the worker starts, so later check
        // changes do not affect this upload.
        final List<LocalFile> checkedFileList = localFileBrowseAdapter.getCheckedFileList();
        if (checkedFileList.isEmpty()) {
            XToast.showToast(R.string.please_choose_file_tip, Toast.LENGTH_SHORT);
        } else {
            new Thread() {
                @Override
                public void run() {
                    List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
                    for (LocalFile localFile : checkedFileList) {
                        UploadFile uploadFile = new UploadFile(localFile.getFile().getAbsolutePath());
                        uploadFileList.add(uploadFile);
                    }

                    // Over an INTERNET connection, files are queued only if checkPayStatus passes.
                    // Otherwise they are queued directly. Short-circuiting means
                    // getCurConnectedDevice is read only while connected.
                    if (Global.getInstance().isConnected() && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET) {
                        if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
                            UploadQueueManager.addToUploadQueue(uploadFileList, LocalFileBrowseActivity.this, true);
                        }
                    } else {
                        UploadQueueManager.addToUploadQueue(uploadFileList, LocalFileBrowseActivity.this, true);
                    }

                    // The selection is cleared on the UI thread whether or not anything was
                    // queued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCheckAll(false);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 判断目录是否是根目录.
     * 
     * @param localFile 本地文件
     * @return true, 是根目录;否则不是根目录.
     */
    private boolean isRoot(LocalFile localFile) {
        // Both sides go through FileUtil.formatFilePath with the same separator, so the path is
        // compared in the same form as LOCAL_FILE_ROOT. Null is never the root.
        if (localFile != null) {
            if (LOCAL_FILE_ROOT.equals(FileUtil.formatFilePath(localFile.getFile().getAbsolutePath(), File.separator))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // 当前目录存在时
        if (curDir != null) {
            // 已经是根目录则退出
            if (isRoot(curDir)) {
                // At the root, back leaves the activity.
                super.onBackPressed();
            } else {
                // 以下情况需要改变标题栏右边按钮状态
                // 如果从无数据变为有数据
                noDataTipLayout.setVisibility(View.INVISIBLE);
                // Undoes any no-data tip left by an empty child directory, because the parent
                // holds at least that child.
                localFileListView.setVisibility(View.VISIBLE);

                // 如果有上一级目录则进入上一级
                final LocalFile preFile = curDir.getParentLocalFile();
                // With no parent LocalFile, back leaves the activity.
                if (preFile != null) {
                    // Unlike entering a directory, the parent is listed and sorted right here on
                    // the UI thread.
                    final File[] preFiles = preFile.getFile().listFiles(this);
                    if (preFiles == null) {
                        super.onBackPressed();
                    }
                    // The selection is dropped because it belongs to the child directory's rows.
                    setCheckAll(false);
                    final List<LocalFile> localFiles = LocalFile.getLocalFileList(preFiles, preFile);
                    sortFiles(localFiles);

                    // 停止所有线程任务
                    ImageCacheUtil.getInstance().stopExecutorService();
                    // 更新界面，并回到指定位置
                    localFileBrowseAdapter.setDataAndUpdateUI(localFiles, new CallBack() {
                        // Runs after the adapter has taken the parent's list. It scrolls to the
                        // position saved for the parent, shows the edit toggle if entries exist in
                        // normal mode, sets the back-root link, and requests thumbnails for the
                        // first INIT_END_INDEX rows.
                        public void call() {
                            // 把listview回到原来的地方
                            localFileListView.setSelection(preFile.listviewFirstPosition);

                            if (preFiles != null && preFiles.length > 0) {
                                if (!isTorrentTask) {
                                    topRightBtn.setVisibility(View.VISIBLE);
                                }
                            }

                            // 改变返回根目录按钮的状态
                            if (isRoot(preFile)) {
                                backRootTxv.setVisibility(View.INVISIBLE);
                            } else {
                                backRootTxv.setVisibility(View.VISIBLE);
                            }

                            // 加载可是区域的图片
                            loadImage(0, INIT_END_INDEX);
                        }
                    });
                    // curDir moves to the parent right away, not in the callback, so a second back
                    // press goes up from the parent.
                    curDir = preFile;
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        // The upload button is recomputed on the UI thread from the adapter's checked count. The
        // cache in setUploadBtnEnable redraws only because the connection flag changed.
        super.onDeviceConnected(curConnectedDevice, isReconnect);

        // 在UI线程刷新上传按钮状态
        runOnUiThread(new Runnable() {   
            @Override
            public void run() {
                int hasFileNum = localFileBrowseAdapter.getCheckedCount();
                if (hasFileNum > 0) {
                    setUploadBtnEnable(true);
                } else {
                    setUploadBtnEnable(false);
                }
            }
        });
    }

    @Override
    public void onDeviceDisconnect() {
        // Same recomputation as on connect. A disconnect with files checked keeps the enabled
        // image but disables the button.
        super.onDeviceDisconnect();

        // 在UI线程刷新上传按钮状态
        runOnUiThread(new Runnable() {  
            @Override
            public void run() {
                int hasFileNum = localFileBrowseAdapter.getCheckedCount();
                if (hasFileNum > 0) {
                    setUploadBtnEnable(true);
                } else {
                    setUploadBtnEnable(false);
                }
            }
        });
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In browse mode a long press enters edit mode, toggles that row and consumes the event.
        // In edit mode it returns false, so the long press is not consumed.
        boolean consume = true;
        
        if (isEditMode) {
            consume = false;
        } else {
            if (localFileBrowseAdapter != null) {
                setEditModel(true);
                localFileBrowseAdapter.changeCheckBox(position);
            }
        }
        return consume;
    }

    /**
     * 获取本地文件列表线程.
     */
    private class GetLocalFileListThread extends Thread {
        /**
         * Starts true. disable clears it from the UI thread when a newer listing replaces this
         * one, which stops publishing and the failure toast.
         */
        private boolean isValidate = true;        
        private LocalFile localFile;
        
        public GetLocalFileListThread(LocalFile localFile) {
            super();
            this.localFile = localFile;
        }

        /**
         * Lists one directory with the activity's filter, then sorts it and sets curDir on this
         * worker thread. It then posts the adapter update, list animation, thumbnail start and
         * tip/button visibility to the UI thread.
         */
        public void run() {
            try {
                if(localFile == null) {
                    return;
                }
                // A directory entered from scratch always opens at the top. Only back navigation
                // restores a saved position.
                localFile.listviewFirstPosition = 0;
                final File[] childFiles = localFile.getFile().listFiles(LocalFileBrowseActivity.this);
                // A null listing, from an unreadable path or one that is not a directory, returns
                // quietly. curDir and the list keep their old values, and finally still closes the
                // dialog.
                if (childFiles == null) {
                    return;
                }
                
                if(isValidate) {
                    final List<LocalFile> localFiles = LocalFile.getLocalFileList(childFiles, localFile);
                    sortFiles(localFiles);
                    
                    // curDir changes only for a listing that succeeded and was not disabled.
                    curDir = localFile;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 获得文件和目录列表后更新数据
                            localFileBrowseAdapter.setDataAndUpdateUI(localFiles, new CallBack() {
                                
                                @Override
                                public void call() {
                                    // 把listview回到顶部
                                    localFileListView.setSelection(0);                                    

                                }
                            });
                            localFileListView.startLayoutAnimation();                            
                            // Thumbnails for the first rows start on their own thread, because
                            // onScroll has not yet supplied a visible range for the new list.
                            initStartImages();
                            // 如果是根目录，则不显示返回上级目录按钮
                            if (isRoot(curDir)) {
                                backRootTxv.setVisibility(View.INVISIBLE);
                            } else {
                                backRootTxv.setVisibility(View.VISIBLE);
                            }

                            // 如果当前目录为空
                            if (childFiles.length == 0) {
                                // An empty directory also hides the edit toggle, since there is
                                // nothing to select.
                                noDataTipLayout.setVisibility(View.VISIBLE);
                                localFileListView.setVisibility(View.INVISIBLE);
                                topRightBtn.setVisibility(View.GONE);
                            } else {
                                noDataTipLayout.setVisibility(View.INVISIBLE);
                                localFileListView.setVisibility(View.VISIBLE);
                                if (!isTorrentTask) {
                                    topRightBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while listing ends in a toast that formats the folder's name into
                // local_get_folder_failed, unless this thread was disabled.
                e.printStackTrace();
                if(isValidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String tip = resources.getString(R.string.local_get_folder_failed);
                            XToast.showToast(String.format(tip, localFile.getFile().getName()), Toast.LENGTH_SHORT);
                        }
                    });
                }
            } finally {
                // Runs after success, the early returns and exceptions alike, so the dialog opened
                // for this listing is always closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        
        public void disable() {
            isValidate = false;
        }
    }
    
    /**
     * Runs at minimum priority and waits 100 ms, giving the posted list update time to lay out
     * rows before thumbnails are requested. It then loads up to INIT_END_INDEX rows. Example: 4
     * items gives loadImage(0, 4), and 25 items gives loadImage(0, 10).
     */
    private void initStartImages() {
        Thread initImgThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (localFileBrowseAdapter.getCount() >= INIT_END_INDEX) {
                    loadImage(0, INIT_END_INDEX);
                } else {
                    loadImage(0, localFileBrowseAdapter.getCount());
                }
            }
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }

    /**
     * For each index in [startIndex, endIndex), also capped by the adapter count, only IMAGE,
     * INSTALLPACKAGE and VIDEO entries are sent to the cache. The row's ImageView is found by its
     * tag, which is the absolute path. A bitmap returned at once is set on the UI thread, and a
     * later one arrives through the callback. Rows with no view carrying that tag are skipped, and
     * a failing item is logged without stopping the loop.
     */
    protected void loadImage(int startIndex, int endIndex) {
        if (startIndex < endIndex) {
            for (int i = startIndex; (i < endIndex) && (i < localFileBrowseAdapter.getCount()); i++) {
                try {
                    LocalFile localFile = (LocalFile) localFileBrowseAdapter.getItem(i);
                    if (localFile != null) {
                        String filePath = localFile.getFile().getAbsolutePath();
                        FileType fileType = FileType.getFileType(filePath);
                        if (fileType == FileType.IMAGE || fileType == FileType.INSTALLPACKAGE || fileType == FileType.VIDEO) {
                            final String url = localFile.getFile().getAbsolutePath();
                            Bitmap bitmap = imageCacheUtil.loadBitmap(url, new ImageCacheUtil.ImageCallback() {
                                public void imageLoaded(Bitmap bitmap) {
                                    if (bitmap != null) {
                                        ImageView imageView = (ImageView) localFileListView.findViewWithTag(url);
                                        if (imageView != null) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });

                            final ImageView imageView = (ImageView) localFileListView.findViewWithTag(url);
                            if ((imageView != null) && (bitmap != null)) {
                                final Bitmap tempBitmap = bitmap;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        imageView.setImageBitmap(tempBitmap);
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
    
    /**
     * Orders directories before files, then entries whose absolute path ends with
     * FileConstant.FILE_ROOT_SAVE_PATH, then by name ignoring case. Example: a directory compared
     * with a file gives 1 - 0 in reverse order, that is -1, so the directory comes first. Files
     * b.txt and A.jpg then sort as A.jpg, b.txt. A null list is left alone.
     */
    private void sortFiles(List<LocalFile> localFileList) {
        if (localFileList != null) {
            Collections.sort(localFileList, new Comparator<LocalFile>() {
                public int compare(LocalFile object1, LocalFile object2) {
                    int result = 0;

                    // 目录排在文件上面
                    result = (object2.getFile().isDirectory() ? 1 : 0) - (object1.getFile().isDirectory() ? 1 : 0);
                    if (result == 0) {
                        // 以保存目录结尾的排在前面
                        result = (object2.getFile().getAbsolutePath().endsWith(FileConstant.FILE_ROOT_SAVE_PATH) ? 1 : 0) -
                                (object1.getFile().getAbsolutePath().endsWith(FileConstant.FILE_ROOT_SAVE_PATH) ? 1 : 0);
                        if (result == 0) {
                            // 最后按文件名称排序
                            result = object1.getFile().getName().compareToIgnoreCase(object2.getFile().getName());
                        }
                    }

                    return result;
                }
            });
        }
    }
}
