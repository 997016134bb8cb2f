/*
 * Shows a dialog-sized list of installed apps that can view a remote file, then downloads the file
 * to a local preview cache and opens it in the app the user picks. onCreate reads the RemoteFile
 * extra and sizes the window, and loadData queries the package manager with a MIME type derived
 * from the file name, dropping filtered packages before filling the list. A tap in onItemClick
 * queues a temporary download through DownloadQueueManager and registers a listener whose
 * callbacks post to the UI thread to update or close the progress dialog. On completion
 * openPreviewFile launches the chosen app on the local copy and the activity finishes, while
 * cancelling the dialog unregisters the listener and stops and removes the task.
 */
package com.priviren.xcloud.widget.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.interfaces.OnFileDownloadListener;
import com.priviren.xcloud.services.impl.DownloadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.adapter.ImageShareAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程文件预览
 */
public class RemoteFilePreviewActivity extends BaseXCloudActivity implements AdapterView.OnItemClickListener {
    
    /**
     * Package names whose activities are left out of the chooser even when they can handle the
     * MIME type; matched by exact equality in isMatchPackageName.
     */
    private static String[] FILTER_RESOLVE_INFO_ITEMS = new String[] {"com.android.mms", "com.android.bluetooth"};
    
    /**
     * Intent extra key under which callers put a Serializable RemoteFile; onCreate finishes at
     * once if it is missing or its absolute path is empty.
     */
    public static String REMOTE_FILE_PARAM = "file";
    
    private ListView listView;
    /**
     * Targets kept after filtering, in the order the package manager returned them; this list
     * backs imageShareAdapter, so positions in onItemClick index into it.
     */
    private List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();
    private ImageShareAdapter imageShareAdapter;

