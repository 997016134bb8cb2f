/*
 * Shows live video from up to four cameras reported by the router gateway, one per fixed slot with
 * its own video view, label, player and port. Each onResume starts a background load that fetches
 * the camera list and creates a player per slot based on the camera model. The load then starts a
 * thread that polls the list every five seconds, asks the gateway to open each stream, and starts
 * the player when the open succeeds. The camera list and play infos are shared by the load, poll
 * and close threads, and slot order ties camera, port and play info together. Leaving through back
 * closes the streams in the background, releases the players and finishes.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCloseVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeGetCameraListResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeOpenVideoResponse;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyePlayInfo;
import com.priviren.xcloud.dragoneye.DragonEyePlayer;
import com.priviren.xcloud.dragoneye.DragonEyeVideoView;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.type.RouterDargonEyeLivePlayStreamType;
import com.priviren.xcloud.type.RouterDargonEyePlayBackType;
import com.priviren.xcloud.type.RouterDargonEyeVideoType;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XProgressDialog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements OnClickListener only for the back label, which initView registers.
 */
public class RouterDragonEyeMultiPreviewActivity extends BaseXCloudActivity implements View.OnClickListener {
    
    /**
     *关闭资源的返回值
     */
    public final static int REQUEST_CODE_MULTI_VIDEO_RESULT = 10;
    /**
     * 路由网关连接管理对象
     */
    private RouterDragonEyeManager routerDragonEyeManager;
    /**
     * 从路由网关获取到的摄像头list
     */
    private List<RouterDragonEyeCamera> routerDragonEyeCameraList;
    
    /**
     * 视频View1
     */
    private DragonEyeVideoView videoView1;
    /**
     * Slot n renders into the nth video view and shows its camera name in the nth label, A to D.
     */
    private DragonEyeVideoView videoView2;
    private DragonEyeVideoView videoView3;
    private DragonEyeVideoView videoView4;
    private TextView videoA;
    private TextView videoB;
    private TextView videoC;
    private TextView videoD;
    
    /**
     * 视频播放器1
     */
    private DragonEyePlayer dragonEyePlayer1;
    /**
     * Players are created on the load thread by initDragonEyePlayerN. They stay null for slots
     * with no camera, and releaseAllInstance checks for that.
     */
    private DragonEyePlayer dragonEyePlayer2;
    private DragonEyePlayer dragonEyePlayer3;
    private DragonEyePlayer dragonEyePlayer4;
    
    /**
     * 视频指定端口号
     */
    private int port1 = 8891;
    /**
     * Each slot's port is the RTP port sent to the gateway in its play info, the port its player
     * is created on, and the key used to release that player.
     */
    private int port2 = 8892;
    private int port3 = 8893;
    private int port4 = 8894;
    
    /**
     * 设置返回按钮
     */
    private TextView goBack;
    
    /**
     * Loading dialog; it is shown when a load starts and dismissed on the UI thread when the load
     * ends, or by closeAllDragonEye.
     */
    private XProgressDialog xProgressDialog;
    
