/*
 * Lets the user pick one local photo folder to observe, and saves that choice to the stored
 * setting when the screen pauses. Each onResume starts a low-priority thread that scans folders
 * through ScanUtil, drops the system camera folder, moves the xCloud photo folder to the top under
 * a localized name, and checks the row matching the saved observer path; the result is posted back
 * through handler to fill albumFolders. The first scroll callback after data arrives schedules a
 * delayed thumbnail load for the top rows, and every scroll stop loads thumbnails for the visible
 * range. The OK button copies the selected folder's path into observerPath, and onPause compares
 * it with the setting and writes it through SettingUtil when it differs.
 */
package com.priviren.xcloud.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.PhotoSourceAdapter;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.service.LocalInspectService;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SettingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoSourceActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Created while the activity is constructed, so it posts to the main looper; both background
     * threads hand their view work to it.
     */
    private Handler handler = new Handler();
    
    private PhotoSourceAdapter photoSourceAdapter;
    private ListView listView;
    private Button button;
    private TextView noDataTxv;
    
    /**
     * Upper bound on the rows whose thumbnails initStartImages requests.
     */
    private int INIT_END_INDEX = 10;
    /**
     * Set once an adapter shows data; the next onScroll uses it to schedule the first thumbnail
     * load and clears it, so that load runs once per data load.
     */
    private boolean initSuccess = false;
    /**
     * Cleared in onDestroy so the loadImage loop and late thumbnail callbacks stop touching views.
     */
    private boolean loadImage = true;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled inside the posted
     * runnable on the UI thread, and the adapter is then notified.
     */
    private List<LocalMediaFolder> albumFolders = new ArrayList<LocalMediaFolder>();
    
    private Global global;
    private Setting setting;
    /**
     * Path chosen on this screen; it starts as the saved value and is what onPause writes back.
     */
    private String observerPath = null;
    /**
     * Compared exactly with each scanned folder's absolute path to find the app's own album.
     */
    private String xCloudPath = FileUtil.getSDCardPath() + "/xCloud/photo";
    private ImageCacheUtil imageCacheUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.photo_source_layout);
        super.onCreate(savedInstanceState);
        
        initView();
        
        global = Global.getInstance();
        // setting is the object onPause updates and saves, and its observer path is the baseline
        // for change detection.
        setting = global.getSettingClone();
        observerPath = setting.getObserverPath();
        
        imageCacheUtil = ImageCacheUtil.getInstance();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Rescans on every return to the screen, so folders created meanwhile appear.
        initData();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Tourist sessions never persist the observer path.
        if (global.isTourist()) {
            return;
        }
        
        boolean hasChange = false;
        
        String temp = setting.getObserverPath();
        
        // Treats null and empty alike: saved "" with chosen null is no change, saved empty with
        // chosen "/a" is a change, and two non-empty paths change only if they differ.
        if (TextUtils.isEmpty(temp) && TextUtils.isEmpty(observerPath)) {
            
        } else if (!TextUtils.isEmpty(temp) && TextUtils.isEmpty(observerPath)) {
            hasChange = true;
            
        } else if (TextUtils.isEmpty(temp) && !TextUtils.isEmpty(observerPath)) {
            hasChange = true;
            
        } else if (!temp.equals(observerPath)) {
            hasChange = true;
        }
        
        if (hasChange) {
            // Updates the global copy, the local setting and the stored row so all three agree.
            global.setObserverPath(observerPath);
            setting.setObserverPath(observerPath);
            long id = SettingUtil.getInstance(this).updateSettingById(setting);
            
            Log.i("xCloud","PhotoSourceActivity save Setting " + " id = " + id + ", setting is" + setting);
        }
    }
    
    private void initView() {
        topTitleTxv.setText(R.string.setting_photo_src);
        
        listView = (ListView) findViewById(R.id.albumsView);
        button = (Button) findViewById(R.id.okBtn);
        button.setOnClickListener(this);
        
        noDataTxv = (TextView) findViewById(R.id.noDataTxv);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(onScrollListener);
    }
    
    private void initData() {
        Thread initDataThread = new Thread() {
            
            public void run() {
                // Runs on the worker thread because scanning storage can be slow.
                List<LocalMediaFolder> localMediaFolderList = ScanUtil.getPhotoSrcFolderList();
                final List<LocalMediaFolder> folders = new ArrayList<LocalMediaFolder>();
                final boolean hasResult = localMediaFolderList != null && !localMediaFolderList.isEmpty();
                
                if (hasResult) {
                    
                    for (LocalMediaFolder localMediaFolder : localMediaFolderList) {
                        File f = localMediaFolder.getFile();
                        String parentFilePath = f.getAbsolutePath();

                        // The system camera folder is never offered as a source.
                        if (!LocalInspectService.SYSTEM_CAMERA_PATH.equals(parentFilePath)) {
                            if (xCloudPath.equals(parentFilePath)) { // 第一个检测xcloud路径，有的话，修改名称
                                localMediaFolder.setFolderName(getString(R.string.xcloud_album));
                                // Inserting at index 0 keeps the xCloud album first whatever order
                                // the scan returns.
                                folders.add(0, localMediaFolder);
                            } else {
                                folders.add(localMediaFolder);
                            }
                        }
                    }

                    // Marks the row whose path equals the saved one; if none matches, no row
                    // starts checked.
                    if (!TextUtils.isEmpty(setting.getObserverPath())) {
                        for (LocalMediaFolder localMediaFolder : folders) {
                            if (localMediaFolder.getFile() != null) {
                                if (setting.getObserverPath().equals(localMediaFolder.getFile().getAbsolutePath())) {
                                    localMediaFolder.setChecked(true);
                                }
                            }
                        }
                        // Each rescan resets the pending choice to the saved path.
                        observerPath = setting.getObserverPath();
                    }
                }
                
                // Read on the worker thread and carried into the UI runnable.
                final boolean isScanning = LocalInspectService.isScanning();
                
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // An empty scan leaves albumFolders as it was, so a previous result stays
                        // on screen.
                        if (hasResult) {
                            albumFolders.clear();
                            albumFolders.addAll(folders);
                        }
                        // While the inspect service is still scanning, an empty list only shows a
                        // toast, since more folders may appear; once scanning is done, an empty
                        // list hides the list and shows the no-data text.
                        if (isScanning) {
                            if (albumFolders == null || albumFolders.isEmpty()) {
                                Toast.makeText(PhotoSourceActivity.this, R.string.scanning_file_tip, Toast.LENGTH_SHORT).show();
                            } else {
                                // The adapter is created once; later loads refill the same
                                // albumFolders list and only notify it.
                                if (photoSourceAdapter == null) {
                                    photoSourceAdapter = new PhotoSourceAdapter(PhotoSourceActivity.this, listView, albumFolders);
                                    listView.setAdapter(photoSourceAdapter);
                                } else {
                                    photoSourceAdapter.notifyDataSetChanged();
                                }
                                // Arms the one-shot first thumbnail load in onScroll.
                                initSuccess = true;
                            }
                        } else {
                            if (albumFolders == null || albumFolders.isEmpty()) {
                                listView.setVisibility(View.GONE);
                                noDataTxv.setVisibility(View.VISIBLE);
                            } else {
                                if (photoSourceAdapter == null) {
                                    photoSourceAdapter = new PhotoSourceAdapter(PhotoSourceActivity.this, listView, albumFolders);
                                    listView.setAdapter(photoSourceAdapter);
                                } else {
                                    photoSourceAdapter.notifyDataSetChanged();
                                }
                                initSuccess = true;
                            }
                        }
                    }
                });
            };
        };
        initDataThread.setPriority(Thread.MIN_PRIORITY);
        initDataThread.start();
    }
    /**
     * Visible row range from the last onScroll, with endPosition exclusive.
     */
    private int startPosition;
    private int endPosition;
    
    /**
     * After 1100 ms, loads thumbnails on the UI thread for the first rows, at most
     * INIT_END_INDEX. With 4 folders that is indexes 0..3; with 25 it is 0..9.
     */
    private void initStartImages() {
        Thread initImgThread = new Thread() {
            
            public void run() {
                try {
                    // An interrupt is only logged; the load still runs.
                    Thread.sleep(1100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (photoSourceAdapter != null) {
                            // Clamps to the row count so loadImage never reads past albumFolders.
                            if(photoSourceAdapter.getCount() >= INIT_END_INDEX){
                                loadImage(0,INIT_END_INDEX);
                            }else{
                                loadImage(0,photoSourceAdapter.getCount());
                            }
                        }
                    }
                });
            };
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }
    
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loading only when scrolling stops avoids requesting thumbnails for rows flung past.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadImage(startPosition, endPosition);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            startPosition = firstVisibleItem;
            // For example first visible 5 and 7 visible gives end 12; with 10 rows in total it is
            // clamped to 10.
            endPosition = firstVisibleItem + visibleItemCount;
            if (endPosition >= totalItemCount) {
                endPosition = totalItemCount;
            }
            // Consumes the flag so later scrolls do not schedule the delayed initial load again.
            if(initSuccess){
                initStartImages();
                initSuccess = false;
            }
        }
    };
    
    /**
     * Walks the half-open range [startIndex, endIndex), skipping folders that already hold a
     * bitmap or have no file. Each request's callback looks up the row's ImageView by the folder
     * path as its tag, sets the bitmap on the UI thread and caches it on the folder.
     */
    protected void loadImage(int startIndex, int endIndex) {
        while (loadImage && startIndex < endIndex) {
            // Indexes albumFolders directly, so endIndex must not exceed its size; onScroll and
            // initStartImages both clamp to the row count.
            final LocalMediaFolder localMediaFolder = albumFolders.get(startIndex++);
            if (localMediaFolder.getBitmap() == null) {
                if(localMediaFolder.getFile() != null){
                    final String path = localMediaFolder.getFile().getAbsolutePath();
                    imageCacheUtil.loadFolderThumbnailBitmap(this, localMediaFolder, FileType.IMAGE, new ImageCacheUtil.ImageCallback() {

                        @Override
                        public void imageLoaded(final Bitmap bitmap) {
                            if(bitmap != null){
                                // Checked again inside the callback because it can arrive after
                                // onDestroy.
                                if (loadImage) {
                                    // A row that scrolled away or was reused for another folder
                                    // gives no match, so the bitmap is not cached and is requested
                                    // again the next time that row is in range.
                                    final ImageView imageView = (ImageView) listView.findViewWithTag(path);
                                    if (imageView != null && bitmap != null) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(bitmap);
                                            }
                                        });
                                        localMediaFolder.setBitmap(bitmap);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter maps the tapped position to its folder.
        LocalMediaFolder localMediaFolder = (LocalMediaFolder) photoSourceAdapter.getItem(position);
        
        if ((localMediaFolder == null) ){
            return ;
        }
        
        File file = localMediaFolder.getFile();
        // Only folders still present on disk can be checked; tapping a missing one does nothing.
        if (file != null && file.exists()) {
            photoSourceAdapter.setFolderChecked(position);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stops any running loadImage loop and makes pending callbacks ignore their bitmaps.
        if (loadImage) {
            loadImage = false;
        }
        
        if (photoSourceAdapter != null) {
            // Cleared and dropped so a later OK tap takes the null branch and finishes without
            // choosing.
            photoSourceAdapter.clear();
            photoSourceAdapter = null;
        }

    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okBtn:
                // No data has been shown yet, so the screen closes without changing the choice.
                if (photoSourceAdapter == null) {
                    finish();
                    return;
                }
                
                LocalMediaFolder localmFolder = photoSourceAdapter.getSelectLocalMediaFolder();
                
                if (localmFolder != null) {
                    
                    File file = localmFolder.getFile();
                    
                    // Only an existing, non-hidden directory is accepted; otherwise observerPath
                    // keeps its value and onPause may find no change.
                    if (file != null && file.exists() && file.isDirectory() && !file.isHidden()) {
                        observerPath = file.getAbsolutePath();
                    }
                }
                
                // Finishing leads to onPause, which persists observerPath if it changed.
                finish();
                break;
            
        }
    }
    
}