    private RemoteFile remoteFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.image_share_layout);
        super.onCreate(savedInstanceState);
        changeDialogParams();
        
        remoteFile = (RemoteFile) getIntent().getSerializableExtra(REMOTE_FILE_PARAM);
        // Without a path there is nothing to derive a MIME type from or to download, so the
        // cannot-open toast is shown; the return keeps initView and loadData from running on a
        // finishing activity.
        if (remoteFile == null || TextUtils.isEmpty(remoteFile.getAbsolutePath())) {
            XToast.showToast(R.string.system_cant_open_file_type, 1);
            finish();
            return;
        }
        
        initView();
        
        loadData();
    }
    
    /**
     * Sizes the window as a centred dialog relative to the current screen. Landscape (width
     * greater than height) gets half the width and 85% of the height, and every other shape gets
     * 80% of both. For example, 1920x1080 gives 960x918 and 1080x1920 gives 864x1536. Any
     * exception is only printed, leaving the window as it was.
     */
    private void changeDialogParams() {
        try {
            DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            int screenWidth = d.widthPixels;
            int screenHeight = d.heightPixels;
            if (screenWidth > screenHeight) {
                params.width = (int) (d.widthPixels * 0.5);
                params.height = (int) (d.heightPixels * 0.85);
            } else {
                params.width = (int) (d.widthPixels * 0.8);
                params.height = (int) (d.heightPixels * 0.8);
            }
            
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputed here because the display metrics change with rotation, switching between the
        // landscape and portrait ratios.
        changeDialogParams();
        super.onConfigurationChanged(newConfig);
    }


    /**
     * A null or empty query result, or a result in which every target is filtered out, ends in the
     * same cannot-open toast and finish. Because resolveInfoList is appended to rather than
     * replaced, this relies on running once per activity instance.
     */
    private void loadData() {
        List<ResolveInfo> tempResolveInfo = getFilePreviewTargets(remoteFile.getAbsolutePath(), this);
        if (tempResolveInfo != null && tempResolveInfo.size() > 0) {
            for (ResolveInfo resolveInfo : tempResolveInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                if(!isMatchPackageName(packageName, FILTER_RESOLVE_INFO_ITEMS)){
                    resolveInfoList.add(resolveInfo);
                }
            }
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                imageShareAdapter = new ImageShareAdapter(this, resolveInfoList);
                listView.setAdapter(imageShareAdapter);
            } else {
                XToast.showToast(R.string.system_cant_open_file_type, 1);
                finish();
            }
        } else {
            XToast.showToast(R.string.system_cant_open_file_type, 1);
            finish();
        }
    }
    
    /**
     * 获取可供选择的第三方应用程序列表
     */
    private List<ResolveInfo> getFilePreviewTargets(String absPath, Context context) {
        // Returns null rather than an empty list for a missing context, an empty path, or a name
        // whose MIME type cannot be narrowed; loadData treats null and empty alike.
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(absPath)) {
            return null;
        }
        
        // Data is left null, so only the MIME type drives matching; CATEGORY_DEFAULT mirrors what
        // an implicit startActivity requires.
        Intent intent=new Intent(Intent.ACTION_VIEW, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager packageManager = context.getPackageManager();

        File file = new File(absPath);
        String fileName = file.getName();
        String mimeTypes = getMimeType(fileName);
        
        if(!TextUtils.isEmpty(mimeTypes) && !"*/*".equals(mimeTypes)){
            intent.setType(mimeTypes);
        } else {
            return null;
        }
        
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo;
    
    }
    
    /**
     * Maps a file name to a broad MIME pattern by FileType category. openPreviewFile repeats the
     * same mapping, so the two must change together or the listed apps may not match the type they
     * are launched with. Null comes back for an empty name and for a document with no dot or a
     * suffix in neither document list.
     */
    private String getMimeType(String fileName) {
        String mimeType = null;
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        
        FileType fileType = FileType.getFileType(fileName);
        switch (fileType) {
        case IMAGE:
            mimeType = "image/*";
            break;
        case AUDIO:
            mimeType = "audio/*";
            break;
        case VIDEO:
            mimeType = "video/*";
            break;
        case DOCUMENT:
            // The text after the last dot decides, so report.final.PDF yields pdf after
            // lowercasing; a name without a dot leaves mimeType null.
            int pointPosition = fileName.lastIndexOf(".");
            if (pointPosition == -1) {
                break;
            }

            String suffix = fileName.substring(pointPosition + 1);
            suffix = suffix.toLowerCase();
            if (FileType.isMatchSuffix(suffix, FileConstant.SUFFIXS_DOCUMENT_APPLICATION)) {
                mimeType = "application/*";
            } else if (FileType.isMatchSuffix(suffix, FileConstant.SUFFIXS_DOCUMENT_TEXT)) {
                mimeType = "text/*";
            }
            break;
        case INSTALLPACKAGE:
            mimeType = "application/vnd.android.package-archive";
            break;
        default:
            mimeType = FileUtil.getMIMEType(fileName);
            break;
        }

        return mimeType;
    }
    
    /**
     * Exact, case-sensitive comparison against each rule; an empty package name or a null rule
     * array counts as no match, so such targets are kept.
     */
    private static boolean isMatchPackageName(String packageName, String[] packageNameRule) {
        boolean isMatch = false;
        if(TextUtils.isEmpty(packageName) || packageNameRule == null){
            return isMatch;
        }
        
        for(int i=0;i<packageNameRule.length;i++){
            if(packageName.equals(packageNameRule[i])){
                isMatch = true;
                break;
            }
        }
        
        return isMatch;
    }
    
    /**
     * Must run before loadData, which sets the adapter on listView.
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.shareList);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ResolveInfo resolveInfo = (ResolveInfo) imageShareAdapter.getItem(position);

        // Builds a temporary, start-now download. The local target is a fixed preview cache
        // directory under the SD card path plus the remote file name, so files with the same name
        // share one local path.
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.setDownloadFileRemotePath(remoteFile.getAbsolutePath());
        downloadFile.setDownloadNow(true);
        downloadFile.setFileName(remoteFile.getName());
        downloadFile.setFileSize(remoteFile.getSize());
        downloadFile.setTempTask(true);
        String dirStr = new StringBuilder().append(FileUtil.getSDCardPath()).append(FileConstant.ONLINE_DOC_PREVIEW_CACHE_PATH).toString();
        String filePath = new StringBuilder().append(dirStr).append(File.separator).append(remoteFile.getName()).toString();
        downloadFile.setDownloadFileLocalAbsPath(filePath);
        
        // The dialog exists before the listener is built because every callback and the cancel
        // handler close over it.
        final XProgressDialog progressDialog = XProgressDialog.show(this, getString(R.string.remote_file_preview_load_msg));
        
        final OnFileDownloadListener onFileDownloadListener = new OnFileDownloadListener() {
            @Override
            public void onFileDownloadStarted(DownloadFile downloadFile) {
            }
            
            @Override
            public void onFileDownloading(DownloadFile downloadFile, long downloadedSize) {
                // Progress is posted to the UI thread before touching the dialog; the percent is
                // read from the DownloadFile passed in, not from downloadedSize.
                RemoteFilePreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            int percent = downloadFile.getTransferredPercent();
                            progressDialog.setMessage(RemoteFilePreviewActivity.this.getString(
                                    R.string.remote_file_preview_load_percent_text, new StringBuilder().append(percent).append("%").toString()));
                        }
                    }
                });
                
            }
            
            @Override
            public void onFileDownloadComplete(DownloadFile downloadFile) {
                // The listener is removed as soon as the task ends, so it gets no further queue
                // events.
                DownloadQueueManager.unregisterFileDownloadListener(this);
                
                RemoteFilePreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The viewer is launched only if the activity is not already finishing;
                        // afterwards the chooser finishes because it is no longer needed.
                        if (RemoteFilePreviewActivity.this != null && !RemoteFilePreviewActivity.this.isFinishing()) {
                            openPreviewFile(resolveInfo, filePath);
                            RemoteFilePreviewActivity.this.finish();
                        }
                    }
                });
            }
            
            @Override
            public void onFileDownloadError(DownloadFile downloadFile) {
                // On error the activity stays open, so the user can pick another app and retry.
                DownloadQueueManager.unregisterFileDownloadListener(this);
                RemoteFilePreviewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (RemoteFilePreviewActivity.this != null && !RemoteFilePreviewActivity.this.isFinishing()) {
                            XToast.showToast(R.string.remote_file_preview_failed, 0);
                        }
                    }
                });
            }
        };
        
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Unregistering first keeps callbacks from the stopped task from reaching the
                // dialog or launching a viewer after cancel; the task is then stopped and removed
                // from the queue.
                DownloadQueueManager.unregisterFileDownloadListener(onFileDownloadListener);
                DownloadQueueManager.stopCurTask(downloadFile);
                DownloadQueueManager.removeFromDownloadQueue(downloadFile, true);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        
        // Registered before queuing so a download that starts immediately cannot report progress
        // or completion before the listener is in place.
        DownloadQueueManager.registerFileDownloadListener(onFileDownloadListener);
        AddTransmissionTaskResult addTransmissionTaskResult = DownloadQueueManager.addToDownloadQueue(downloadFile, getApplicationContext(), false);
        // An already queued identical task is accepted, and the registered listener then waits on
        // it. Any other result undoes the registration, closes the dialog and finishes with a
        // failure toast.
        if (!(AddTransmissionTaskResult.SUCCESS.equals(addTransmissionTaskResult) || AddTransmissionTaskResult.FAILED_TASK_EXISTS.equals(addTransmissionTaskResult))) {
            DownloadQueueManager.unregisterFileDownloadListener(onFileDownloadListener);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    XToast.showToast(R.string.remote_file_preview_failed, 0);
                    finish();
                }
            });
        }
    }
    
    /**
     * Starts the chosen package with ACTION_VIEW on a file URI of the downloaded copy. It does
     * nothing if the app info or path is missing, or if the file is absent, a directory or hidden.
     * The MIME type is rebuilt by the same rules as getMimeType, and for video a music pause
     * broadcast is sent first.
     */
    private void openPreviewFile(ResolveInfo resolveInfo, String absPath) {
        if (resolveInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(absPath)) {
            return;
        }
        
        File file = new File(absPath);
        if (file == null || !file.exists() || file.isDirectory() || file.isHidden()) {
            return;
        }
        
        String fileName = file.getName();
        FileType fileType = FileType.getFileType(fileName);
        
        Intent intent = null;
        Uri uri = Uri.fromFile(file);
        intent = new Intent(Intent.ACTION_VIEW, uri);
        
        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;
            // setPackage confines resolution to the picked app, so no system chooser appears; if
            // that package cannot handle the final type, startActivity throws
            // ActivityNotFoundException.
            intent.setPackage(packageName);
        }
        
        String mimeType = null;

        switch (fileType) {
        case IMAGE:
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mimeType = "image/*";
            break;
        case AUDIO:
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("oneshot", 0);
            intent.putExtra("configchange", 0);
            mimeType = "audio/*";
            break;
        case VIDEO:
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("oneshot", 0);
            intent.putExtra("configchange", 0);
            mimeType = "video/*";
            
            Intent videoIntent = new Intent("com.priviren.music.pause"); // 通知音乐暂停播放
            sendBroadcast(videoIntent);
            
            break;
        case DOCUMENT:
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int pointPosition = fileName.lastIndexOf(".");
            // Unlike getMimeType, a dotless document name returns here without launching anything.
            if (pointPosition == -1) {
                return;
            }
            String suffix = fileName.substring(pointPosition + 1);
            suffix = suffix.toLowerCase();
            if (FileType.isMatchSuffix(suffix, FileConstant.SUFFIXS_DOCUMENT_APPLICATION)) {
                mimeType = "application/*";
            } else if (FileType.isMatchSuffix(suffix, FileConstant.SUFFIXS_DOCUMENT_TEXT)) {
                mimeType = "text/*";
            }
            
            break;
        case INSTALLPACKAGE:
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mimeType = "application/vnd.android.package-archive";
            break;
        default:
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The File overload of FileUtil.getMIMEType is used here, whereas the listing used the
            // name overload.
            mimeType = FileUtil.getMIMEType(file);
            break;
        }
        
        // Data and type are set in one call because Intent.setType clears the data and setData
        // clears the type; a null mimeType leaves only the URI.
        intent.setDataAndType(uri, mimeType);
        
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // The failure is shown as a toast, and the activity stays open.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    XToast.showToast(R.string.remote_file_preview_failed, 0);
                }
            });
            exception.printStackTrace();
        }
    }
}
