/*
 * Hosts the app's home screen, which holds two button panels, a phone (local) panel and a PC
 * (remote) panel, inside one container and switches between them with a 3D rotation animation.
 * onCreate picks the starting panel from the "show" intent extra without animation. Each switch
 * method also overlays a full-screen guide image the first time its panel appears, and saves a
 * flag in the Global singleton once that guide is tapped away. One onClick handles all sixteen
 * buttons, starting local screens directly and routing connection-dependent ones through
 * ConnectionUtil. Camera results come back through onActivityResult, which reads the savePath
 * stored when a system camera was opened, and the back key needs two presses within three seconds
 * to exit.
 */
package com.priviren.xcloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.Rotate3dAnimationImpl;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.util.WelecomeBackgroundUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the intent extra read in onCreate; its value chooses the starting panel, and any
     * value other than EXTRA_VALUE_SHOW_PC gives the phone panel.
     */
    public static final String EXTRA_SHOW = "show";
    public static final String EXTRA_VALUE_SHOW_PC = "showPC";
    public static final String EXTRA_VALUE_SHOW_PHONE = "showPhone";

    private Button mainLocalTakePictureBtn; // 拍照
    private Button mainLocalSwitchPCBtn; // 切换电脑版
    private Button mainLocalMusicBtn; // 本地音乐
    private Button mainLocalVideoBtn; // 本地视频
    private Button mainLocalAlbumBtn; // 本地相册
    private Button mainLocalDocumentBtn; // 本地文档
    private Button mainLocalUploadBtn; // 本地上传
    private Button mainLocalSettingBtn; // 本地设置

    private Button mainRemoteSwitchPhoneBtn; // 切换手机版
    private Button mainRemoteSeeShareBtn; // 查看共享
    private Button mainRemoteAlbumBtn; // 远程相册
    private Button mainRemoteVideoBtn; // 远程视频
    private Button mainRemoteMusicBtn; // 远程音乐
    private Button mainRemoteDocumentBtn; // 远程文档
    private Button mainRemoteDownloadBtn; // 远程下载
    private Button mainRemoteSettingBtn; // 远程设置

    /**
     * Full-screen guide overlays, created only when a panel is shown while its guide flag in
     * Global is still false.
     */
    private ImageView guideMainLocal;
    private ImageView guideMainRemote;
    private View localLayout;
    private View remoteLayout;
    /**
     * Built in onCreate over the container and both panels; the switch methods call startRotate
     * with 1 for the PC panel and 0 for the phone panel.
     */
    private Rotate3dAnimationImpl r3dAnim;

    /**
     * Shared settings singleton holding the shown-guide flags; a change is written to preferences
     * when a guide is dismissed.
     */
    private Global global = Global.getInstance();

    /**
     * Back presses counted in the current three-second window; 0 means the next press only warns,
     * and any other value means it exits.
     */
    private int pressBackKeyTimer = 0;
    private Timer exitTimer = new Timer();
    /**
     * Output path returned by CameraUtil when a system camera is launched; onActivityResult reads
     * it back to locate the captured file.
     */
    private String savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        VersionUtil.autoUpdateApp(this);
        WelecomeBackgroundUtil.autoUpdateWelecomeBackground(this);

        View mainContainer = findViewById(R.id.mainContainer);
        localLayout = findViewById(R.id.mainLocalLayout);
        remoteLayout = findViewById(R.id.mainRemoteLayout);
        // The layouts must be looked up before the animation is built because it takes them as
        // arguments.
        r3dAnim = new Rotate3dAnimationImpl(mainContainer, localLayout, remoteLayout, true, 300);
        initLayout();

        // 默认显示手机版
        Intent intent = getIntent();
        // Startup never animates, so visibility is set directly and any first-run guide is posted
        // with zero delay. Example: "showPC" calls switchToPC(false), while "showPhone", any other
        // string, a missing extra or a null intent all call switchToPhone(false).
        boolean isAnim = false;
        if (null != intent) {
            String show = intent.getStringExtra(EXTRA_SHOW);
            if (EXTRA_VALUE_SHOW_PHONE.equals(show)) {
                switchToPhone(isAnim);
            } else if (EXTRA_VALUE_SHOW_PC.equals(show)) {
                switchToPC(isAnim);
            } else {
                switchToPhone(isAnim);
            }
        } else {
            switchToPhone(isAnim);
        }
    }

    /**
     * Shows the PC panel either by rotating or, when isAnim is false, by toggling the two layouts'
     * visibility directly, then adds the first-run guide if its flag is unset.
     */
    private void switchToPC(boolean isAnim) {
        if (isAnim) {
            r3dAnim.startRotate(1);
        } else {
            localLayout.setVisibility(View.GONE);
            remoteLayout.setVisibility(View.VISIBLE);
        }
        if (!global.isShownMainRemoteGuide()) {
            // The guide is posted to the handler, not added inline; after an animated switch it
            // waits 300 ms, otherwise it runs with no delay.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    guideMainRemote = new ImageView(MainActivity.this);
                    guideMainRemote.setBackgroundResource(R.drawable.use_guild_mobile_pc);
                    // Added on top of the existing content, so it covers the whole window until
                    // tapped.
                    addContentView(guideMainRemote, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    guideMainRemote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hiding only sets the overlay to GONE; setting and saving the flag is
                            // what makes later calls skip this guide.
                            guideMainRemote.setVisibility(View.GONE);
                            global.setShownMainRemoteGuide(true);
                            global.saveGlobalConfigToPref(MainActivity.this);
                        }
                    });
                }
            }, isAnim ? 300 : 0);
        }
    }

    /**
     * Mirror of switchToPC for the phone panel, using the local guide image and the local guide
     * flag.
     */
    private void switchToPhone(boolean isAnim) {
        if (isAnim) {
            r3dAnim.startRotate(0);
        } else {
            localLayout.setVisibility(View.VISIBLE);
            remoteLayout.setVisibility(View.GONE);
        }
        if (!global.isShownMainLocalGuide()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    guideMainLocal = new ImageView(MainActivity.this);
                    guideMainLocal.setBackgroundResource(R.drawable.use_guild_mobile);
                    addContentView(guideMainLocal, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    guideMainLocal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guideMainLocal.setVisibility(View.GONE);
                            global.setShownMainLocalGuide(true);
                            global.saveGlobalConfigToPref(MainActivity.this);
                        }
                    });
                }
            }, isAnim ? 300 : 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 拍照
        case R.id.mainLocalTakePictureBtn:
            // The camera screen opens only when the connection check returns true; otherwise
            // nothing is started here.
            if (ConnectionUtil.checkStatus(MainActivity.this, false)) {
                Intent intent = new Intent(MainActivity.this, XCloudCameraActivity.class);
                startActivity(intent);
            }
            break;
        // 切换电脑版
        case R.id.mainLocalSwitchPCBtn:
            // The switch to PC runs at once if checkStatus returns true, and also from the
            // callback whenever it reports true, so a result delivered through the callback flips
            // the panel too.
            if (ConnectionUtil.checkStatus(MainActivity.this, false, true, null, new ConnectionUtil.CheckStatusCallback() {
                @Override
                public void callback(boolean result) {
                    if (result) {
                        switchToPC(true);
                    }
                }
            })) {
                switchToPC(true);
            }
            break;
        // Local album, video, music, document and setting screens start directly, with no
        // connection check.
        case R.id.mainLocalAlbumBtn:
            Intent intent = new Intent(this, AlbumFolderActivity.class);
            startActivity(intent);
            break;
        case R.id.mainLocalVideoBtn:
            Intent videofile = new Intent(this, VideoFolderActivity.class);
            startActivity(videofile);
            break;
        case R.id.mainLocalMusicBtn:
            Intent musicfile = new Intent(this, MusicFolderActivity.class);
            startActivity(musicfile);
            break;
        // 本地文档
        case R.id.mainLocalDocumentBtn:
            Intent localFileBrowerItent = new Intent(this, LocalFileBrowerActivity.class);
            startActivity(localFileBrowerItent);
            break;
        // 文件上传
        case R.id.mainLocalUploadBtn:
            // Connection-dependent screens are not started here; the target class is passed to
            // ConnectionUtil.checkStatus with a flag that is true for the remote-content screens
            // and false for the upload and download queues.
            ConnectionUtil.checkStatus(this, false, UploadQueueActivity.class);
            break;
        case R.id.mainLocalSettingBtn:
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivity(settingIntent);
            break;
        // 远程分享
        case R.id.mainRemoteSeeShareBtn:
            ConnectionUtil.checkStatus(this, true, RemoteShareFloderActivity.class);
            break;
        // 切换手机版
        case R.id.mainRemoteSwitchPhoneBtn:
            // Returning to the phone panel needs no connection check.
            switchToPhone(true);
            break;
        case R.id.mainRemoteAlbumBtn:
            ConnectionUtil.checkStatus(this, true, RemoteAlbumsActivity.class);
            break;
        case R.id.mainRemoteVideoBtn:
            ConnectionUtil.checkStatus(this, true, RemoteVideosActivity.class);
            break;
        case R.id.mainRemoteMusicBtn:
            ConnectionUtil.checkStatus(this, true, RemoteMusicActivity.class);
            break;
        case R.id.mainRemoteDocumentBtn:
            ConnectionUtil.checkStatus(this, true, RemoteDocumentActivity.class);
            break;
        // 远程下载
        case R.id.mainRemoteDownloadBtn:
            ConnectionUtil.checkStatus(this, false, DownloadQueueActivity.class);
            break;
        case R.id.mainRemoteSettingBtn:
            Intent remoteSettingIntent = new Intent(this, SettingActivity.class);
            startActivity(remoteSettingIntent);
            break;
        }
    }

    /**
     * Looks up all sixteen buttons and routes their clicks to this activity's onClick; it must run
     * after setContentView, because findViewById finds nothing before the layout is set.
     */
    private void initLayout() {
        mainLocalTakePictureBtn = (Button) findViewById(R.id.mainLocalTakePictureBtn);
        mainLocalSwitchPCBtn = (Button) findViewById(R.id.mainLocalSwitchPCBtn);
        mainLocalMusicBtn = (Button) findViewById(R.id.mainLocalMusicBtn);
        mainLocalVideoBtn = (Button) findViewById(R.id.mainLocalVideoBtn);
        mainLocalAlbumBtn = (Button) findViewById(R.id.mainLocalAlbumBtn);
        mainLocalDocumentBtn = (Button) findViewById(R.id.mainLocalDocumentBtn);
        mainLocalUploadBtn = (Button) findViewById(R.id.mainLocalUploadBtn);
        mainLocalSettingBtn = (Button) findViewById(R.id.mainLocalSettingBtn);

        mainRemoteSeeShareBtn = (Button) findViewById(R.id.mainRemoteSeeShareBtn);
        mainRemoteSwitchPhoneBtn = (Button) findViewById(R.id.mainRemoteSwitchPhoneBtn);
        mainRemoteMusicBtn = (Button) findViewById(R.id.mainRemoteMusicBtn);
        mainRemoteVideoBtn = (Button) findViewById(R.id.mainRemoteVideoBtn);
        mainRemoteAlbumBtn = (Button) findViewById(R.id.mainRemoteAlbumBtn);
        mainRemoteDocumentBtn = (Button) findViewById(R.id.mainRemoteDocumentBtn);
        mainRemoteDownloadBtn = (Button) findViewById(R.id.mainRemoteDownloadBtn);
        mainRemoteSettingBtn = (Button) findViewById(R.id.mainRemoteSettingBtn);

        mainLocalTakePictureBtn.setOnClickListener(this);
        mainLocalSwitchPCBtn.setOnClickListener(this);
        mainLocalMusicBtn.setOnClickListener(this);
        mainLocalVideoBtn.setOnClickListener(this);
        mainLocalAlbumBtn.setOnClickListener(this);
        mainLocalDocumentBtn.setOnClickListener(this);
        mainLocalUploadBtn.setOnClickListener(this);
        mainLocalSettingBtn.setOnClickListener(this);
        mainRemoteSeeShareBtn.setOnClickListener(this);
        mainRemoteSwitchPhoneBtn.setOnClickListener(this);
        mainRemoteMusicBtn.setOnClickListener(this);
        mainRemoteVideoBtn.setOnClickListener(this);
        mainRemoteAlbumBtn.setOnClickListener(this);
        mainRemoteDocumentBtn.setOnClickListener(this);
        mainRemoteDownloadBtn.setOnClickListener(this);
        mainRemoteSettingBtn.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 请求码 33 且结果码 34 时改用系统相机拍照
        if (33 == requestCode && 34 == resultCode) {
            openOtherCamera();
        } else {
            // Any other result goes to CameraUtil with the savePath stored at launch; a null or
            // empty returned path skips registering and queuing.
            String path = CameraUtil.dealWithFile(requestCode, resultCode, data, savePath);
            Log.d("xCloud", "onActivityResult 文件保存地址:" + path);
            CameraUtil.setCamera(false);
            if (!TextUtils.isEmpty(path)) {
                // The file is registered with the system before it is added to the photo upload
                // queue.
                SystemUtil.addFileURI(new File(path));
                CameraUploadUtil.addPhotoUploadQueue(path, this);
            }
        }
    }

    private void openOtherCamera() {
        // Keeps the returned path so the next onActivityResult can find the captured file.
        savePath = CameraUtil.openSysImageCamera(this);
    }

    /**
     * Offers photo or video capture in a list dialog; item 0 opens the image camera and item 1 the
     * video camera, each replacing savePath. A null activity shows nothing.
     */
    private void showCameraDialog(final Activity activity) {
        if (null != activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = activity.getResources().getString(R.string.main_camera_title);
            builder.setTitle(title);

            String photo = activity.getResources().getString(R.string.main_photo_item);
            String video = activity.getResources().getString(R.string.main_video_item);
            final String[] choices = { photo, video };
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                    // 拍照
                    case 0:
                        savePath = CameraUtil.openSysImageCamera(activity);
                        break;
                    // 录像
                    case 1:
                        savePath = CameraUtil.openSysVideoCamera(activity);
                        break;
                    }
                    // The dialog is dismissed after either choice, and also after any other index,
                    // which launches nothing.
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        // First press shows a hint and schedules a 3000 ms task that resets the count; a second
        // press before it fires calls SystemUtil.exitSystem. Example: presses at 0 s and 2 s exit,
        // while presses at 0 s and 4 s only show the hint twice.
        if (0 == pressBackKeyTimer) {
            Toast toast = Toast.makeText(this, R.string.global_exit_tip, Toast.LENGTH_SHORT);
            toast.show();
            pressBackKeyTimer++;
            TimerTask task = new TimerTask() {
                public void run() {
                    pressBackKeyTimer = 0;
                    this.cancel();
                }
            };
            exitTimer.schedule(task, 3000);
        } else {
            SystemUtil.exitSystem(this);
        }
    }
}
