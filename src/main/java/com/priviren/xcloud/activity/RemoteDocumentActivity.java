/*
 * Browses a remote document tree in a pull-to-refresh list and lets the user pick files to
 * download. The tree starts from a root entry whose path is the "$DEFAULT_DOC$" marker. Each
 * folder is listed on a background GetDocumentThread, and the result is posted back to the UI
 * thread, which swaps the adapter data, stores the listing as that folder's child list and moves
 * curRemoteFile to it. Going back reuses those stored child lists instead of fetching again. The
 * download button turns the adapter's selection into DownloadFile entries on a
 * DownloadRemoteFileThread and queues them through DownloadQueueManager.
 */
package com.priviren.xcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.RemoteDocumentAdapter;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.ListViewExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.RemoteFileFilter;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.util.ConnectionUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class RemoteDocumentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ListViewExp.OnRefreshListener {

    private ListViewExp documentListView;
    /**
     * Passed to the adapter when it is built; later listings reach the adapter through
     * setDataAndUpdateUI.
     */
    private List<RemoteFile> documentList = new ArrayList<RemoteFile>();
    private RemoteDocumentAdapter remoteDocumentAdapter;
    /**
     * Built when the activity object is created on the main thread, so runnables posted by worker
     * threads run on the UI thread.
     */
    private Handler handler = new Handler();
    private RelativeLayout noDataLayout;
    private RelativeLayout dataLayout;
    /**
     * Only the thread this field holds is checked with isAlive; a new load starts only when it is
     * null or finished.
     */
    private GetDocumentThread getDocumentThread;
    private ProgressDialog progressDialog;
    private RelativeLayout bottomLayout;
    private Button allChooseBtn, downloadBtn;
    /**
     * Folder whose listing is on screen. It stays null until the first listing is posted back, and
     * it is written only on the UI thread. goBack and onRefresh both start from it.
     */
    private RemoteFile curRemoteFile;
    private DownloadRemoteFileThread downloadRemoteFileThread;
    protected ImageView maskImageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.remote_documnet_layout);
        super.onCreate(savedInstanceState);
        // initView must run before initData because the load's posted result uses the adapter,
        // layouts and progress dialog set up here.
        initView();
        initData();
    }
    
    private void initData() {
        // While a load is still running this only disables it and starts nothing new. run checks
        // isValidate once, at its start, so a thread already past that check still posts its
        // listing.
        if(getDocumentThread != null && getDocumentThread.isAlive()) {
            getDocumentThread.disable();
        } else {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_remote_document_tip));
            progressDialog.setCancelable(true);
            // Cancelling the dialog also runs onBackPressed, so the user leaves the screen or goes
            // up one folder instead of waiting.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    RemoteDocumentActivity.this.onBackPressed();
                }
            });
            
            // Synthetic root entry. It must be marked as a directory or GetDocumentThread.run
            // skips it, and goBack matches its marker path to finish the activity.
            RemoteFile remoteFile = new RemoteFile();
            remoteFile.setAbsolutePath("$DEFAULT_DOC$");
            remoteFile.setName("$DEFAULT_DOC$");
            remoteFile.setChecked(false);
            remoteFile.setDirectory(true);
            
            getDocumentThread = new GetDocumentThread(remoteFile, this, false);
            getDocumentThread.start();
        }
    }
    
    private void initView() {
        maskImageView = (ImageView) findViewById(R.id.maskImage);
        // The guide overlay is shown until it is tapped once, and the tap saves the flag to
        // preferences.
        if(!Global.getInstance().isShownRemoteFileGuide()) {
            maskImageView.setVisibility(View.VISIBLE);
            maskImageView.setOnClickListener(this);
        }
        
        topTitleTxv.setText(R.string.document_title);
        topBarLayout.setBackgroundResource(R.drawable.list_item_pc_bg);
        topRightBtn.setOnClickListener(this);
        topRightBtn.setVisibility(View.VISIBLE);
        goBackBtn.setOnClickListener(this);
        
        noDataLayout = (RelativeLayout)findViewById(R.id.noDataLayout);
        dataLayout = (RelativeLayout)findViewById(R.id.dataLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        allChooseBtn = (Button) findViewById(R.id.allChooseBtn);
        allChooseBtn.setOnClickListener(this);
        documentListView = (ListViewExp)findViewById(R.id.documentListView);
        downloadBtn = (Button) findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(this);
        remoteDocumentAdapter = new RemoteDocumentAdapter(documentList, documentListView, this, bottomLayout);
        documentListView.setAdapter(remoteDocumentAdapter);
        documentListView.setOnItemClickListener(this);
        documentListView.setonRefreshListener(this);
    }
    
    @Override
    public void onBackPressed() {
        // In edit mode the first back press only clears checks and leaves edit mode. Any
        // select-all state is undone afterwards in both branches, and the button label is reset.
        if (remoteDocumentAdapter != null && remoteDocumentAdapter.isEditModel()) {
            remoteDocumentAdapter.resetCheck();
        } else {
            goBack();
        }
        if(remoteDocumentAdapter != null && remoteDocumentAdapter.isAllChoose()) {
            remoteDocumentAdapter.chooseAllFile(false);
            allChooseBtn.setText(R.string.bottom_all_choose);
        }
    }
    
    private void goBack() {
        if (curRemoteFile != null) {
            // At the root, back leaves the activity.
            if("$DEFAULT_DOC$".equals(curRemoteFile.getAbsolutePath())) {
                super.onBackPressed();
            } else {
                // The data layout is shown again because an empty child folder may have hidden it.
                noDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);

                RemoteFile parentRemoteFile = curRemoteFile.getParent();
                if (parentRemoteFile != null) {
                    // The parent's child list was stored when the parent was loaded, so no network
                    // call is made. For example, from root→A→B, back shows A's children and makes
                    // A current.
                    List<RemoteFile> preLevelFolderList = curRemoteFile.getParent().getChildList();
                    remoteDocumentAdapter.resetCheck();
                    remoteDocumentAdapter.setDataAndUpdateUI(preLevelFolderList);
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
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.allChooseBtn:
                // Toggles select-all. The label always names what the next tap will do.
                if(remoteDocumentAdapter.isAllChoose()) {
                    remoteDocumentAdapter.chooseAllFile(false);
                    allChooseBtn.setText(R.string.bottom_all_choose);
                } else {
                    remoteDocumentAdapter.chooseAllFile(true);
                    allChooseBtn.setText(R.string.bottom_no_choose);
                }
                break;
            case R.id.maskImage:
                maskImageView.setVisibility(View.GONE);
                Global.getInstance().setShownRemoteFileGuide(true);
                Global.getInstance().saveGlobalConfigToPref(this);
                break;
            case R.id.goBackBtn:
                onBackPressed();
                break;
            case R.id.topRightBtn:
                // The top-right button enters edit mode. resetCheck is the way out of it.
                if(!remoteDocumentAdapter.isEditModel()) {
                    remoteDocumentAdapter.setEditModel(true);
                    allChooseBtn.setText(R.string.bottom_all_choose);
                } else {
                    remoteDocumentAdapter.resetCheck();
                }
                break;
            case R.id.downloadBtn:
                List<RemoteFile> downloadRemoteFile = remoteDocumentAdapter.getDownloadRemoteFile();
                // An empty or null selection only shows a toast, and no thread is started.
                if(downloadRemoteFile == null || downloadRemoteFile.isEmpty()) {
                    Toast.makeText(this, R.string.please_choose_file_tip, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    //退出编辑模式
                    remoteDocumentAdapter.resetCheck();
                }
                // The thread clears the list it is given once the entries are queued.
                downloadRemoteFileThread = new DownloadRemoteFileThread(downloadRemoteFile, this);
                downloadRemoteFileThread.start();
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter indices, so position 3 maps to adapter item 2.
        // Rows with no item are ignored.
        int pos = position - 1;
        RemoteFile remoteFile = (RemoteFile)remoteDocumentAdapter.getItem(pos);
        if(remoteFile != null){
            // Outside edit mode a tap on a directory opens it. A file tap, or any tap in edit
            // mode, toggles that row's check.
            if(!remoteDocumentAdapter.isEditModel() && remoteFile.isDirectory()) {
                loadDirectory(remoteFile);
            } else {
                remoteDocumentAdapter.changeCheckBox(pos);
            }
        }
    }
    
    private void loadDirectory(RemoteFile remoteFile) {
        if(remoteFile != null && remoteFile.isDirectory()) {
            remoteDocumentAdapter.resetCheck();//退出编辑模式
            // Nothing is loaded unless ConnectionUtil.checkStatus passes.
            if(ConnectionUtil.checkStatus(this, true)) {
                //中断本次文档加载线程
                if(getDocumentThread != null && getDocumentThread.isAlive()) {
                    getDocumentThread.disable();
                } else {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_remote_document_tip));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog.dismiss();
                            RemoteDocumentActivity.this.onBackPressed();
                        }
                    });
                    
                    getDocumentThread = new GetDocumentThread(remoteFile, this, false);
                    getDocumentThread.start();
                }
            }
        }
    }
    
    /**
     * Fetches the children of one folder off the UI thread. All results and UI changes go through
     * handler.
     */
    private class GetDocumentThread extends Thread {
        private RemoteFile remoteFile;
        private Context cxt;
        private boolean isValidate = true;
        private boolean isRefresh = false;
        
        private GetDocumentThread(RemoteFile remoteFile, Context cxt, boolean isRefresh) {
            this.remoteFile = remoteFile;
            this.cxt = cxt;
            this.isRefresh = isRefresh;
        }
        
        public void run() {
            // A thread disabled before this check does nothing and posts nothing, including for a
            // null or non-directory folder.
            if (isValidate && remoteFile != null && remoteFile.isDirectory()) {
                List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();
                try {
                    // The filter accepts every entry, so the listing is unfiltered.
                    remoteFileList = ConnectionUtil.getDirectory(remoteFile, new RemoteFileFilter() {
                        @Override
                        public boolean accept(RemoteFile remoteFile) {
                            return true;
                        }
                    });
                    // Only refresh runs show a success toast. Initial and folder loads stay
                    // silent.
                    if(isRefresh) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RemoteDocumentActivity.this, R.string.global_operate_succeed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (ConnectException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(cxt, R.string.get_remotefile_faile, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // A null or empty listing counts as no data.
                final boolean hasData = (remoteFileList != null && !remoteFileList.isEmpty()) ? true : false;
                final List<RemoteFile> finalRemoteFileList = remoteFileList;
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (hasData) {
                            remoteDocumentAdapter.setDataAndUpdateUI(finalRemoteFileList);
                        } else {
                            noDataLayout.setVisibility(View.VISIBLE);
                            dataLayout.setVisibility(View.GONE);
                        }
                        
                        // The listing is stored on the folder so goBack can show it later without
                        // fetching. curRemoteFile moves here even when the folder is empty or the
                        // fetch failed.
                        remoteFile.setChildList(finalRemoteFileList);
                        curRemoteFile = remoteFile;
                        // Only the pull-to-refresh path needs its header indicator stopped.
                        if(isRefresh) {
                            documentListView.onRefreshComplete();
                        }
                    }
                });
            }
        }
        
        public void disable(){
            this.isValidate = false;
        }
    }
    
    /**
     * Turns the selected RemoteFiles into DownloadFile records and queues them.
     */
    private class DownloadRemoteFileThread extends Thread {
        private List<RemoteFile> remoteFileList;
        private Context context;
        private boolean isValidate = true;
        
        private DownloadRemoteFileThread(List<RemoteFile> remoteFileList, Context context) {
            this.remoteFileList = remoteFileList;
            this.context = context;
        }
        
        public void run() {
            if(isValidate && remoteFileList != null && !remoteFileList.isEmpty()) {
                List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();
                // Each selected entry keeps its remote path, name and size. Entries are queued in
                // selection order.
                for(RemoteFile remoteFile : remoteFileList) {
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
                    downloadFile.setFileName(remoteFile.getName());
                    downloadFile.setDownloadFileSize(remoteFile.getSize());
                    downloadFileList.add(downloadFile);
                }
                DownloadQueueManager.addToDownloadQueue(downloadFileList, context, true);
                // The passed-in list is emptied after it is queued.
                remoteFileList.clear();

                // Select-all is undone on the UI thread, because the adapter and button belong to
                // it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(remoteDocumentAdapter != null && remoteDocumentAdapter.isAllChoose()) {
                            remoteDocumentAdapter.chooseAllFile(false);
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

    /**
     * Reloads curRemoteFile with isRefresh set, so no progress dialog is shown and the toast and
     * refresh completion come from the posted runnable. A load that is already running is only
     * disabled, as in initData. A null curRemoteFile makes run skip the load.
     */
    @Override
    public void onRefresh() {
        if(getDocumentThread != null && getDocumentThread.isAlive()) {
            getDocumentThread.disable();
        } else {
            getDocumentThread = new GetDocumentThread(curRemoteFile, this, true);
            getDocumentThread.start();
        }
    }
}
