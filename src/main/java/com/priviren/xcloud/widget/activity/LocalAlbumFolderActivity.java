/*
 * Shows the device's photo folders as a list and opens a folder's album screen when a row is
 * tapped. On resume, loadData either starts a background scan and waits for it, or reads the
 * folders already scanned on a low-priority thread. When a scan ends, ScanUtil calls
 * onScanFileFinished to rebuild the list. Both paths reorder the folders so the camera folder
 * comes first and the XCloud folder is placed near the top, then hand the list to the adapter.
 * Thumbnails load in index windows through loadImage: first for the top rows after a delay, then
 * for the visible rows each time scrolling stops.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.OnScanFileListener;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ImageCacheUtil.ImageCallback;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.LocalAlbumFolderAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the scan listener registered with ScanUtil and as the list's row click listener, so both
 * callbacks arrive here.
 */
public class LocalAlbumFolderActivity extends BaseXCloudActivity implements OnScanFileListener, OnItemClickListener
{

    private ListView                  listView;
    private LocalAlbumFolderAdapter   localAlbumFolderAdapter;
    /**
     * startPosition and endPosition form a half-open range of visible rows. onScroll writes them
     * and the idle scroll state reads them.
     */
    private int                       startPosition;
    private int                       endPosition;
    private ImageCacheUtil            imageCacheUtil;
    /**
     * Upper bound, exclusive, on the rows whose thumbnails initStartImages loads before the user
     * scrolls.
     */
    private int                       INIT_END_INDEX = 10;
    private RelativeLayout            noDataTipLayout;
    private String                    xCloudPath     = FileUtil.getSDCardPath() + FileConstant.FILE_PHOTO_SAVE_PATH;
    /**
     * Holds an empty string until onCreate fills it. Before that, no folder path matches the
     * camera rule.
     */
    private String                    systemCameraPath   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate runs, so the views exist when the base class and
        // initViews need them.
        setContentView(R.layout.local_albumfolder_activity);
        super.onCreate(savedInstanceState);
        initViews();
        imageCacheUtil = ImageCacheUtil.getInstance();
        systemCameraPath = SystemUtil.getSystemRealCameraPath(this);
        // The listener is registered here and removed only in onDestroy, so scan results can
        // arrive while the activity is paused.
        ScanUtil.getInstance().registerOnScanFileListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads on every resume, so returning from an album or from outside the app picks up new
        // folders.
        loadData();
    }

    private void loadData()
    {
        boolean isScanning = LocalInspectService.isScanning();
        // When restoreData reports true, a full scan ("all") is started and the method treats
        // itself as scanning. The list is then filled later by onScanFileFinished, not by the
        // thread below.
        boolean needRestore = ScanUtil.getInstance().restoreData();
        if (needRestore)
        {
            Intent localInspectServiceIntent = new Intent(getApplicationContext(), LocalInspectService.class);
            localInspectServiceIntent.putExtra(LocalInspectService.SCAN_FILE_TYPE_PARAM, "all");
            startService(localInspectServiceIntent);
            isScanning = true;
        }
        if (isScanning)
        {
            // While a scan runs, only a tip is shown; the list keeps whatever it showed before.
            XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
        }
        else
        {
            Thread initDataThread = new Thread(){
                public void run()
                {
                    // Runs off the UI thread. Only the final adapter update is posted back,
                    // because views must be touched on the UI thread.
                    final List<LocalMediaFolder> localMediaFolderList = ScanUtil.getInstance().getAlbumsFolderList();
                    final ArrayList<LocalMediaFolder> localMediaFolders = new ArrayList<LocalMediaFolder>();
                    if(localMediaFolderList != null && !localMediaFolderList.isEmpty()){
                        try
                        {
                            // Camera folder goes first, the XCloud folder right after it
                            for (LocalMediaFolder localMediaFolder : localMediaFolderList)
                            {
                                String parentFilePath = localMediaFolder.getFile().getAbsolutePath();
                                if (systemCameraPath.equals(parentFilePath))
                                {
                                    localMediaFolder.setFolderName(getString(R.string.album_title));
                                    localMediaFolders.add(0, localMediaFolder);
                                }
                                else if (xCloudPath.equals(parentFilePath))
                                {
                                    localMediaFolder.setFolderName(getString(R.string.xcloud_album));
                                    // The camera folder always goes to index 0, and the XCloud
                                    // folder is appended while fewer than two entries exist,
                                    // otherwise it goes to index 1. Example: input [A, Camera,
                                    // XCloud, B] gives [A], then [Camera, A], then [Camera,
                                    // XCloud, A], then [Camera, XCloud, A, B].
                                    if (localMediaFolders.size() < 2)
                                    {
                                        localMediaFolders.add(localMediaFolder);
                                    }
                                    else
                                    {
                                        localMediaFolders.add(1, localMediaFolder);
                                    }
                                }
                                else
                                {
                                    localMediaFolders.add(localMediaFolder);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // After a failure the folders sorted so far are still shown below,
                            // together with this error tip.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    XToast.showToast(R.string.load_img_error_tip, Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // An empty result shows the no-data tip and leaves the adapter's
                            // previous data in place. initStartImages still runs and loads
                            // whatever the adapter holds.
                            if (localMediaFolders.isEmpty()){
                                noDataTipLayout.setVisibility(View.VISIBLE);
                            }else{
                                noDataTipLayout.setVisibility(View.INVISIBLE);
                                localAlbumFolderAdapter.setDataAndUpdateUI(localMediaFolders);
                            }
                            initStartImages();
                        }
                    });
                }
            };
            // Minimum priority keeps the folder sorting from competing with UI work.
            initDataThread.setPriority(Thread.MIN_PRIORITY);
            initDataThread.start();
        }
    }

    @Override
    protected void onDestroy()
    {
        ScanUtil.getInstance().unregisterOnScanFileListener(this);
        super.onDestroy();
    }

    private void initViews()
    {
        topTitleTxv.setText(getString(R.string.local_album_folder_top_bar_title));
        noDataTipLayout = (RelativeLayout)findViewById(R.id.noDataTipLayout);
        listView = (ListView)findViewById(R.id.albumListView);
        localAlbumFolderAdapter = new LocalAlbumFolderAdapter(this, listView);
        listView.setAdapter(localAlbumFolderAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(onScrollListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        LocalMediaFolder localMediaFolder = (LocalMediaFolder)localAlbumFolderAdapter.getItem(position);
        if(localMediaFolder != null){
            File file = localMediaFolder.getFile();
            // A folder that no longer exists on storage is ignored, so no album screen opens for a
            // deleted directory.
            if(file != null && file.exists()){
                Intent albumIntent = new Intent(this, LocalAlbumsActivity.class);
                albumIntent.putExtra(LocalAlbumsActivity.FOLDER_PATH_PARAM, file.getAbsolutePath());
                startActivity(albumIntent);
            }
        }
    }

    private OnScrollListener onScrollListener = new OnScrollListener()
                                              {

                                                  @Override
                                                  public void onScrollStateChanged(AbsListView view, int scrollState)
                                                  {
                                                      // Thumbnails load only once scrolling settles, for
                                                      // the last visible range onScroll recorded. This
                                                      // avoids decoding for rows that fly past.
                                                      if (scrollState == SCROLL_STATE_IDLE)
                                                      {
                                                          loadImage(startPosition, endPosition);
                                                      }
                                                  }

                                                  @Override
                                                  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                                          int totalItemCount)
                                                  {
                                                      startPosition = firstVisibleItem;
                                                      // The end index is exclusive and is capped at the
                                                      // item count. Example: first visible row 5 with 8
                                                      // visible rows and 10 items gives 13, clamped to 10.
                                                      endPosition = firstVisibleItem + visibleItemCount;
                                                      if (endPosition >= totalItemCount)
                                                      {
                                                          endPosition = totalItemCount;
                                                      }
                                                  }
                                              };

    @Override
    public void onScanFileFinished(boolean isAllScan, FileType fileType)
    {
        // Only full scans and image scans change the folder list. Results for other file types are
        // ignored.
        if (isAllScan || (fileType != null && fileType == FileType.IMAGE))
        {
            // The list is read on the thread that delivers the callback; only the sorting and view
            // updates run on the UI thread.
            final List<LocalMediaFolder> localFileList = ScanUtil.getInstance().getAlbumsFolderList();
            runOnUiThread(new Runnable(){
                public void run()
                {
                    if(localFileList != null && !localFileList.isEmpty()){
                        noDataTipLayout.setVisibility(View.INVISIBLE);
                        ArrayList<LocalMediaFolder> localMediaFolders = new ArrayList<LocalMediaFolder>();
                            // Same ordering rule as in loadData, so both ways of filling the list
                            // produce the same order; a change to one should be made in both.
                            for (LocalMediaFolder localMediaFolder : localFileList)
                            {
                                String parentFilePath = localMediaFolder.getFile().getAbsolutePath();
                                if (systemCameraPath.equals(parentFilePath))
                                {
                                    localMediaFolder.setFolderName(getString(R.string.album_title));
                                    localMediaFolders.add(0, localMediaFolder);
                                }
                                else if (xCloudPath.equals(parentFilePath))
                                {
                                    localMediaFolder.setFolderName(getString(R.string.xcloud_album));
                                    if (localMediaFolders.size() < 2)
                                    {
                                        localMediaFolders.add(localMediaFolder);
                                    }
                                    else
                                    {
                                        localMediaFolders.add(1, localMediaFolder);
                                    }
                                }
                                else
                                {
                                    localMediaFolders.add(localMediaFolder);
                                }
                            }
                        localAlbumFolderAdapter.setDataAndUpdateUI(localMediaFolders);
                        initStartImages();
                    }
                    else
                    {
                        // With no folders, only the tip is shown. The adapter keeps its old rows
                        // and no thumbnails are requested.
                        noDataTipLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void initStartImages()
    {
        Thread initImgThread = new Thread(){
            public void run()
            {
                try
                {
                    // Waits 1100 ms on a background thread before the first load. loadImage finds
                    // rows by tag, so only rows already laid out by then get their images. An
                    // interrupt only cuts the wait short, and loading still goes ahead.
                    Thread.sleep(1100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (localAlbumFolderAdapter != null)
                {
                    // Loads at most INIT_END_INDEX rows. Example: 4 folders give loadImage(0, 4);
                    // 25 folders give loadImage(0, 10).
                    if (localAlbumFolderAdapter.getCount() >= INIT_END_INDEX)
                    {
                        loadImage(0, INIT_END_INDEX);
                    }
                    else
                    {
                        loadImage(0, localAlbumFolderAdapter.getCount());
                    }
                }
            }
        };
        initImgThread.setPriority(Thread.MIN_PRIORITY);
        initImgThread.start();
    }

    /**
     * Called from the scroll listener on the UI thread and from initStartImages on a background
     * thread. It requests each folder's thumbnail and sets it on the row whose ImageView carries
     * the folder's absolute path as its tag.
     */
    protected void loadImage(int startIndex, int endIndex)
    {
        if (startIndex < endIndex)
        {
            // Also bounded by the current count, since the adapter may hold fewer rows than the
            // range recorded before its data changed.
            for (int i = startIndex; i < endIndex && i < localAlbumFolderAdapter.getCount(); i++)
            {
                try
                {
                    LocalMediaFolder localMediaFolder = (LocalMediaFolder)localAlbumFolderAdapter.getItem(i);
                    if (localMediaFolder != null)
                    {
                        String url = localMediaFolder.getFile().getAbsolutePath();
                        // A bitmap already cached is returned right away and set below. Otherwise
                        // the callback sets it when loading completes, after looking the row up
                        // again by tag in case it was recycled or scrolled off.
                        Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(),new ImageCallback(){
                            public void imageLoaded(Bitmap bitmap)
                            {
                                if (bitmap != null)
                                {
                                    ImageView imageView = (ImageView)listView.findViewWithTag(url);
                                    if (imageView != null)
                                    {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });

                        ImageView imageView = (ImageView)listView.findViewWithTag(url);
                        // No view is found when the row is off screen. The bitmap is then not
                        // applied here and is left for a later load of that range.
                        if (imageView != null && bitmap != null)
                        {
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                }
                catch (Exception e)
                {
                    // Each row's failure is caught inside the loop, so one bad folder or thumbnail
                    // does not stop the rest of the range from loading.
                    e.printStackTrace();
                }
            }
        }
    }

}
