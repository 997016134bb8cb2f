package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.RemoteAlbumsAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.ConnectionUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the listener for clicks, item clicks, scrolling and pull-to-refresh on its own
 * views.
 */
public class RemoteAlbumsActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, ListViewExp.OnRefreshListener {
    private ListViewExp albumsListView;
    private RelativeLayout dataLayout, noDataLayout;
    private Button allChooseBtn;
    private Button downloadBtn;
    private RelativeLayout bottomLayout;
    /**
     * Handed to the adapter's constructor; onScroll and loadImage index into this list.
     */
    private List<RemoteFile> albumsList = new ArrayList<RemoteFile>();
    private RemoteAlbumsAdapter remoteAlbumsAdapter;
    /**
     * Only one listing fetch is tracked; posted results from any other thread are ignored.
     */
    private GetAlbumsThread getAlbumsThread;
    /**
     * The folder whose listing is shown, set only when a fetch result is applied on the UI thread;
     * while it is null, back leaves the activity.
     */
    private RemoteFile curRemoteFile;
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so runnables posted here update views safely.
     */
    private Handler handler = new Handler();
    private DownloadRemoteFileThread downloadRemoteFileThread;

    /**
     * How many thumbnails are requested after each listing.
     */
    private int INIT_END_INDEX = 10;
    /**
     * Visible data range from onScroll, used when scrolling stops.
     */
    private int startPosition;
    private int endPosition;
    protected ImageView maskImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.remote_albums_layout);
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    private void initData() {
        // A request made while a fetch is alive does not start a new one; it only calls disable on
        // the running thread.
        if (getAlbumsThread != null && getAlbumsThread.isAlive()) {
            getAlbumsThread.disable();
        } else {
            progressDialog = ProgressDialog
                    .show(this, "",
                            getString(R.string.loading_remote_albums_tip));
            progressDialog.setCancelable(true);
            // On the first load curRemoteFile is still null, so going back from here leaves the
            // activity unless the adapter is in edit mode.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    onBackPressed();
                }
            });
            // The root request uses a directory entry whose path is the marker that goBack treats
            // as the top level.
            RemoteFile remoteFile = new RemoteFile();
            remoteFile.setAbsolutePath("$DEFAULT_PIC$");
            remoteFile.setName("$DEFAULT_PIC$");
            remoteFile.setChecked(false);
            remoteFile.setDirectory(true);
            getAlbumsThread = new GetAlbumsThread(remoteFile, this, false);
            getAlbumsThread.start();
        }
    }

    private void initView() {
        maskImageView = (ImageView) findViewById(R.id.maskImage);
        // The guide mask is shown until it is tapped once; the tap stores the flag in the global
        // config.
        if (!Global.getInstance().isShownRemoteFileGuide()) {
            maskImageView.setVisibility(View.VISIBLE);
            maskImageView.setOnClickListener(this);
        }
        topTitleTxv.setText(R.string.album_title);
        topBarLayout.setBackgroundResource(R.drawable.list_item_pc_bg);

        topRightBtn.setOnClickListener(this);
        topRightBtn.setVisibility(View.VISIBLE);

        goBackBtn.setOnClickListener(this);

        noDataLayout = (RelativeLayout) this.findViewById(R.id.noDataLayout);
        dataLayout = (RelativeLayout) this.findViewById(R.id.dataLayout);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.bottomLayout);
        allChooseBtn = (Button) this.findViewById(R.id.allChooseBtn);
        albumsListView = (ListViewExp) this.findViewById(R.id.albumsListView);
        downloadBtn = (Button) this.findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(this);
        allChooseBtn.setOnClickListener(this);
        remoteAlbumsAdapter = new RemoteAlbumsAdapter(albumsList,
                albumsListView, this, bottomLayout);
        albumsListView.setAdapter(remoteAlbumsAdapter);
        albumsListView.setOnItemClickListener(this);
        albumsListView.setOnScrollListener(this);
        albumsListView.setonRefreshListener(this);

        albumsListView.setonRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 底部全选按钮
        case R.id.allChooseBtn:
            // Toggles selection of every item; the button text then names the opposite action.
            if (remoteAlbumsAdapter.isAllChoose()) {
                remoteAlbumsAdapter.chooseAllFile(false);
                allChooseBtn.setText(R.string.bottom_all_choose);
            } else {
                remoteAlbumsAdapter.chooseAllFile(true);
                allChooseBtn.setText(R.string.bottom_no_choose);
            }
            break;
        case R.id.maskImage:
            maskImageView.setVisibility(View.GONE);
            Global.getInstance().setShownRemoteFileGuide(true);
            Global.getInstance().saveGlobalConfigToPref(this);
            break;
        // 头部返回按钮
        case R.id.goBackBtn:
            onBackPressed();
            break;
        // 头部编辑按钮
        case R.id.topRightBtn:
            // The first press enters edit mode; a later press calls resetCheck and clears any
            // select-all state.
            if (!remoteAlbumsAdapter.isEditModel()) {
                remoteAlbumsAdapter.setEditModel(true);
            } else {
                remoteAlbumsAdapter.resetCheck();
                if (remoteAlbumsAdapter.isAllChoose()) {
                    remoteAlbumsAdapter.chooseAllFile(false);
                    allChooseBtn.setText(R.string.bottom_all_choose);
                }
            }
            break;
        case R.id.downloadBtn:
            List<RemoteFile> downRemoteFileList = remoteAlbumsAdapter
                    .getDownloadRemoteFile();
            // Nothing checked shows a hint and starts no thread.
            if (downRemoteFileList == null || downRemoteFileList.isEmpty()) {
                Toast.makeText(this, R.string.please_choose_file_tip,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The checked list is taken before resetCheck, then queued by the download thread.
                remoteAlbumsAdapter.resetCheck();
                downloadRemoteFileThread = new DownloadRemoteFileThread(
                        downRemoteFileList, this);
                downloadRemoteFileThread.start();
            }
            break;
        }
    }

    // 物理返回键
    @Override
    public void onBackPressed() {
        // In edit mode, back only resets the checks instead of navigating; either way select-all
        // is cleared afterwards.
        if (remoteAlbumsAdapter != null && remoteAlbumsAdapter.isEditModel()) {
            remoteAlbumsAdapter.resetCheck();
        } else {
            goBack();
        }
        if (remoteAlbumsAdapter != null && remoteAlbumsAdapter.isAllChoose()) {
            remoteAlbumsAdapter.chooseAllFile(false);
            allChooseBtn.setText(R.string.bottom_all_choose);
        }
    }

    private void goBack() {
        // Leaves the activity when no folder is shown yet, at the root marker, or when the current
        // folder has no parent.
        if (curRemoteFile != null) {
            if ("$DEFAULT_PIC$".equals(curRemoteFile.getAbsolutePath())) {
                super.onBackPressed();
            } else {
                // Restores the list view, since an empty folder had hidden it.
                noDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);

                // Going up reuses the parent's child list stored by GetAlbumsThread, so no network
                // call is made. For root, then A, then B, back from B shows A's children and makes
                // A current.
                RemoteFile parentRemoteFile = curRemoteFile.getParent();
                if (parentRemoteFile != null) {
                    List<RemoteFile> preLevelFolderList = curRemoteFile
                            .getParent().getChildList();
                    remoteAlbumsAdapter.resetCheck();
                    remoteAlbumsAdapter.setDataAndUpdateUI(preLevelFolderList);
                    curRemoteFile = parentRemoteFile;
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The list's positions run one ahead of the adapter's because of its leading refresh row,
        // so list position 1 is adapter item 0.
        position--;
        RemoteFile remoteFile = (RemoteFile) remoteAlbumsAdapter
                .getItem(position);
        if (remoteFile != null) {
            // In edit mode, or for a plain file, a tap toggles the checkbox; only a folder tapped
            // outside edit mode is opened.
            if (remoteAlbumsAdapter.isEditModel() || !remoteFile.isDirectory()) {
                remoteAlbumsAdapter.changeCheckBox(position);
            } else {
                loadDirectory(remoteFile);
            }
        }
    }

    private void loadDirectory(RemoteFile remoteFile) {
        if (remoteFile != null && remoteFile.isDirectory()) {
            remoteAlbumsAdapter.resetCheck();
            // Fetches only when ConnectionUtil.checkStatus reports success.
            if (ConnectionUtil.checkStatus(this, true)) {
                if (getAlbumsThread != null && getAlbumsThread.isAlive()) {
                    getAlbumsThread.disable();
                } else {
                    progressDialog = ProgressDialog.show(this, "",
                            getString(R.string.loading_remote_albums_tip));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog.dismiss();
                            // Clearing the field makes the identity check in GetAlbumsThread drop
                            // the cancelled fetch's result when it arrives.
                            getAlbumsThread = null;
                            onBackPressed();
                        }
                    });
                    getAlbumsThread = new GetAlbumsThread(remoteFile, this,
                            false);
                    getAlbumsThread.start();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending thumbnail loads before the activity goes away.
        AsyncThumbnailLoader.getInstance(this).stopLoadingTask();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (getAlbumsThread != null && getAlbumsThread.isAlive()) {
            getAlbumsThread.disable();
        } else {
            // Reloads the shown folder with isRefresh set, so success gives a toast and ends the
            // refresh header; run does nothing if curRemoteFile is null.
            getAlbumsThread = new GetAlbumsThread(curRemoteFile, this, true);
            getAlbumsThread.start();
        }
    }

    /**
     * Fetches one folder's listing off the UI thread and posts the result back through handler.
     */
    private class GetAlbumsThread extends Thread {
        private RemoteFile remoteFile;
        private Context cxt;
        /**
         * Checked once at the start of run, so disable only has effect if it is called before that
         * check.
         */
        private boolean isValidate = true;
        private boolean isRefresh = false;

        private GetAlbumsThread(RemoteFile remoteFile, Context context,
                boolean isRefresh) {
            this.remoteFile = remoteFile;
            this.cxt = context;
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // Anything that is not a directory is never fetched and nothing is posted.
            if (isValidate && remoteFile != null && remoteFile.isDirectory()) {
                List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
                try {
                    // The filter keeps entries whose name maps to an image type, plus all
                    // directories.
                    remoteFileList = ConnectionUtil.getDirectory(remoteFile,
                            new RemoteFileFilter() {

                                @Override
                                public boolean accept(RemoteFile remoteFile) {
                                    FileType fileType = FileType
                                            .getFileType(remoteFile.getName());
                                    if (fileType == FileType.IMAGE
                                            || remoteFile.isDirectory()) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                    // The success toast is only for pull-to-refresh, not for opening a folder.
                    if (isRefresh) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(RemoteAlbumsActivity.this,
                                        R.string.global_operate_succeed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final ConnectException e) {
                    // After a ConnectException the list stays the empty one made above, so the
                    // code below takes the no-data branch and shows the empty layout.
                    e.printStackTrace();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressDialog != null
                                    && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(cxt,
                                    R.string.get_remotefile_faile,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Null and empty results both count as no data.
                boolean hasData = true;
                if (remoteFileList == null || remoteFileList.isEmpty()) {
                    hasData = false;
                }
                // Started before the result is applied; that thread sleeps 100 ms and then reads
                // the adapter's count.
                initStartImages(); // 初始化获取数据完成后加载前10张图片
                final boolean finalHasData = hasData;

                final List<RemoteFile> finalRemoteFileList = remoteFileList;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Drops the result if a newer fetch replaced this one or a cancel cleared
                        // the field.
                        if (getAlbumsThread != GetAlbumsThread.this) {
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (finalHasData) {
                            remoteAlbumsAdapter
                                    .setDataAndUpdateUI(finalRemoteFileList);
                        } else {
                            noDataLayout.setVisibility(View.VISIBLE);
                            dataLayout.setVisibility(View.GONE);
                        }
                        // Stores the listing, even an empty one, on the folder so goBack can show
                        // it later without fetching, then makes that folder current.
                        remoteFile.setChildList(finalRemoteFileList);
                        curRemoteFile = remoteFile;
                        // Only a pull-to-refresh ends the refresh header.
                        if (isRefresh) {
                            albumsListView.onRefreshComplete();
                        }
                    }
                });
            }
        }

        public void disable() {
            isValidate = false;
        }
    }

    /**
     * Converts checked remote files into download entries and hands them to the download queue.
     */
    private class DownloadRemoteFileThread extends Thread {
        private List<RemoteFile> remoteFileList;
        private boolean isValidate = true;
        private Context context;

        private DownloadRemoteFileThread(List<RemoteFile> remoteFileList,
                Context context) {
            this.remoteFileList = remoteFileList;
            this.context = context;
        }

        @Override
        public void run() {
            if (isValidate && remoteFileList != null
                    && !remoteFileList.isEmpty()) {
                List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
                // Each file becomes one entry carrying its remote path, name and size.
                for (RemoteFile remoteFile : remoteFileList) {
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile
                            .setDownloadFileRemotePath(remoteFile
                                    .getAbsolutePath());
                    downloadFile.setFileName(remoteFile.getName());
                    downloadFile.setDownloadFileSize(remoteFile.getSize());
                    downloadFileList.add(downloadFile);
                }
                DownloadQueueManager.addToDownloadQueue(downloadFileList,
                        context, true);
                // Empties the list handed in from onClick once it has been queued.
                remoteFileList.clear();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Back on the UI thread, clears select-all so the button matches the reset
                        // checks.
                        if (remoteAlbumsAdapter != null
                                && remoteAlbumsAdapter.isAllChoose()) {
                            remoteAlbumsAdapter.chooseAllFile(false);
                            allChooseBtn.setText(R.string.bottom_all_choose);
                        }
                    }
                });
            }
        }

        public void disable() {
            isValidate = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Thumbnails are requested only when scrolling stops, for the range that onScroll recorded
        // last.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadImage(startPosition, endPosition);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Passes the first visible index to the pull-to-refresh list.
        albumsListView.setFirstItemIndex(firstVisibleItem);
        // Subtracts one for the leading refresh row and clamps at 0, then caps the end at the list
        // size. For firstVisibleItem 5, 8 visible and 20 items, the range is 4 to 12; for
        // firstVisibleItem 0 it starts at 0.
        startPosition = firstVisibleItem - 1;
        if (startPosition <= 0) {
            startPosition = 0;
        }
        endPosition = startPosition + visibleItemCount;
        if (endPosition >= albumsList.size()) {
            endPosition = albumsList.size();
        }
    }

    /**
     * 初始化加载图片
     */
    private void initStartImages() {
        // A low-priority thread that waits 100 ms and then loads the first INIT_END_INDEX
        // thumbnails, or fewer. With 4 items it calls loadImage(0, 4); with 25 it calls
        // loadImage(0, 10).
        Thread initImgThread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (remoteAlbumsAdapter.getCount() >= INIT_END_INDEX) {
                    loadImage(0, INIT_END_INDEX);
                } else {
                    loadImage(0, remoteAlbumsAdapter.getCount());
                }
            }
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }

    /**
     * Runs on the calling thread, which is the UI thread from onScrollStateChanged and a
     * background thread from initStartImages. An empty range, where start is not below end, does
     * nothing.
     */
    protected void loadImage(final int startIndex, final int endIndex) {
        if (startIndex < endIndex) {
            for (int i = startIndex; i < endIndex; i++) {
                try {
                    final RemoteFile remoteFile = albumsList.get(i);
                    // Folders have no thumbnail.
                    if (remoteFile == null || remoteFile.isDirectory()) {
                        continue;
                    }
                    final String url = remoteFile.getAbsolutePath();
                    // A drawable returned right away is applied here; otherwise the callback
                    // applies it once it loads. Either way, the target view is the one tagged with
                    // the file's path, so a row already reused for another file is left alone.
                    Drawable drawable = AsyncThumbnailLoader.getInstance(this)
                            .loadDrawable(url, new AsyncThumbnailLoader.ImageCallback() {
                                @Override
                                public void imageLoaded(Drawable imageDrawable) {
                                    if (imageDrawable != null) {
                                        ImageView image = (ImageView) albumsListView
                                                .findViewWithTag(url);
                                        if (image != null) {
                                            image.setImageDrawable(imageDrawable);
                                        }
                                    }
                                }
                            });
                    if (drawable != null) {
                        ImageView imageView = (ImageView) albumsListView
                                .findViewWithTag(url);

                        if (imageView != null) {
                            final ImageView img = imageView;
                            final Drawable nd = drawable;
                            // Handed to the UI thread because this loop may run on a background
                            // thread.
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    img.setImageDrawable(nd);
                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    // a failed thumbnail is skipped
                }

            }
        }
    }
}
