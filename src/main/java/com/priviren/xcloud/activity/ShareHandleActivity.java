/*
 * Receives files shared from other apps and queues them for upload. onCreate checks the global
 * network and login state: if the device is connected and a user is logged in it shows a
 * confirmation dialog, otherwise it shows a login tip and finishes. On confirm, getFilePathList
 * turns the intent's EXTRA_STREAM URIs into local paths. A worker thread then wraps each path in
 * an UploadFile, hands the list to UploadQueueManager, and posts a toast and finish through
 * mHandler. The database helper opened in onCreate is closed in onDestroy.
 */
package com.priviren.xcloud.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 从其它应用分享文件添加到网盘的入口
 * 
 */
public class ShareHandleActivity extends BaseActivity{
    /**
     * Process-wide singleton holding network, connection and login state; it is the same instance
     * Global.getInstance() returns below.
     */
    Global global = Global.getInstance();
    private UserSqliteHelper userSqliteHelper;     //数据库对象
    private Resources resources;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        //初始化数据库管理类
        userSqliteHelper = new UserSqliteHelper(this);
        
      //未知的网络状态
        if(NetworkType.NETWORK_TYPE_NONE == global.getNetworkType()){
            // Refreshed only while the stored type is still NONE; an already known type is left as
            // is.
            global.refreshNetworkType(ShareHandleActivity.this);
        }
        
        if(Global.getInstance().isConnected() && Global.getInstance().isLogin()){  //已经连通且已登录
            dialog();
        }else{                      //还未连通设备或未登录
            String loginTip = resources.getString(R.string.local_share_login_tip);
            // The tip is a format string whose placeholder is filled with the app name; dialog()
            // builds its message the same way.
            loginTip = String.format(loginTip, resources.getString(R.string.app_name));
            Toast.makeText(this,loginTip,Toast.LENGTH_LONG).show();
            // Nothing is queued in this branch; the activity closes right after the toast.
            finish();
        }
    }
    
    private void dialog(){
        AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
        String tip = resources.getString(R.string.local_share_join_upload_tip);
        tip = String.format(tip, resources.getString(R.string.app_name));
        builder.setMessage(tip);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Paths are resolved here, before the worker thread starts, and the thread reads
                // them from this final list.
                final List<String> localPathList = getFilePathList();
                
                //添加到传输队列
                new Thread(){
                    @Override
                    public void run() {
                        // An intent with no resolvable stream, or with an action other than the
                        // two send actions, yields an empty list and ends in the failure toast.
                        if(!localPathList.isEmpty()){
                            List<UploadFile> uploadFileList = new ArrayList<UploadFile>();
                            for (String localPath : localPathList) {
                                Log.d("xCloud","分享路径："+localPath);
                                UploadFile uploadFile = new UploadFile(localPath);
                                uploadFileList.add(uploadFile);
                            }
                            
                            
                            // The listener handed to the queue manager finishes this activity when
                            // the manager invokes it.
                            UploadQueueManager.addToUploadQueue(uploadFileList,ShareHandleActivity.this, true,  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShareHandleActivity.this.finish();
                                }
                            });
                            
                            
                            // The toast and finish are posted through mHandler rather than run on
                            // this worker thread; the success message is posted once
                            // addToUploadQueue returns.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(ShareHandleActivity.this, R.string.add_upload_queue_success,Toast.LENGTH_SHORT).show();
                                    ShareHandleActivity.this.finish();
                                }
                            });
                        }else{
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(ShareHandleActivity.this,
                                    R.string.local_share_join_upload_failed,Toast.LENGTH_SHORT).show();
                                    ShareHandleActivity.this.finish();
                                }
                            });
                        }
                        
                    }
                    
                }.start();
                
                
            }
        });
        builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShareHandleActivity.this.finish();
            }
        });
        // The dialog is shown only while the activity is not finishing.
        if(this != null && !isFinishing()){
            builder.create().show();
        }
    }
    
    private List<String> getFilePathList(){
        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        List<String> localPathList = new ArrayList<String>();
        if(Intent.ACTION_SEND.equals(action)){
            // A single share carries one Uri; a missing extras bundle or Uri leaves the list
            // empty.
            Uri uri =  extras == null ? null : (Uri) extras.get(Intent.EXTRA_STREAM);
            String localPath  = uri == null ? null : SystemUtil.getRealPathFromURI(uri, this);
            if(!TextUtils.isEmpty(localPath)){
                localPathList.add(localPath);
            }
        }else if(Intent.ACTION_SEND_MULTIPLE.equals(action)){
            // A multiple share carries a list of Uris. Each is resolved on its own, and any that
            // gives a null or empty path is dropped, so three Uris with one unresolvable give a
            // list of two.
            List<Uri> uriList =  extras == null ? null : (List<Uri>) extras.get(Intent.EXTRA_STREAM);
            if(uriList != null){
                for(Uri uri : uriList){
                    String localPath = SystemUtil.getRealPathFromURI(uri, this);
                    if(!TextUtils.isEmpty(localPath)){
                        localPathList.add(localPath);
                    }
                }
            }
        }
        
        // Never null; empty when nothing could be resolved.
        return localPathList;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only if still open, so the helper is not closed a second time.
        if(!userSqliteHelper.isClosed()){  //关闭
            userSqliteHelper.close();
        }
    }
}
