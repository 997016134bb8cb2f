/*
 * Shows a swipeable full-screen gallery of image files passed in through the launching Intent,
 * loading the full bitmap of whichever item is selected, either from local storage or, for remote
 * files, after downloading it. onCreate reads the list and start index, initView wires the
 * gallery, buttons and adapter, and initData fills the adapter and selects the start item on the
 * UI thread. Selecting an item runs onItemSelected, which calls loadImageFileBitmap directly for
 * local files or goes through loadRemoteImageFile, whose loader callbacks update per-item progress
 * views and then pass the downloaded path to loadImageFileBitmap. Views inside the gallery are
 * found by tags built from a file path plus its position, and gallery scrolling is switched off
 * while a remote load runs. Taps toggle the top and bottom menus, which hide themselves after a
 * delay, and going back returns the selected index offset by the start position.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.UploadFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.UploadQueueManager;
import com.priviren.xcloud.type.AddTransmissionTaskResult;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.MathUtils;
import com.priviren.xcloud.util.RemoteImageFileLoader;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.MyGalleryAdapter;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.ImageViewTouchBase;
import com.priviren.xcloud.widget.expand.MyGallery;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Dlna图片预览Activity.<br/>
 */
public class DlnaImageGalleryActivity extends BaseXCloudActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener
{
    /**
     * Intent extra key for the serializable List of ImageFile that onCreate reads; a null or empty
     * list makes the activity show an error toast and finish.
     */
    public static String FILE_LIST_PARAM = "fileList";

    /**
     * Intent extra key for the index in the passed list to open first; onCreate resets it to 0
     * when it is outside the list.
     */
    public static String FILE_POSITION_PARAM = "curPosition";

    /**
     * Intent extra key for the offset of the passed list inside a larger list; onBackPressed adds
     * it to the selected gallery index to build the result.
     */
    public static String FILE_TOTAL_START_POSITION_PARAM = "startPosition";

    public static String FILE_TOTAL_END_POSITION_PARAM = "endPosition";

    /**
     * Result extra key holding startPosition plus the selected gallery position, set by
     * onBackPressed with RESULT_OK.
     */
    public static final String RESULT_IMAGE_INDEX = "resultImageIndex";

    /**
     * Intent extra key naming the calling page; an empty value makes onCreate finish, and the
     * value REMOTE_FILE_PAGE hides the share and upload buttons.
     */
    public static String CUR_PAGE_PARAM = "curPage";

    public static String ALBUM_PAGE = "album";

    public static String REMOTE_FILE_PAGE = "remote";

    // 最小动画时间
    private static final int min_anim_duration = 10;

    // 最大动画时间
    private static final int max_anim_duration = 100;

    // 进度最小值
    private static final int min_progress = 30;

    // 进度最大值
    private static final int max_progress = 80;

    /**
     * True while the top and bottom menus are shown; menuIn sets it and menuOut clears it, and
     * onItemClick reads it to decide which to call.
     */
    private boolean isClick = false;

    private RelativeLayout topLayOut;

    private RelativeLayout bottomLayout;

    Handler handler = new Handler();

    /**
     * Time of the last gallery tap in milliseconds; it is updated on every tap, including ones
     * that onItemClick ignores.
     */
    private long clickTime = 0;

    /**
     * Delay in milliseconds before menuOutrun hides the menus after menuIn shows them.
     */
    private long delayMillis = 5000;

    /**
     * Position of the last selected item, read by the share and upload actions to find the image
     * to act on.
     */
    private int currentPosition = 0;

    private ImageView loadImageBgView;

    private Button shareBtn;

    private ImageButton uploadBtn;

    /**
     * Position that was selected before the current one; loadImageFileBitmap selects it again
     * after removing a missing file from the adapter.
     */
    private int perPosition = 0;

    private MyGallery myGallery;

    private MyGalleryAdapter myGalleryAdapter;

    private TextView topTextView;

