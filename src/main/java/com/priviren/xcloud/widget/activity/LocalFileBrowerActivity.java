/*
 * Lets the user browse the SD card's folders in a pull-to-refresh list, either to check files and
 * queue them for upload or, when started with the torrent operate extra, to pick one torrent file
 * and return its path as the activity result. The activity is its own FileFilter, so every listing
 * hides hidden entries and, in torrent mode, keeps only folders and torrent files. Opening a
 * folder and pull-to-refresh list and sort on background threads and hand the result to
 * LocalFileListAdapter on the UI thread; onBackPressed lists the parent synchronously. curDir
 * holds the folder shown, and each LocalFile's listviewFirstPosition keeps its scroll position for
 * the way back. Scroll callbacks compute the visible range that loadImage fills with thumbnails
 * from ImageCacheUtil, and PC connect events enable or disable the upload button.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.LocalFileListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalFileBrowerActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, FileFilter, ListViewExp.OnRefreshListener,
        AbsListView.OnScrollListener, OnPCConnectChangedListener {
    /**
     * Root of browsing: the SD card path run through FileUtil.formatFilePath with the separator.
     * onBackPressed formats the current folder path the same way before comparing, so both sides
     * have the same form.
     */
    private static final String LOCAL_FILE_ROOT = FileUtil.formatFilePath(FileUtil.getSDCardPath(), File.separator);
    private LinearLayout rootLayout;
    private ListViewExp localFileListView;
    private LocalFileListAdapter localFileListAdapter;
    private ProgressDialog progressDialog;
    private GetLocalFileListThread getLocalFileListThread;
    /**
     * List handed to the adapter at creation; onScroll and loadImage read its size and items to
     * bound thumbnail loading.
     */
    private List<LocalFile> dataList = new ArrayList<LocalFile>();
    private ImageButton uploadButton;
    /**
     * Folder now shown. It stays null until the first listing thread publishes, and while it is
     * null onRefresh updates nothing and back leaves the activity.
     */
    private LocalFile curDir = null;
    private CheckBox allChooseCBox;
    private RelativeLayout fileTransferLayout;
    private boolean isEditMode;
    private TextView localFileNumTxv;
    private boolean isCheckAll;
    private TextView addBTFileTxv;
    /**
     * With endPosition, the data-index range of rows on screen, computed in onScroll and used by
     * loadImage once scrolling goes idle.
     */
    private int startPosition;
    private int endPosition;
    private View bottomLayout;
    /**
     * Number of rows whose thumbnails load right after a new listing or a return to the parent
     * folder.
     */
    private int INIT_END_INDEX = 10;
    /**
     * Set from the OPERATE_PARAM extra; switches the filter, the title, the menus and the tap
     * behaviour to picking one torrent file.
     */
    private boolean isTorrentTask = false;
    public static final String TORRENT_TASK = "torrentTask";
    public static final String FILE_TRANSFER = "fileTransfer";
    public static final String OPERATE_PARAM = "operate";
    /**
     * Result extra key holding the absolute paths returned by resultFiles.
     */
    public static final String RESULT_CHECKED_FILES = "resultFiles";
    private Global global;
    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.local_file_brower_list);

        super.onCreate(savedInstanceState);

        // Any other value, including no extra at all, keeps the normal upload mode.
        String operate = getIntent().getStringExtra(OPERATE_PARAM);
        if (TORRENT_TASK.equals(operate)) {
            isTorrentTask = true;
        }

        global = Global.getInstance();
        // Registered before the SD card check so the listener is in place on every path, including
        // the early finish; onDestroy removes it.
        global.registerOnPCConnectChangedListener(this);

        if (!FileUtil.isAvaiableSDCard()) {
            ToastExp.makeText(this, R.string.welcome_sdcard_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The root folder is created if missing so the first listing has a folder to read.
        LocalFile rootFile = new LocalFile(LOCAL_FILE_ROOT);
        if (!rootFile.getFile().exists()) {
            rootFile.getFile().mkdirs();
        }

        bottomLayout = findViewById(R.id.bottomLayout);
        rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
        uploadButton = (ImageButton) findViewById(R.id.uploadBtn);
        allChooseCBox = (CheckBox) findViewById(R.id.allChooseCBox);
        fileTransferLayout = (RelativeLayout) findViewById(R.id.fileTransferLayout);
        addBTFileTxv = (TextView) findViewById(R.id.addBTFileTxv);

        uploadButton.setOnClickListener(this);
        allChooseCBox.setOnClickListener(this);
        allChooseCBox.setChecked(false);

        localFileListView = (ListViewExp) findViewById(R.id.localFileBrowerList);
        localFileListView.setOnItemClickListener(this);

        localFileListAdapter = new LocalFileListAdapter(this, dataList, localFileListView, this);
        localFileListView.setAdapter(localFileListAdapter);

        localFileListView.setonRefreshListener(this);
        localFileListView.setOnScrollListener(this);

        // The dialog stays up until the finally step of GetLocalFileListThread dismisses it.
        progressDialog = ProgressDialogExp.show(this, null, getString(R.string.global_operating));

        if (!isTorrentTask) {
            topTitleTxv.setText(R.string.main_local_file);
            leftMenuTxv.setText(R.string.photo_right_browse_text);
            rightMenuTxv.setText(R.string.photo_right_upload_text);
            editMenuLayout.setVisibility(View.VISIBLE);
            leftMenuLayout.setOnClickListener(this);
            rightMenuLayout.setOnClickListener(this);
            fileTransferLayout.setVisibility(View.VISIBLE);
            addBTFileTxv.setVisibility(View.GONE);
            // Upload mode starts in edit mode, so file taps toggle checks and the select-all box
            // is visible.
            setEditModel(true);
        } else {
            topTitleTxv.setText(R.string.router_aria2_download_title);
            bottomLayout.setVisibility(View.VISIBLE);
            fileTransferLayout.setVisibility(View.GONE);
            addBTFileTxv.setVisibility(View.VISIBLE);
            editMenuLayout.setVisibility(View.GONE);
            // isEditMode starts false, so this call changes nothing; the explicit
            // setCheckAll(false) and the hiding of the box below do the work.
            setEditModel(false);
            setCheckAll(false);
            allChooseCBox.setVisibility(View.GONE);
        }

        // Matches the upload button to the connection state now; later changes arrive through
        // onPCConnected and onPCDisconnect.
        refreshUploadBtnUI(global.isConnected());
        getLocalFileListThread = new GetLocalFileListThread(rootFile);
        getLocalFileListThread.start();
    }

    /**
     * Loads thumbnails for the first rows of a new listing on a minimum-priority thread after a
     * 100 ms sleep: with 4 rows it calls loadImage(0, 4), with 25 rows loadImage(0, 10).
     */
    private void initStartImages() {
        Thread initImagesThread = new Thread() {

            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (localFileListAdapter.getCount() >= INIT_END_INDEX) {
                    loadImage(0, INIT_END_INDEX);
                } else {
                    loadImage(0, localFileListAdapter.getCount());
                }
            }
        };
        initImagesThread.setPriority(Thread.MIN_PRIORITY);
        initImagesThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        global.unregisterOnPCConnectChangedListener(this);
    }

    /**
     * Rereads curDir on the calling thread; a null folder or a null listing leaves the adapter
     * unchanged.
     */
    private void refreshCurDir() {
        if (curDir != null) {
            File[] curFiles = curDir.getFile().listFiles(this);
            if (curFiles != null) {
                List<LocalFile> localFiles = LocalFile.getLocalFileList(curFiles, curDir);
                sortFiles(localFiles);
                localFileListAdapter.setDataAndUpdateUI(localFiles);
            }
        }
    }

    /**
     * 刷新上传按钮UI界面状态
     *
     * @param isConnected
     */
    private void refreshUploadBtnUI(boolean isConnected) {
        if (isConnected) {
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setEnabled(false);
        }
    }

    @Override
    public void onPCConnected(PCDevice connectDevice, boolean hasNewDevice) {
        // Connection callbacks are handled through runOnUiThread, so the button change always runs
        // on the UI thread whatever thread calls in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUploadBtnUI(true);
            }
        });
    }

    @Override
    public void onPCDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUploadBtnUI(false);
            }
        });
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    /**
     * Returns the chosen paths under RESULT_CHECKED_FILES with RESULT_OK and closes; onItemClick
     * uses it when a torrent file is tapped in torrent mode.
     */
    private void resultFiles(ArrayList<String> checkedFileList) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra(RESULT_CHECKED_FILES, checkedFileList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Lists one folder in the background and publishes the sorted result to the adapter. disable()
     * is called when a newer folder is opened, so a stale run skips publishing and its error
     * toast, yet still runs its finally step.
     */
    private class GetLocalFileListThread extends Thread {
        private LocalFile localFile;
        private boolean isValidate = true;

        public GetLocalFileListThread(LocalFile localFile) {
            this.localFile = localFile;
        }

        public void disable() {
            isValidate = false;
        }

        @Override
        public void run() {
            try {
                if (localFile == null) {
                    return;
                }
                // A freshly opened folder is shown from the top, so its saved scroll position is
                // reset.
                localFile.listviewFirstPosition = 0;
                final File[] childFiles = localFile.getFile().listFiles(LocalFileBrowerActivity.this);
                // An unreadable folder returns here with no UI change; the finally step still
                // dismisses the dialog.
                if (childFiles == null) {
                    return;
                }

                if (isValidate) {
                    final List<LocalFile> localFiles = LocalFile.getLocalFileList(childFiles, localFile);

                    sortFiles(localFiles);

                    // curDir changes only when the run is still valid, so a disabled run never
                    // replaces the folder a newer thread will set.
                    curDir = localFile;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback scrolls to the top once the adapter has taken the new
                            // data.
                            localFileListAdapter.setDataAndUpdateUI(localFiles, new CallBack() {

                                @Override
                                public void call() {
                                    localFileListView.setSelection(0);
                                }
                            });
                            localFileListView.startLayoutAnimation();
                            // 初始化指定的图片
                            initStartImages();
                            // An empty folder gets the no-data background and hides the edit menu;
                            // a non-empty one restores the list background and, outside torrent
                            // mode, the edit menu.
                            if (childFiles.length == 0) {
                                rootLayout.setBackgroundResource(R.drawable.local_no_data_bg);
                                editMenuLayout.setVisibility(View.GONE);
                            } else {
                                rootLayout.setBackgroundResource(R.drawable.local_list_bg);
                                if (!isTorrentTask) {
                                    editMenuLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                if (isValidate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorTip = String.format(
                                    resources.getString(R.string.remote_share_get_folder_failed),
                                    localFile.getFile().getName());
                            ToastExp.makeText(LocalFileBrowerActivity.this, errorTip, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } finally {
                // Runs on every exit: success, empty or unreadable folder, disabled run, or
                // exception.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 of the list is the header view, so subtracting one turns the list position into
        // the adapter index.
        position = position - 1;
        LocalFile localFile = (LocalFile) localFileListAdapter.getItem(position);
        if (localFile != null) {
            if (localFile.getFile().isDirectory()) {

                // 把所有线程池中未执行的异步加载请求都暂停掉
                ImageCacheUtil.getInstance().stopExecutorService();

                // Reuses a dialog still on screen instead of stacking a second one.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialogExp.show(this, null,
                            getString(R.string.global_operating));
                }
                // Checks are cleared before leaving the folder so none carry over into the next
                // listing.
                setCheckAll(false);
                // An older listing still running is disabled so only the newest folder reaches the
                // UI.
                if (getLocalFileListThread != null && getLocalFileListThread.isAlive()) {
                    getLocalFileListThread.disable();
                }
                getLocalFileListThread = new GetLocalFileListThread(localFile);
                getLocalFileListThread.start();
            } else if (isEditMode) {
                // In edit mode a file tap toggles its check box instead of opening the file.
                localFileListAdapter.changeCheckBox(position);
            } else {
                FileType fileType = FileType.getFileType(localFile.getFile().getName());
                // Only a torrent file in torrent mode returns here; every other type, and a
                // torrent outside torrent mode, falls through to SystemUtil.openFile.
                switch (fileType) {
                    case TORRENT:
                        if (isTorrentTask) {
                            ArrayList<String> selectedFiles = new ArrayList<String>();
                            selectedFiles.add(localFile.getFile().getAbsolutePath());
                            resultFiles(selectedFiles);
                            return;
                        }
                }
                SystemUtil.openFile(this, localFile.getFile().getAbsolutePath());
            }
        }
    }

    /**
     * Pull-to-refresh rereads curDir on a new thread. With curDir null or an unreadable folder,
     * curFiles and localFiles stay null, sortFiles skips the null list, and only onRefreshComplete
     * runs.
     */
    @Override
    public void onRefresh() {
        setCheckAll(false);
        Thread getLocalFileThread = new Thread() {

            @Override
            public void run() {
                // curDir is read once so the listing and the parent given to getLocalFileList name
                // the same folder even if curDir changes meanwhile.
                final LocalFile dir = curDir;
                final File[] curFiles = dir == null ? null : dir.getFile().listFiles(LocalFileBrowerActivity.this);
                final List<LocalFile> localFiles = curFiles == null ? null : LocalFile.getLocalFileList(curFiles, dir);

                sortFiles(localFiles);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // An empty folder also gets the no-data background. The pull-to-refresh
                        // state is cleared either way.
                        if (curFiles != null) {
                            localFileListAdapter.setDataAndUpdateUI(localFiles);
                            if (curFiles.length == 0) {
                                rootLayout.setBackgroundResource(R.drawable.local_no_data_bg);
                            } else {
                                rootLayout.setBackgroundResource(R.drawable.local_list_bg);
                            }
                        }
                        localFileListView.onRefreshComplete();
                    }
                });
            }

        };

        getLocalFileThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left menu leaves edit mode, which also clears all checks and hides the
            // select-all box; the right menu enters it again.
            case R.id.leftMenuLayout:
                setEditModel(false);
                showLeftMenu(true);
                break;
            case R.id.rightMenuLayout:
                setEditModel(true);
                showLeftMenu(false);
                break;
            // When checkStatus returns true the upload starts at once. Otherwise its callback may
            // deliver a result later, and only a true result starts the upload, posted to the UI
            // thread.
            case R.id.uploadBtn:
                if (ConnectionUtil.checkStatus(this, false, true,
                        null, new ConnectionUtil.CheckStatusCallback() {

                            @Override
                            public void callback(final boolean result) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (result) {
                                            uploadLocalFile();
                                        }
                                    }
                                });
                            }
                        }, true, true)) {
                    uploadLocalFile();
                }
                break;
            case R.id.allChooseCBox:
                // Toggles from the stored flag rather than from the box's own state, and
                // setCheckAll writes both back.
                setCheckAll(isCheckAll ? false : true);
                break;
        }
    }

    /**
     * Keeps the adapter's checks, the select-all box and isCheckAll in step; every path in this
     * activity that changes checks goes through here.
     */
    private void setCheckAll(boolean isCheck) {
        if (isCheck) {
            localFileListAdapter.checkAll();
        } else {
            localFileListAdapter.resetCheck();
        }
        allChooseCBox.setChecked(isCheck);
        isCheckAll = isCheck;
    }

    /**
     * Acts only on a real change. Leaving edit mode clears all checks and hides the select-all
     * box; entering it shows the box.
     */
    private void setEditModel(boolean isEditMode) {
        if (isEditMode != this.isEditMode) {
            if (!isEditMode) {
                setCheckAll(false);
                allChooseCBox.setVisibility(View.GONE);
            } else {
                allChooseCBox.setVisibility(View.VISIBLE);
            }
            this.isEditMode = isEditMode;
        }
    }

    /**
     * Picks the plural format only above one, so 0 and 1 both use the singular string while 3 uses
     * the plural one. Does nothing while localFileNumTxv is null.
     */
    public void setCheckedNumText(int checkedNum) {
        if (localFileNumTxv != null) {
            String localFileCheckNumStr = (checkedNum > 1 ?
                    getString(R.string.local_file_checked_nums) :
                    getString(R.string.local_file_checked_num));
            String text = String.format(localFileCheckNumStr, checkedNum);
            localFileNumTxv.setText(text);
        }
    }

    /**
     * Sorts folders first, then any entry whose path ends in "/xCloud", then by name ignoring
     * case. For "b.txt", folder "Photos", folder "xCloud" and "a.jpg" the order is xCloud, Photos,
     * a.jpg, b.txt. A null list is left alone.
     */
    private void sortFiles(List<LocalFile> localFiles) {
        if (localFiles != null) {
            Collections.sort(localFiles, new Comparator<LocalFile>() {
                @Override
                public int compare(LocalFile lhs, LocalFile rhs) {
                    int loseCompare = (rhs.getFile().isDirectory() ? 1 : 0) - (lhs.getFile().isDirectory() ? 1 : 0);
                    if (loseCompare == 0) {
                        loseCompare = (rhs.getFile().getAbsolutePath().endsWith("/xCloud") ? 1 : 0) -
                                (lhs.getFile().getAbsolutePath().endsWith("/xCloud") ? 1 : 0);
                        if (loseCompare == 0) {
                            loseCompare = lhs.getFile().getName().compareToIgnoreCase(rhs.getFile().getName());
                        }
                    }
                    return loseCompare;
                }
            });
        }
    }

    /**
     * Hidden entries are always rejected. In torrent mode only folders and torrent files pass;
     * otherwise every visible entry does.
     */
    @Override
    public boolean accept(File pathname) {
        boolean result = false;
        if (!pathname.isHidden()) {
            if (isTorrentTask) {
                FileType fileType = FileType.getFileType(pathname.getName());
                if (pathname.isDirectory() || FileType.TORRENT == fileType) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails load only once scrolling stops, for the range onScroll last stored; the first
        // visible position is saved in curDir so onBackPressed can restore it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadImage(startPosition, endPosition);
            if(curDir != null) {
                curDir.listviewFirstPosition = localFileListView.getFirstVisiblePosition();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        localFileListView.setFirstItemIndex(firstVisibleItem);

        // 开始位置减去1是因为有个headview存在占了一个位置，position合并时减去这部分
        startPosition = firstVisibleItem - 1;
        if (startPosition <= 0) {
            startPosition = 0;
        }
        endPosition = startPosition + visibleItemCount;
        // The end is capped at the data size, so with 10 items the range 4 to 12 becomes 4 to 10.
        if (endPosition >= dataList.size()) {
            endPosition = dataList.size();
        }
    }

    /**
     * Loads thumbnails for data indexes start up to end, excluding end; an empty or reversed range
     * does nothing.
     */
    protected void loadImage(int start, int end) {
        if (start < end) {
            for (int i = start; i < end; i++) {
                // Stops at the data size, so a range computed against an older, longer list cannot
                // read past the end.
                if (i >= dataList.size()) {
                    break;
                }
                // A failure on one row is caught and dropped so the rest of the range still loads.
                try {
                    LocalFile localFile = dataList.get(i);
                    if (localFile != null) {
                        // Only image, install package and video files get thumbnails; the absolute
                        // path is both the cache key and the view tag that finds the row's
                        // ImageView.
                        FileType fileType = FileType.getFileType(localFile.getFile().getAbsolutePath());
                        if (FileType.IMAGE == fileType || FileType.INSTALLPACKAGE == fileType
                                || FileType.VIDEO == fileType) {
                            final String url = localFile.getFile().getAbsolutePath();
                            final Bitmap imageBitmap = imageCacheUtil.loadBitmap(
                                    url, new ImageCacheUtil.ImageCallback() {

                                @Override
                                public void imageLoaded(final Bitmap imageBitmap) {
                                    // The callback sets the bitmap only if a row with the matching
                                    // tag is still on screen.
                                    if(imageBitmap != null) {
                                        ImageView mImageView = (ImageView) localFileListView
                                                .findViewWithTag(url);
                                        if (mImageView != null) {
                                            mImageView.setImageBitmap(imageBitmap);
                                        }
                                    }
                                }
                            });

                            // A bitmap returned directly is set on the UI thread when its row's
                            // view is currently found by tag.
                            final ImageView imageView = (ImageView) localFileListView.findViewWithTag(url);
                            if (imageView != null && imageBitmap != null && imageView != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(imageBitmap);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Queues every checked file for upload. An empty selection only shows a toast; otherwise a
     * worker thread builds the UploadFile list from absolute paths and hands it to
     * UploadQueueManager.
     */
    private void uploadLocalFile() {
        final List<LocalFile> checkedFileList = localFileListAdapter.getCheckedFileList();
        if (checkedFileList.isEmpty()) {
            ToastExp.makeText(this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT)
                    .show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    List<UploadFile> uploadFileList = new ArrayList<>();
                    for (LocalFile lf : checkedFileList) {
                        uploadFileList.add(new UploadFile(lf.getFile().getAbsolutePath()));
                    }

                    // When the global connection is up and connectInfo(1) returns 1, the files are
                    // queued only if checkPayStatus returns true; in the other case they are
                    // queued without that check.
                    if (Global.getInstance().isConnected() && DTConnection.getInstance().connectInfo(1) == 1) {
                        if (ConnectionUtil.checkPayStatus(Global.getInstance().getCurActivity(), true, null)) {
                            UploadQueueManager.addToUploadQueue(uploadFileList, LocalFileBrowerActivity.this, true);
                        }
                    } else {
                        UploadQueueManager.addToUploadQueue(uploadFileList, LocalFileBrowerActivity.this, true);
                    }


                    // Checks are cleared once this step is reached, whichever branch ran and even
                    // when the pay check refused.
                    mHandler.post(new Runnable() {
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
     * Slides the bottom menu in or out with animations, acting only when its visibility actually
     * changes. Torrent mode ignores it, so the bottom layout made visible in onCreate stays put.
     */
    public void showMenu(boolean isShow) {
        if (!isTorrentTask) {
            if (isShow) {
                if (!bottomLayout.isShown()) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
                    bottomLayout.setAnimation(animation);

                    Animation uploadBtnAnimation = AnimationUtils.loadAnimation(this, R.anim.button_scale_anim);
                    uploadButton.setAnimation(uploadBtnAnimation);
                }
            } else {
                if (bottomLayout.isShown()) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
                    bottomLayout.setAnimation(animation);
                    bottomLayout.setVisibility(View.GONE);

                    uploadButton.clearAnimation();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (curDir != null) {
            // At the root folder back behaves as usual and leaves the activity.
            if (LOCAL_FILE_ROOT.equals(
                    FileUtil.formatFilePath(curDir.getFile().getAbsolutePath(), File.separator))) {
                super.onBackPressed();
            } else {
                // Clears the no-data background an empty child folder may have set before the
                // parent is shown.
                rootLayout.setBackgroundResource(R.drawable.local_list_bg);
                final LocalFile preFile = curDir.getParentLocalFile();

                if (preFile != null) {
                    // Unlike opening a folder, the parent is listed synchronously on the UI
                    // thread.
                    File[] files = preFile.getFile().listFiles(LocalFileBrowerActivity.this);

                    if (files == null) {
                        super.onBackPressed();
                    }

                    setCheckAll(false);

                    List<LocalFile> localFiles = LocalFile.getLocalFileList(files, preFile);
                    sortFiles(localFiles);

                    // 把所有线程池中未执行的异步加载请求都暂停掉
                    ImageCacheUtil.getInstance().stopExecutorService();

                    localFileListAdapter.setDataAndUpdateUI(localFiles, new CallBack() {

                        @Override
                        public void call() {
                            // Restores the scroll position saved when the parent was last left
                            // idle, then loads the first INIT_END_INDEX thumbnails.
                            localFileListView.setSelection(preFile.listviewFirstPosition);
                            loadImage(0, INIT_END_INDEX);
                        }

                    });
                    // curDir moves to the parent so the next back press climbs one more level or
                    // reaches the root.
                    curDir = preFile;
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }
}
