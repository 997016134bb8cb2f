/*
 * Shows the device's local video folders in a list and opens a folder's videos when one is tapped.
 * Each time the screen resumes, initData does one of two things: if a scan is running it shows a
 * tip, and it starts a full scan through LocalInspectService when ScanUtil restores backed-up
 * data; otherwise it reads the folder list on a worker thread and posts the result to the UI
 * through the shared handler. The activity registers with ScanUtil in onCreate and unregisters in
 * onDestroy, so onScanFileFinished can refill the list when a scan reports. Both paths create the
 * adapter lazily and show either dataLayout or an empty-state background.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.widget.adapter.VideoFolderAdapter;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：VideoFolderActivity.java
 * 用途：UI——本地视频文件夹界面
 */

public class VideoFolderActivity extends BaseActivity implements
        OnScanFileListener, AdapterView.OnItemClickListener// 扫描本地文件监听接口
{
    private ListView listView = null;
    /**
     * Passed to each newly built adapter as its starting list; the folders actually shown arrive
     * later through setDataAndUpdateUI.
     */
    private List<LocalMediaFolder> videoFolders = new ArrayList<LocalMediaFolder>();
    private RelativeLayout dataLayout = null;
    private LinearLayout rootLayout = null;
    private VideoFolderAdapter videoFolderAdapter = null;
    /**
     * The activity is constructed on the main thread, so this handler runs posted work there; both
     * the loader thread and the scan callback use it to touch views.
     */
    private Handler handler = new Handler();

    /**
     * 函数名称：initData
     * 功能描述：初始化數據
     * 参数说明：无
     * 返回类型：void
     */
    private void initData()
    {
        // 查询是否正在扫描本地文件
        boolean scanning = LocalInspectService.isScanning();
        // 判断扫描的数据是否有备份
        if (ScanUtil.getInstance().restoreData())
        {
            // When restoreData returns true, a scan of every type ("all") is started and scanning
            // is forced true, so this call only shows the tip and the list is filled later by
            // onScanFileFinished.
            Intent intent = new Intent(getApplicationContext(),
                    LocalInspectService.class);
            intent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM,
                    "all");
            this.startService(intent);
            scanning = true;
        }

        // While a scan is in progress nothing is loaded here; the list keeps its current contents
        // until the scan callback fires.
        if (scanning)
        {
            ToastExp.makeText(this, R.string.scanning_file_tip,
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            // getVideosFolderList runs off the main thread, and its result is handed back through
            // handler.post because views may only be changed on the UI thread.
            new Thread()
            {
                public void run()
                {
                    final List<LocalMediaFolder> localMediaFolderList = ScanUtil
                            .getInstance().getVideosFolderList();
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (localMediaFolderList != null
                                    && !localMediaFolderList.isEmpty())
                            {
                                dataLayout.setVisibility(View.VISIBLE);
                                // The adapter is built once, on the first non-empty result, so the
                                // ListView gets an adapter only when there is data; onDestroy sets
                                // it back to null.
                                if (videoFolderAdapter == null)
                                {
                                    videoFolderAdapter = new VideoFolderAdapter(
                                            VideoFolderActivity.this,
                                            videoFolders, listView);
                                    listView.setAdapter(videoFolderAdapter);
                                }

                                videoFolderAdapter
                                        .setDataAndUpdateUI(localMediaFolderList);
                            }
                            else
                            {
                                // A null or empty result hides the list and shows the local
                                // no-data background instead.
                                dataLayout.setVisibility(View.GONE);
                                rootLayout
                                        .setBackgroundResource(R.drawable.local_no_data_bg);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 函数名称：initView
     * 功能描述：初始化视图
     * 参数说明：无
     * 返回类型：void
     */
    private void initView()
    {
        topTitleTxv.setText(R.string.video_title);
        rootLayout = (LinearLayout) this.findViewById(R.id.rootLayout);
        dataLayout = (RelativeLayout) this.findViewById(R.id.dataLayout);
        listView = (ListView) this.findViewById(R.id.videosListView);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, and initView runs after both, so findViewById
        // and the inherited topTitleTxv are used only once the content view exists.
        setContentView(R.layout.video_folder_layout);
        super.onCreate(savedInstanceState);
        initView();
        // Registration is paired with the unregister in onDestroy; the list itself is loaded in
        // onResume, not here.
        ScanUtil.getInstance().registerOnScanFileListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops ScanUtil from calling into a destroyed activity; the adapter is then
        // cleared and dropped so a later instance starts fresh.
        ScanUtil.getInstance().unregisterOnScanFileListener(this);
        if (videoFolderAdapter != null)
        {
            videoFolderAdapter.clear();
            videoFolderAdapter = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // videoFolderAdapter is non-null whenever a row can be clicked, because the ListView only
        // receives an adapter at the moment one is created.
        LocalMediaFolder localMediaFolder = (LocalMediaFolder) videoFolderAdapter
                .getItem(position);

        if (localMediaFolder != null)
        {
            File file = localMediaFolder.getFile();

            // A folder whose directory no longer exists is ignored without feedback; otherwise
            // LocalVideosActivity receives its absolute path under FOLDER_PATH_PARAM.
            if (file != null && file.exists())
            {
                Intent intent = new Intent(this, LocalVideosActivity.class);
                intent.putExtra(LocalVideosActivity.FOLDER_PATH_PARAM,
                        file.getAbsolutePath());
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Loading in onResume means returning from LocalVideosActivity or any other screen repeats
        // the scan check and re-reads the folder list.
        initData();
    }

    /**
     * Acts when the whole scan finishes or when a video pass reports; a partial report for any
     * other file type is ignored. The list is read on the callback's own thread and only the view
     * changes are posted to the UI thread.
     */
    @Override
    public void onScanFileFinished(boolean isScanFinished, FileType fileType)
    {
        // 扫描完成后的回调
        if (isScanFinished
                || (fileType != null && fileType == FileType.VIDEO))
        {
            final List<LocalMediaFolder> localFileList = ScanUtil
                    .getInstance().getVideosFolderList();

            if (localFileList != null && !localFileList.isEmpty())
            {

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (videoFolderAdapter == null)
                        {
                            videoFolderAdapter = new VideoFolderAdapter(
                                    VideoFolderActivity.this, videoFolders,
                                    listView);
                            listView.setAdapter(videoFolderAdapter);
                        }

                        dataLayout.setVisibility(View.VISIBLE);
                        videoFolderAdapter.setDataAndUpdateUI(localFileList);
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dataLayout.setVisibility(View.GONE);
                        rootLayout
                                .setBackgroundResource(R.drawable.remote_no_data_bg);
                    }
                });
            }
        }
    }
}