    private String curPage = null;

    /**
     * Start index from the Intent, used once by initData to select the first item shown.
     */
    private int imgPosition;

    /** 起始 position **/
    private int startPosition;

    /** 结束 position **/
    private int endPosition;

    private List<DownloadFile> downloadFileList = new ArrayList<DownloadFile>();

    /** 是否加载远端缓存 **/
    private boolean isLoadRemoteDownload = false;

    /**
     * Cached width of a gallery image view, measured once in loadRemoteImageFile and passed to the
     * remote loader; 0 means not measured yet.
     */
    private int imageViewW = 0;

    private int imageViewH = 0;

    /** 当前远程图片文件 **/
    private ImageFile curRemoteImageFile = null;

    /** 远程图片文件当前位置 **/
    private int curPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.dlna_image_gallery_layout);
        super.onCreate(savedInstanceState);

        // The list comes back from a serializable extra through an unchecked cast, so its elements
        // must be ImageFile instances or later casts will fail.
        List<ImageFile> fileList = (List<ImageFile>) getIntent().getSerializableExtra(FILE_LIST_PARAM);
        curPage = getIntent().getStringExtra(CUR_PAGE_PARAM);
        imgPosition = getIntent().getIntExtra(FILE_POSITION_PARAM, 0);
        startPosition = getIntent().getIntExtra(FILE_TOTAL_START_POSITION_PARAM, 0);
        endPosition = getIntent().getIntExtra(FILE_TOTAL_END_POSITION_PARAM, 0);

        // A missing list or page name ends the activity before any views are wired, so no later
        // method runs with a null list.
        if (fileList == null || fileList.isEmpty() || TextUtils.isEmpty(curPage))
        {
            XToast.showToast(R.string.open_img_error, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // 验证fileList的position是否越界
        if (imgPosition < 0 || imgPosition > fileList.size() - 1)
        {
            imgPosition = 0;
        }

        // initView has to run first because initData uses myGalleryAdapter and myGallery, which
        // initView creates.
        initView();
        initData(fileList);
    }

    private void initData(final List<ImageFile> fileList)
    {
        // The adapter update and selection are posted back with runOnUiThread, since views may
        // only be changed on the UI thread.
        new Thread()
        {
            @Override
            public void run()
            {
                if (fileList == null || fileList.isEmpty())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            XToast.showToast(R.string.open_img_error, Toast.LENGTH_SHORT);
                            finish();
                        }
                    });
                }

                // Fills the adapter, selects the start item, which makes the gallery call
                // onItemSelected to load it, and then shows the menus with their auto-hide timer.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (myGalleryAdapter != null)
                        {
                            myGalleryAdapter.setDataAndUpdateUI(fileList);
                            myGallery.setSelection(imgPosition);
                        }
                        menuIn();
                    }
                });
            }
        }.start();
    }

    /**
     * Finds the views, registers this activity for item clicks, item selection and button clicks,
     * and enables the upload button only while global reports a connection.
     */
    private void initView()
    {
        topLayOut = (RelativeLayout)findViewById(R.id.topLayOut);
        bottomLayout = (RelativeLayout)findViewById(R.id.bottomLayout);
        shareBtn = (Button)findViewById(R.id.shareBtn);
        uploadBtn = (ImageButton)findViewById(R.id.uploadBtn);
        topTextView = (TextView)findViewById(R.id.topTitleTxv);
        loadImageBgView = (ImageView)findViewById(R.id.loadImageBgView);
        myGallery = (MyGallery)findViewById(R.id.myGallery);
        myGallery.setFadingEdgeLength(0);
        myGallery.setOnItemClickListener(this);
        myGallery.setOnItemSelectedListener(this);
        // With callbacks off during a fling, onItemSelected fires once the gallery settles rather
        // than for each item passed over, so only the final image is loaded.
        myGallery.setCallbackDuringFling(false);
        // The adapter receives loadImageBgView, the background view that this activity hides once
        // a bitmap is shown.
        myGalleryAdapter = new MyGalleryAdapter(DlnaImageGalleryActivity.this, loadImageBgView);
        myGallery.setAdapter(myGalleryAdapter);

        // Remote files have no local copy to share or upload, so both buttons are hidden for that
        // page.
        if (REMOTE_FILE_PAGE.equals(curPage))
        { // 如果是远程文件则不显示"分享"和"上传"按钮
            shareBtn.setVisibility(View.GONE);
            uploadBtn.setVisibility(View.GONE);
        }

        topTitleTxv.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        uploadBtn.setOnClickListener(this);

        refreshUploadBtnUI(global.isConnected());

    }

    /**
     * Toggles the menus on a tap, ignoring taps that come within 600 ms of the previous one.
     * Example: taps at 0, 500 and 1000 ms toggle once, because each ignored tap still moves
     * clickTime forward, so 500 and 1000 are each only 500 ms after the one before.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        long time = System.currentTimeMillis();
        if (time - clickTime > 600)
        {
            if (!isClick)
            {
                menuIn();
            }
            else
            {
                // The pending auto-hide is removed before hiding by hand, so a later timer run
                // does not call menuOut again.
                handler.removeCallbacks(menuOutrun);
                menuOut();
            }
        }
        clickTime = time;
    }

    /**
     * Slides both menus out; the top bar is set to GONE only when its animation ends, while the
     * bottom bar is set to GONE at once with its animation attached.
     */
    private void menuOut()
    {
        if (topLayOut != null)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_menu_anim_out);

            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    topLayOut.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            topLayOut.startAnimation(animation);
        }

        if (bottomLayout != null)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_out);
            bottomLayout.setAnimation(animation);
            bottomLayout.setVisibility(View.GONE);
        }
        isClick = false;
    }

    /**
     * Makes both menus visible with their slide-in animations, marks them shown and schedules
     * menuOutrun after delayMillis so they hide without a second tap.
     */
    private void menuIn()
    {
        if (topLayOut != null)
        {
            topLayOut.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_menu_anim_in);
            topLayOut.setAnimation(animation);
        }

        if (bottomLayout != null)
        {
            bottomLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_anim_in);
            bottomLayout.setAnimation(animation);
        }
        isClick = true;
        handler.postDelayed(menuOutrun, delayMillis);
    }

    /**
     * Runs on the main thread through handler, calling menuOut once delayMillis have passed since
     * menuIn.
     */
    Runnable menuOutrun = new Runnable()
    {
        @Override
        public void run()
        {
            menuOut();
        }
    };

    /**
     * Loads the full image for the newly selected position. Remote files with a live real bitmap
     * just hide the background view and return before perPosition is updated; other remote files
     * go through a connection check and loadRemoteImageFile; local files show a random progress
     * value and go to loadImageFileBitmap.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
    {
        currentPosition = position;
        final ImageFile imageFile = (ImageFile)myGalleryAdapter.getItem(position);
        if (imageFile != null)
        {
            // The background view is shown until a bitmap is in place; each loading path sets it
            // back to INVISIBLE once a bitmap is shown.
            loadImageBgView.setVisibility(View.VISIBLE);
            if (imageFile.isRemote())
            { // 远程
                // A bitmap that has been recycled cannot be drawn, so it counts as not loaded and
                // the image is fetched again.
                if (imageFile.getRealBitmap() != null && !imageFile.getRealBitmap().isRecycled())
                { // 已经加载，不做任何操作
                    loadImageBgView.setVisibility(View.INVISIBLE);
                    return;
                }
                else
                {
                    if (myGallery != null)
                    {
                        // Scrolling stays off until a remote load finishes. Each callback passed
                        // to refreshRemoteBitmapOnUI and loadImageFileBitmap turns it back on, on
                        // both the success and the failure path; it comes back at once when no
                        // load can start.
                        myGallery.setScrollable(false); // 不允许滑动
                    }

                    // checkStatus may report true at once, in which case the load starts below, or
                    // report later through this callback, which then starts the load.
                    boolean localCheck = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback()
                    {
                        @Override
                        public void callback(boolean result)
                        {
                            if (result)
                            {
                                if (myGallery != null)
                                {
                                    // Scrolling is turned off again here because the else branch
                                    // below turns it on whenever checkStatus does not return true
                                    // at once.
                                    myGallery.setScrollable(false);
                                }
                                loadRemoteImageFile(imageFile, position);
                            }
                        }
                    }, true, true);

                    if (localCheck)
                    {
                        loadRemoteImageFile(imageFile, position);
                    }
                    else if (myGallery != null)
                    {
                        myGallery.setScrollable(true);
                    }
                }
            }
            else
            {
                // Local files need an absolute path, because both the progress view tag and the
                // file read use it.
                if (imageFile == null || TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath()))
                {
                    return;
                }
                // Progress views carry the tag path plus position. Example: path "/a.jpg" at
                // position 2 gives "/a.jpg2".
                final CircleProgressBar myCircleProgressBar = findCircleProgressBar(imageFile.getLocalFileAbsolutePath() + position);
                if (myCircleProgressBar != null)
                {
                    // The bar is moved to a random value with bounds min_progress and
                    // max_progress, animated over a random time with bounds min_anim_duration and
                    // max_anim_duration, since a local read reports no real progress.
                    myCircleProgressBar.setProgress(MathUtils.random(min_progress, max_progress), true, MathUtils.random(
                            min_anim_duration, max_anim_duration));
                }
                loadImageFileBitmap(imageFile, position, null);
            }
            perPosition = position;
        }
    }

    /**
     * 远程加载文件
     * 
     * @param imageFile
     * @param position
     */
    private synchronized void loadRemoteImageFile(final ImageFile imageFile, final int position)
    {
        if (curRemoteImageFile == imageFile && curPosition == position)
        {
            return;
        }

        curRemoteImageFile = imageFile;
        curPosition = position;

        // Resets the shown percent to 0 before the loader reports any progress.
        refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 0);

        // Measures the image view only once; a view not yet found leaves both sizes at 0 and a
        // later call tries again.
        if (imageViewW == 0 || imageViewH == 0)
        {
            ImageViewTouchBase myImageView = (ImageViewTouchBase)myGallery.findViewWithTag(imageFile.getFileRemotePath());
            if (myImageView != null)
            {
                imageViewW = myImageView.getWidth();
                imageViewH = myImageView.getHeight();
            }
        }

        // Two listeners are passed: the first gets the thumbnail bitmap and the finished local
        // path, the second gets start, progress, finish, error and stop events keyed by the remote
        // URL.
        RemoteImageFileLoader.getInstance().loadRemoteImageFile(curRemoteImageFile, imageViewW, imageViewH,
                new RemoteImageFileLoader.RemoteImageCallBack()
                {
                    // 加载远程图片完成后回调用于显示缩略图
                    public void imageThumbnailsLoaded(Bitmap imageBitmap)
                    {
                        // After the thumbnail is shown or found missing, resetRemoteTag clears the
                        // current-file record so the same file can be loaded again later.
                        refreshRemoteBitmapOnUI(curRemoteImageFile, curPosition, imageBitmap, new CallBack()
                        {
                            @Override
                            public void call()
                            {
                                if (myGallery != null)
                                {
                                    resetRemoteTag();
                                    myGallery.setScrollable(true); // 允许滑动
                                }
                            }
                        });
                    }

                    /**
                     * 文件下载完成后回调
                     * 
                     * @param loadUrl
                     *            网络地址
                     * @param localFilePath
                     *            本地目录
                     */
                    @Override
                    public void downloadImageLoaded(String loadUrl, final String localFilePath)
                    {
                        // Ignores results for any file other than the one now recorded, for
                        // example a download that finishes after the user has swiped on.
                        if (curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl))
                        {
                            isLoadRemoteDownload = true;

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Storing the downloaded path lets loadImageFileBitmap, share
                                    // and upload use the local copy, while the view tags keep
                                    // using the remote path.
                                    imageFile.setLocalFileAbsolutePath(localFilePath);
                                    final CircleProgressBar myCircleProgressBar = findCircleProgressBar(imageFile.getFileRemotePath()
                                            + position);
                                    if (myCircleProgressBar != null)
                                    {
                                        myCircleProgressBar.setProgress(100, true, MathUtils.random(min_anim_duration,
                                                max_anim_duration));
                                    }
                                    // The percent view tag is the progress tag with "text"
                                    // appended.
                                    TextView tv = findPercentTextView(imageFile.getFileRemotePath() + position + "text");
                                    if (tv != null)
                                    {
                                        tv.setVisibility(View.VISIBLE);
                                        tv.setText("100%");
                                    }

                                    // The callback turns scrolling back on whether or not decoding
                                    // gives a bitmap.
                                    loadImageFileBitmap(imageFile, position, new CallBack()
                                    {
                                        @Override
                                        public void call()
                                        {
                                            if (myGallery != null)
                                            {
                                                myGallery.setScrollable(true); // 恢复允许滑动
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, new RemoteImageFileLoader.OnRemoteImageLoadListener()
                {
                    @Override
                    public void onLoadStart(String loadUrl, File localSaveFile, long fileSize)
                    {
                        if (curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl))
                            refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 0);
                    }

                    @Override
                    public void onLoadError(String loadUrl)
                    {
                    }

                    @Override
                    public void onLoadingFile(String loadUrl, long fileSize, long downloadedSize)
                    {
                        if (curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl))
                        {
                            // Example: 512 of 2048 bytes gives 0.25 times 100, so 25. If fileSize
                            // is 0 the float division gives infinity, which casts to
                            // Integer.MAX_VALUE and is capped to 100 below, or NaN when both are
                            // 0, which casts to 0.
                            int percent = (int)(((float)downloadedSize / (float)fileSize) * 100);
                            if (percent > 100)
                            {
                                percent = 100;
                            }

                            refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, percent);
                        }
                    }

                    @Override
                    public void onLoadFinish(String loadUrl, File localSaveFile)
                    {
                        if (curRemoteImageFile != null && curRemoteImageFile.getFileRemotePath().equals(loadUrl))
                            refreshRemoteFileProgressOnUI(curRemoteImageFile, curPosition, 100);
                    }

                    @Override
                    public void onLoadStop(String loadUrl, File localSaveFile, long downloadedSize)
                    {
                    }
                });
    }

    /**
     * Clears the record that loadRemoteImageFile uses to skip repeat requests; -1 matches no
     * gallery position.
     */
    private void resetRemoteTag()
    {
        curRemoteImageFile = null;
        curPosition = -1;
    }

    /**
     * 刷新远端图片显示在UI
     * 
     * @param imageFile
     *            要加载的图片文件
     * @param position
     *            要加载的图片位置
     */
    private void refreshRemoteBitmapOnUI(final ImageFile imageFile, final int position, final Bitmap bitmap, final CallBack callBack)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String path = null;
                if (imageFile.isRemote())
                {
                    path = imageFile.getFileRemotePath();
                }
                else
                {
                    path = imageFile.getLocalFileAbsolutePath();
                }

                final CircleProgressBar myCircleProgressBar = findCircleProgressBar(path + position);
                TextView tv = findPercentTextView(path + position + "text");
                // The bar is moved to 100 without animation before it is hidden below.
                if (bitmap != null)
                { // 找到图片了，隐藏进度条
                    if (myCircleProgressBar != null)
                    {
                        myCircleProgressBar.setProgress(100, false);
                    }
                }

                if (tv != null)
                { // 找到图片了，隐藏进度百分比
                    tv.setVisibility(View.GONE);
                }

                // The image view is tagged with the path alone, with no position.
                ImageViewTouchBase myImageView = (ImageViewTouchBase)myGallery.findViewWithTag(path);
                if (myImageView != null)
                {
                    myImageView.setVisibility(View.VISIBLE);
                }

                if (bitmap == null)
                { // 没有图片显示默认图片或者缩略图
                    XToast.showToast(R.string.image_gallery_no_pic_tip, Toast.LENGTH_SHORT);

                    if (myCircleProgressBar != null)
                    { // 隐藏进度条
                        myCircleProgressBar.setVisibility(View.GONE);
                    }

                    if (callBack != null)
                    {
                        callBack.call();
                    }
                }
                else
                {
                    // Keeping the bitmap on the ImageFile lets onItemSelected skip loading when
                    // this item is selected again, as long as the bitmap is not recycled.
                    imageFile.setRealBitmap(bitmap);

                    if (myCircleProgressBar != null)
                    { // 隐藏进度条
                        myCircleProgressBar.setVisibility(View.GONE);
                    }

                    if (myImageView != null)
                    { // 显示Bitmap
                        myImageView.setImageBitmapResetBase(bitmap, true);
                    }

                    loadImageBgView.setVisibility(View.INVISIBLE);

                    if (callBack != null)
                    {
                        callBack.call();
                    }
                }
            }
        });
    }

    /**
     * 在UI显示图片加载进度
     * 
     * @param ImageFile
     *            ImageFile
     * @param percent
     *            百分比
     */
    private synchronized void refreshRemoteFileProgressOnUI(final ImageFile ImageFile, final int position, final int percent)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView textView = findPercentTextView(ImageFile.getFileRemotePath() + position + "text");
                if (textView != null)
                {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(percent + "%");
                }

                final CircleProgressBar myCircleProgressBar = findCircleProgressBar(ImageFile.getFileRemotePath() + position);
                if (myCircleProgressBar != null)
                {
                    myCircleProgressBar.setProgress(percent);
                }
            }
        });
    }

    /**
     * 加载图片文件
     * 
     * @param imageFile
     * @param position
     */
    private synchronized void loadImageFileBitmap(final ImageFile imageFile, final int position, final CallBack callBack)
    {
        // An item with no local path returns without running callBack.
        if (imageFile == null || TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath()))
        {
            return;
        }
        File file = new File(imageFile.getLocalFileAbsolutePath());
        String path = null;
        // The tag path is chosen by the remote flag, so a downloaded remote file is still found by
        // its remote path while the file itself is read from the local path.
        if (imageFile.isRemote())
        {
            path = imageFile.getFileRemotePath();
        }
        else
        {
            path = imageFile.getLocalFileAbsolutePath();
        }

        final String pathTag = path;

        if (file == null || !file.exists() || file.isHidden() || file.isDirectory())
        {
            XToast.showToast(R.string.image_not_exist_tip, Toast.LENGTH_SHORT); // 文件不存在时的提示语

            if (file != null)
            { // 删除文件
                SystemUtil.deleteFileURI(file.getAbsolutePath());
                // The adapter is changed before the selection is restored, so perPosition refers
                // to the list after the item has been removed.
                myGalleryAdapter.remove(position);
                myGallery.setSelection(perPosition);
            }

            if (callBack != null)
            {
                callBack.call();
            }

            return;
        }
        else if (file.length() == 0)
        { // 文件没有内容提示
            XToast.showToast(R.string.file_size_is_zero_tip, Toast.LENGTH_SHORT);

            final CircleProgressBar myCircleProgressBar = findCircleProgressBar(path + position);

            TextView tv = (TextView)myGallery.findViewWithTag(path + position + "text");

            if (myCircleProgressBar != null)
            { // 空文件也隐藏进度条
                myCircleProgressBar.setVisibility(View.GONE);
            }
            if (tv != null)
            { // 空文件也隐藏进度百分比
                tv.setVisibility(View.GONE);
            }

            if (callBack != null)
            {
                callBack.call();
            }

            return;
        }

        if (imageFile.getRealBitmap() != null && !imageFile.getRealBitmap().isRecycled())
        { // 已经加载过了
            if (callBack != null)
            {
                callBack.call();
            }
            return;
        }

        // LocalFile.getLocalFile wraps the checked file in the type that ImageCacheUtil expects.
        LocalFile localFile = LocalFile.getLocalFile(file);

        ImageCacheUtil.getInstance().loadRealBitmap(localFile, new ImageCacheUtil.ImageCallback()
        {
            @Override
            public void imageLoaded(Bitmap bitmap)
            {
                // Returns when myGallery is gone; onDestroy sets it to null once a remote download
                // has been used, so a late decode result does not touch removed views.
                if (myGallery == null)
                {
                    return;
                }
                final CircleProgressBar myCircleProgressBar = findCircleProgressBar(pathTag + position);
                TextView tv = (TextView)myGallery.findViewWithTag(pathTag + position + "text");

                // Progress views are hidden whether or not decoding gives a bitmap.
                if (myCircleProgressBar != null)
                { // 隐藏进度条
                    myCircleProgressBar.setProgress(100, false);
                    myCircleProgressBar.setVisibility(View.GONE);
                }

                if (tv != null)
                { // 隐藏进度百分比
                    tv.setVisibility(View.GONE);
                }

                ImageViewTouchBase myImageView = (ImageViewTouchBase)myGallery.findViewWithTag(pathTag);
                if (myImageView != null)
                {
                    myImageView.setVisibility(View.VISIBLE);
                }

                if (bitmap == null)
                { // 没有图片显示默认图片或者缩略图
                    XToast.showToast(R.string.image_gallery_no_pic_tip, Toast.LENGTH_SHORT);

                    if (callBack != null)
                    {
                        callBack.call();
                    }
                }
                else
                {
                    // The decoded bitmap is kept on the ImageFile so later selections skip the
                    // decode while it stays unrecycled.
                    imageFile.setRealBitmap(bitmap);
                    if (myImageView != null)
                    { // 显示Bitmap
                        myImageView.setImageBitmapResetBase(bitmap, true);
                    }
                    loadImageBgView.setVisibility(View.INVISIBLE);

                    if (callBack != null)
                    {
                        callBack.call();
                    }
                }
            }
        });
    }

    /**
     * Looks up a view inside the gallery by tag and casts it to CircleProgressBar; a view with
     * that tag but another type would make the cast fail.
     */
    private CircleProgressBar findCircleProgressBar(String path)
    {
        final CircleProgressBar myCircleProgressBar = (CircleProgressBar)myGallery.findViewWithTag(path);
        return myCircleProgressBar;
    }

    /**
     * Same lookup as findCircleProgressBar but cast to TextView, called with the progress tag plus
     * "text".
     */
    private TextView findPercentTextView(String path)
    {
        final TextView tv = (TextView)myGallery.findViewWithTag(path);
        return tv;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // onBackPressed sets the result with the selected index and finishes the activity.
        case R.id.topTitleTxv:// 返回键
            onBackPressed();
            finish();
            break;
        case R.id.shareBtn:// 分享按钮
            // Shares the local copy of the current image; a remote image qualifies once its
            // download has stored a local path.
            final ImageFile imageFile = (ImageFile)myGalleryAdapter.getItem(currentPosition);
            if (imageFile != null && !TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath()))
            {
                String path = imageFile.getLocalFileAbsolutePath();
                Intent intent = new Intent(DlnaImageGalleryActivity.this, ShareActivity.class);
                intent.putExtra("filePath", path);
                startActivity(intent);
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        XToast.showToast(R.string.share_file_is_null, Toast.LENGTH_SHORT);
                    }
                });
            }
            break;

        case R.id.uploadBtn:
            // As in onItemSelected, the upload runs at once when checkStatus returns true, or
            // later from the callback when it reports success.
            boolean checkStatus = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback()
            {
                @Override
                public void callback(boolean result)
                {
                    if (result)
                    {
                        uploadLocalFile();
                    }
                }
            }, true, true);

            if (checkStatus)
            {
                uploadLocalFile();
            }

            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();

        // Example: if this gallery shows items 40 onward of the caller's list and item 3 is
        // selected, the caller gets 43.
        int endIndex = startPosition + myGallery.getSelectedItemPosition();

        intent.putExtra(RESULT_IMAGE_INDEX, endIndex);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 上传本地图片
     */
    private void uploadLocalFile()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Reads currentPosition when the thread runs, so a selection made before then
                // changes which image is uploaded.
                final ImageFile imageFile = (ImageFile)myGalleryAdapter.getItem(currentPosition);
                if (imageFile != null && !TextUtils.isEmpty(imageFile.getLocalFileAbsolutePath()))
                {
                    String path = imageFile.getLocalFileAbsolutePath();
                    UploadFile uploadFile = new UploadFile(path);
                    // The internet branch needs both a connection and an INTERNET net type; any
                    // other case, including no connection, takes the local-network branch below.
                    if (global.isConnected()
                            && global.getCurConnectedDevice().getConnectedNetType() == Device.ConnectedNetType.INTERNET)
                    {
                        boolean isPay = ConnectionUtil.checkPayStatus(global.getCurActivity(), true, null);
                        if (isPay)
                        {// 鉴权通过上传
                            AddTransmissionTaskResult result = UploadQueueManager.addToUploadQueue(uploadFile, DlnaImageGalleryActivity.this,
                                    false, false, false);
                            if (AddTransmissionTaskResult.SUCCESS.equals(result) || AddTransmissionTaskResult.FAILED_TASK_EXISTS.equals(result))
                            {
                                runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        XToast.showToast(R.string.image_all_add_to_uploadlist_tip, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {// 局域网上传
                        AddTransmissionTaskResult result = UploadQueueManager.addToUploadQueue(uploadFile, DlnaImageGalleryActivity.this,
                                false, false, false);
                        if (AddTransmissionTaskResult.SUCCESS.equals(result) || AddTransmissionTaskResult.FAILED_TASK_EXISTS.equals(result))
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    XToast.showToast(R.string.image_all_add_to_uploadlist_tip, Toast.LENGTH_SHORT);
                                }
                            });
                        }

                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            XToast.showToast(R.string.upload_file_is_null, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stops any running remote download through the loader singleton so its callbacks stop
     * reaching this activity; the adapter is cleared and the gallery reference dropped only after
     * a remote download has finished.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (myGalleryAdapter != null && isLoadRemoteDownload)
        {
            myGalleryAdapter.clear();
            myGallery = null;
        }

        RemoteImageFileLoader.getInstance().stopDownloadTask();

        // System.gc only asks the runtime to collect; it does not force it.
        System.gc();
    }

    /**
     * Enables the upload button while a device is connected and disables it otherwise.
     */
    private void refreshUploadBtnUI(boolean connect)
    {
        if (connect)
        {
            uploadBtn.setEnabled(true);
        }
        else
        {
            uploadBtn.setEnabled(false);
        }
    }

    /**
     * The device events are passed to the base class first, then the button change is posted to
     * the UI thread so it takes effect whatever thread delivers the event.
     */
    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect)
    {
        super.onDeviceConnected(curConnectedDevice, isReconnect);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshUploadBtnUI(true);
            }
        });
    }

    @Override
    public void onDeviceDisconnect()
    {
        super.onDeviceDisconnect();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshUploadBtnUI(false);
            }
        });
    }
}