    /**
     * Index k holds the play info opened for the (k+1)th camera; closeAllDragonEye pairs entries
     * with cameras by this index.
     */
    private List<RouterDragonEyePlayInfo> playInfoList = new ArrayList<RouterDragonEyePlayInfo>();
    /**
     * Written by the load thread; true when the list condition held, and it gates opening the
     * streams.
     */
    private boolean isLoadCameraSuccess = false;
    /**
     * True once players are created; it keeps the polling loop running and is cleared by
     * closeAllDragonEye and onDestroy.
     */
    private boolean isInitSuccesd = false;
    /**
     * Becomes true when any close request succeeds and is not reset anywhere in this class.
     */
    private boolean isCloseSuccess = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragon_eye_multi_play_view);
        routerDragonEyeManager = RouterDragonEyeManager.getInstance();
        // Views must be bound here, before onResume starts the load, because the players are given
        // these views to draw into.
        initView();
	}
	
    public boolean isLoadCameraSuccess() {
        return isLoadCameraSuccess;
    }

    public void setLoadCameraSuccess(boolean isLoadCameraSuccess) {
        this.isLoadCameraSuccess = isLoadCameraSuccess;
    }

    /**
     * Held so that onResume does not start a second load while one is still running.
     */
    private Thread loadThread;

    /**
     * Fetches the camera list, builds players for the first four cameras, starts polling, then
     * opens one live stream per camera, all on one worker thread.
     */
    private void loadCameraListView() {
        if (xProgressDialog != null && xProgressDialog.isShowing()) {
            xProgressDialog.dismiss();
        }
        // A new load starts only when no earlier one is alive; otherwise the dialog dismissed
        // above is not shown again.
        if (loadThread == null || !loadThread.isAlive()) {
            xProgressDialog = XProgressDialog.show(this, getString(R.string.load_dragon_eye_list_text));
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Network call on the worker thread. A failed response leaves the list from an
                    // earlier load in place, since the field survives across onResume.
                    RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
                            .getCameraList();
                    if (routerDragonEyeGetCameraListResponse.isSuccess()) {
                        routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse.getCameraList();
                    }
                    // This branch is taken when a list was loaded and it has cameras, or global
                    // reports no connection.
                    if (routerDragonEyeCameraList != null && (!routerDragonEyeCameraList.isEmpty() || !global.isConnected())) {
                        // i is the slot number 1 to 4 in list order. With six cameras, slots 1 to
                        // 4 get players and the loop stops after the fourth because i reaches 5.
                        int i = 1;
                        // Set before the players are built so that refreshDragonEyeList, called at
                        // the end of this branch, finds it true and starts polling.
                        setInitSuccesd(true);
                        for (RouterDragonEyeCamera camera : routerDragonEyeCameraList) {
                            switch (i) {
                            case 1:
                                String modelString = camera.getModel();
                                // The model picks the decoder: "ipcam", matched ignoring case,
                                // gives H264, "USB" gives TYPE_NONE, and anything else gives
                                // TYPE_NULL. Slots 2 to 4 repeat this rule with their own port.
                                if (modelString.equalsIgnoreCase("ipcam")) {
                                    initDragonEyePlayer1(DragonEyePlayer.DragonEyeEncodeType.TYPE_H264, port1);

                                } else if (modelString.equalsIgnoreCase("USB")) {
                                    initDragonEyePlayer1(DragonEyePlayer.DragonEyeEncodeType.TYPE_NONE, port1);
                                } else {
                                    initDragonEyePlayer1(DragonEyePlayer.DragonEyeEncodeType.TYPE_NULL, port1);
                                }
                                break;
                            case 2:
                                String modelString2 = camera.getModel();
                                if (modelString2.equalsIgnoreCase("ipcam")) {
                                    initDragonEyePlayer2(DragonEyePlayer.DragonEyeEncodeType.TYPE_H264, port2);

                                } else if (modelString2.equalsIgnoreCase("USB")) {
                                    initDragonEyePlayer2(DragonEyePlayer.DragonEyeEncodeType.TYPE_NONE, port2);
                                } else {
                                    initDragonEyePlayer2(DragonEyePlayer.DragonEyeEncodeType.TYPE_NULL, port2);
                                }
                                break;
                            case 3:
                                String modelString3 = camera.getModel();
                                if (modelString3.equalsIgnoreCase("ipcam")) {
                                    initDragonEyePlayer3(DragonEyePlayer.DragonEyeEncodeType.TYPE_H264, port3);

                                } else if (modelString3.equalsIgnoreCase("USB")) {
                                    initDragonEyePlayer3(DragonEyePlayer.DragonEyeEncodeType.TYPE_NONE, port3);
                                } else {
                                    initDragonEyePlayer3(DragonEyePlayer.DragonEyeEncodeType.TYPE_NULL, port3);
                                }
                                break;
                            case 4:
                                String modelString4 = camera.getModel();
                                if (modelString4.equalsIgnoreCase("ipcam")) {
                                    initDragonEyePlayer4(DragonEyePlayer.DragonEyeEncodeType.TYPE_H264, port4);

                                } else if (modelString4.equalsIgnoreCase("USB")) {
                                    initDragonEyePlayer4(DragonEyePlayer.DragonEyeEncodeType.TYPE_NONE, port4);
                                } else {
                                    initDragonEyePlayer4(DragonEyePlayer.DragonEyeEncodeType.TYPE_NULL, port4);
                                }
                                break;

                            default:
                                break;
                            }
                            i++;
                            if (i > 4) {
                                break;
                            }
                        }
                        setLoadCameraSuccess(true);
                        // Polling starts before the streams are opened, so it may replace the list
                        // field while the loop below runs; the for-each keeps iterating the list
                        // it started with.
                        refreshDragonEyeList();
                    } else {
                        // Without a usable list, no stream is opened and only the dialog is
                        // dismissed below.
                        setLoadCameraSuccess(false);
                    }
                    if (isLoadCameraSuccess) {
                        // Cleared so that a repeated onResume does not leave entries from the
                        // previous load ahead of the new ones, which would shift the index pairing
                        // used by closeAllDragonEye.
                        playInfoList.clear();
                        // j follows the same slot order as i above, so camera j uses player j,
                        // port j and label j.
                        int j = 1;
                        for (RouterDragonEyeCamera camera : routerDragonEyeCameraList) {
                            switch (j) {
                            case 1:
                                // Slot 1's play info carries this device's local address, port1
                                // and a fresh 10-character session id, and is passed with the
                                // camera to openVideo.
                                String ip = SystemUtil.getLocalIpAddress();
                                RouterDragonEyePlayInfo routerDragonEyePlayInfo1 = new RouterDragonEyePlayInfo();
                                routerDragonEyePlayInfo1.setIp(ip);
                                routerDragonEyePlayInfo1.setRtpPort(port1);
                                routerDragonEyePlayInfo1.setSessionId(getRandomString(10));
                                routerDragonEyePlayInfo1.setType(RouterDargonEyeVideoType.LIVE);
                                routerDragonEyePlayInfo1.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_NORMAL);
                                routerDragonEyePlayInfo1.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
                                routerDragonEyePlayInfo1.setTimeParams("0");
                                // Added before the open call, so a camera whose open fails still
                                // has an entry and the index pairing stays aligned.
                                playInfoList.add(routerDragonEyePlayInfo1);
                                RouterDragonEyeOpenVideoResponse openVideoResponse1 = routerDragonEyeManager.openVideo(
                                        camera, routerDragonEyePlayInfo1);
                                // The player starts only when the gateway accepts the open; the
                                // label below is set in either case.
                                if (openVideoResponse1.isOpenVideoSuccess()) {
                                    dragonEyePlayer1.start();
                                }
                                // Views are changed only on the UI thread; the loop variable is
                                // effectively final, so the runnable can read it.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        videoA.setText(camera.getName());
                                    }
                                });
                                break;
                            case 2:
                                String ip2 = SystemUtil.getLocalIpAddress();
                                RouterDragonEyePlayInfo routerDragonEyePlayInfo2 = new RouterDragonEyePlayInfo();
                                routerDragonEyePlayInfo2.setIp(ip2);
                                routerDragonEyePlayInfo2.setRtpPort(port2);
                                routerDragonEyePlayInfo2.setSessionId(getRandomString(10));
                                routerDragonEyePlayInfo2.setType(RouterDargonEyeVideoType.LIVE);
                                routerDragonEyePlayInfo2.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_NORMAL);
                                routerDragonEyePlayInfo2.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
                                routerDragonEyePlayInfo2.setTimeParams("0");
                                playInfoList.add(routerDragonEyePlayInfo2);
                                RouterDragonEyeOpenVideoResponse openVideoResponse2 = routerDragonEyeManager.openVideo(
                                        camera, routerDragonEyePlayInfo2);
                                if (openVideoResponse2.isOpenVideoSuccess()) {
                                    dragonEyePlayer2.start();
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        videoB.setText(camera.getName());
                                    }
                                });
                                break;
                            case 3:
                                String ip3 = SystemUtil.getLocalIpAddress();
                                RouterDragonEyePlayInfo routerDragonEyePlayInfo3 = new RouterDragonEyePlayInfo();
                                routerDragonEyePlayInfo3.setIp(ip3);
                                routerDragonEyePlayInfo3.setRtpPort(port3);
                                routerDragonEyePlayInfo3.setSessionId(getRandomString(10));
                                routerDragonEyePlayInfo3.setType(RouterDargonEyeVideoType.LIVE);
                                routerDragonEyePlayInfo3.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_NORMAL);
                                routerDragonEyePlayInfo3.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
                                routerDragonEyePlayInfo3.setTimeParams("0");
                                playInfoList.add(routerDragonEyePlayInfo3);
                                RouterDragonEyeOpenVideoResponse openVideoResponse3 = routerDragonEyeManager.openVideo(
                                        camera, routerDragonEyePlayInfo3);
                                if (openVideoResponse3.isOpenVideoSuccess()) {
                                    dragonEyePlayer3.start();
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        videoC.setText(camera.getName());
                                    }
                                });
                                break;
                            case 4:
                                String ip4 = SystemUtil.getLocalIpAddress();
                                RouterDragonEyePlayInfo routerDragonEyePlayInfo4 = new RouterDragonEyePlayInfo();
                                routerDragonEyePlayInfo4.setIp(ip4);
                                routerDragonEyePlayInfo4.setRtpPort(port4);
                                routerDragonEyePlayInfo4.setSessionId(getRandomString(10));
                                routerDragonEyePlayInfo4.setType(RouterDargonEyeVideoType.LIVE);
                                routerDragonEyePlayInfo4.setStreamType(RouterDargonEyeLivePlayStreamType.STREAM_NORMAL);
                                routerDragonEyePlayInfo4.setPlayBackType(RouterDargonEyePlayBackType.PLAYBACK);
                                routerDragonEyePlayInfo4.setTimeParams("0");
                                playInfoList.add(routerDragonEyePlayInfo4);
                                RouterDragonEyeOpenVideoResponse openVideoResponse4 = routerDragonEyeManager.openVideo(
                                        camera, routerDragonEyePlayInfo4);
                                if (openVideoResponse4.isOpenVideoSuccess()) {
                                    dragonEyePlayer4.start();
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        videoD.setText(camera.getName());
                                    }
                                });
                                break;

                            default:
                                break;
                            }
                            j++;
                            if (j > 4) {
                                break;
                            }
                        }
                    }
                    // Posted on both paths, with or without cameras, so the dialog is closed once
                    // the load has run.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                xProgressDialog.dismiss();
                            }
                        }
                    });
                }
            });
            loadThread.start();
        }
    }

    /**
     * Binds the four video views with best-fit display and an FPS overlay only when
     * PublicConstant.DEBUGABLE is set, then binds the four labels and the back label.
     */
    private void initView() {
        videoView1 = (DragonEyeVideoView) findViewById(R.id.videoViewFirst);
        videoView1.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
        if (PublicConstant.DEBUGABLE) {
            videoView1.setShowFPS(true);
        } else {
            videoView1.setShowFPS(false);
        }
        videoView2 = (DragonEyeVideoView) findViewById(R.id.videoViewSecond);
        videoView2.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
        if (PublicConstant.DEBUGABLE) {
            videoView2.setShowFPS(true);
        } else {
            videoView2.setShowFPS(false);
        }
        videoView3 = (DragonEyeVideoView) findViewById(R.id.videoViewThird);
        videoView3.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
        if (PublicConstant.DEBUGABLE) {
            videoView3.setShowFPS(true);
        } else {
            videoView3.setShowFPS(false);
        }
        videoView4 = (DragonEyeVideoView) findViewById(R.id.videoViewFourth);
        videoView4.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
        if (PublicConstant.DEBUGABLE) {
            videoView4.setShowFPS(true);
        } else {
            videoView4.setShowFPS(false);
        }
        
        videoA = (TextView) findViewById(R.id.videoA);
        videoB = (TextView) findViewById(R.id.videoB);
        videoC = (TextView) findViewById(R.id.videoC);
        videoD = (TextView) findViewById(R.id.videoD);
        goBack = (TextView) findViewById(R.id.back);
        goBack.setOnClickListener(this);
    }

    public boolean isInitSuccesd() {
        return isInitSuccesd;
    }

    public void setInitSuccesd(boolean isInitSuccesd) {
        this.isInitSuccesd = isInitSuccesd;
    }

    private Thread refreshDragonEyeListThread;

    /**
     * synchronized together with the isAlive check, so only one polling thread runs at a time. It
     * also requires isInitSuccesd, so a call made before the players exist does nothing.
     */
    private synchronized void refreshDragonEyeList() {
        if ((refreshDragonEyeListThread == null || !refreshDragonEyeListThread.isAlive()) && isInitSuccesd) {
            refreshDragonEyeListThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The flag is read once per round, so after it turns false the thread ends at
                    // most after the current request and sleep.
                    while (isInitSuccesd) {
                        RouterDragonEyeGetCameraListResponse routerDragonEyeGetCameraListResponse = routerDragonEyeManager
                                .getCameraList();
                        if (routerDragonEyeGetCameraListResponse.isSuccess()) {
                            routerDragonEyeCameraList = routerDragonEyeGetCameraListResponse.getCameraList();
                        }

                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            refreshDragonEyeListThread.start();
        }
    }

    /**
     * 生成随机字符串
     */
    public static String getRandomString(int length) { // length表示生成字符串的长度
        // 62 characters; each output character is drawn uniformly by SecureRandom.nextInt(62). A
        // length of 10 gives 10 characters, and zero or a negative length gives an empty string.
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Creates an intranet TCP player on the given port with the given decoder, turns sound off and
     * draws into videoView1; players 2 to 4 differ only in their field and view.
     */
    private void initDragonEyePlayer1(DragonEyePlayer.DragonEyeEncodeType DragonEyeEncodeFlag, int port) {
        dragonEyePlayer1 = DragonEyePlayer.createInstance(DragonEyePlayer.DragonTypeConnectNet.TYPE_INTRANET,
                DragonEyePlayer.DragonTypeNet.TYPE_TCP, port, DragonEyeEncodeFlag);
        dragonEyePlayer1.setEnableSound(false);
        dragonEyePlayer1.setRendererView(videoView1);
    }

    private void initDragonEyePlayer2(DragonEyePlayer.DragonEyeEncodeType DragonEyeEncodeFlag, int port) {
        dragonEyePlayer2 = DragonEyePlayer.createInstance(DragonEyePlayer.DragonTypeConnectNet.TYPE_INTRANET,
                DragonEyePlayer.DragonTypeNet.TYPE_TCP, port, DragonEyeEncodeFlag);
        dragonEyePlayer2.setEnableSound(false);
        dragonEyePlayer2.setRendererView(videoView2);
    }

    private void initDragonEyePlayer3(DragonEyePlayer.DragonEyeEncodeType DragonEyeEncodeFlag, int port) {
        dragonEyePlayer3 = DragonEyePlayer.createInstance(DragonEyePlayer.DragonTypeConnectNet.TYPE_INTRANET,
                DragonEyePlayer.DragonTypeNet.TYPE_TCP, port, DragonEyeEncodeFlag);
        dragonEyePlayer3.setEnableSound(false);
        dragonEyePlayer3.setRendererView(videoView3);

    }

    private void initDragonEyePlayer4(DragonEyePlayer.DragonEyeEncodeType DragonEyeEncodeFlag, int port) {
        dragonEyePlayer4 = DragonEyePlayer.createInstance(DragonEyePlayer.DragonTypeConnectNet.TYPE_INTRANET,
                DragonEyePlayer.DragonTypeNet.TYPE_TCP, port, DragonEyeEncodeFlag);
        dragonEyePlayer4.setEnableSound(false);
        dragonEyePlayer4.setRendererView(videoView4);
    }

    @Override
    protected void onDestroy() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        if (refreshDragonEyeListThread != null && refreshDragonEyeListThread.isAlive()) {
            refreshDragonEyeListThread.interrupt();
            // The flag is cleared only when the poller is alive; after the interrupt, the cleared
            // flag ends its loop at the next check.
            setInitSuccesd(false);
        }
        // Releases by port, only for slots whose player was created. After onBackPressed or the
        // back label, this runs after DragonEyePlayer.releaseAllInstance has already been called.
        releaseAllInstance();
        super.onDestroy();
    }

    private void releaseAllInstance() {
        if (dragonEyePlayer1 != null) {
            DragonEyePlayer.releaseInstance(port1);
        }
        if (dragonEyePlayer2 != null) {
            DragonEyePlayer.releaseInstance(port2);
        }
        if (dragonEyePlayer3 != null) {
            DragonEyePlayer.releaseInstance(port3);
        }
        if (dragonEyePlayer4 != null) {
            DragonEyePlayer.releaseInstance(port4);
        }
    }

    /**
     * Only delegates to the base activity; a connection change does not reload the cameras here.
     */
    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        super.onDeviceConnected(curConnectedDevice, isReconnect);
    }

    public boolean isCloseSuccess() {
        return isCloseSuccess;
    }

    public void setCloseSuccess(boolean isCloseSuccess) {
        this.isCloseSuccess = isCloseSuccess;
    }

    /**
     * Stops polling, asks the gateway on a background thread to close every opened stream, and
     * sets the activity result. Both callers then release the players and finish.
     */
    private void closeAllDragonEye() {
        if (xProgressDialog != null && xProgressDialog.isShowing()) {
            xProgressDialog.dismiss();
        }
        // Cleared first so that polling does not go on requesting the list after the activity is
        // left.
        setInitSuccesd(false);
        // The list reference is captured and the play infos are copied, so the close thread works
        // on a fixed snapshot even if the fields change afterwards.
        final List<RouterDragonEyeCamera> cameraList = routerDragonEyeCameraList;
        final List<RouterDragonEyePlayInfo> playInfos = new ArrayList<RouterDragonEyePlayInfo>(playInfoList);
        if (cameraList != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Camera i is paired with play info i, both in list order. With three cameras
                    // and two play infos, the first two cameras are closed and the loop stops at
                    // the third.
                    int i = 0;
                    for (RouterDragonEyeCamera camera : cameraList) {
                        // only cameras that were opened have play info
                        if (i >= playInfos.size()) {
                            break;
                        }
                        RouterDragonEyeCloseVideoResponse closeVideoResponse = routerDragonEyeManager.closeVideo(camera,
                                playInfos.get(i));
                        if (closeVideoResponse.isCloseVideoSccess()) {
                            setCloseSuccess(true);
                        }
                        i++;
                    }
                }
            }).start();
        }
        // Set before both callers call finish, so the previous activity receives code 10 with an
        // empty intent.
        Intent intent = new Intent();
        setResult(RouterDragonEyeMultiPreviewActivity.REQUEST_CODE_MULTI_VIDEO_RESULT, intent);
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
    }

    @Override
    public void onBackPressed() {
        // Closing the streams on the router is started first, then every player is released, then the activity
        // finishes. onDestroy later releases the created players by port again.
        closeAllDragonEye();
        DragonEyePlayer.releaseAllInstance();
        finish();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including right after onCreate, so returning to the activity
        // reloads the list and requests the streams again; the views are already bound by then.
        loadCameraListView();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The back label does the same as the back key: close the streams on the router, release
        // every player, then finish.
        case R.id.back:
            closeAllDragonEye();
            DragonEyePlayer.releaseAllInstance();
            finish();
            break;

        default:
            break;
        }
    }
	
}
