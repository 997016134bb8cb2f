/*
 * Shows a two-page pager, with local media on page 0 and remote storage on page 1, and a
 * radio-button menu above it that is kept in step with the pager. refreshMainUI caches the
 * connection state from global in isConnect; while that is false, showRemote falls back to
 * showLocal and the pager is locked against swiping. Radio checks and page swipes both lead into
 * showLocal or showRemote, which set isShowLocal and then call showSwitchMenu. The isScroll flag
 * decides whether the pager or the radio button gets moved, so each side only updates the other.
 * Device connect, disconnect and mount-status callbacks re-run the refresh on the UI thread, and
 * click handlers open the media, login, device and remote screens.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * DLNA投屏主界面
 */
public class DlnaProjectionActivity extends BaseXCloudActivity implements View.OnClickListener {

    /** 指示进入投屏界面显示哪一个 */
    public static final String EXTRA_SHOW = "show";

    /** showLocal 表示显示本地页面 */
    public static final String EXTRA_VALUE_SHOW_LOCAL = "showLocal";

    /** showRemote 表示显示远程页面 */
    public static final String EXTRA_VALUE_SHOW_REMOTE = "showRemote";

    /** 本地页面在ViewPager的位置下标 */
    public static final int LOCAL_INDEX = 0;

    /** 远程页面在ViewPager的位置下标 */
    public static final int REMOTE_INDEX = 1;

    /** 前往连接按钮 */
    private RelativeLayout goConnectLayout;

    /** 投屏切换菜单按钮 */
    private LinearLayout switchMenuLayout;

    /** 投屏管理按钮，用于进入DLNA管理界面  */
    private RelativeLayout dlnaProjectionManagerLayout;

    /** 本地页面单选按钮 */
    private RadioButton localRadioButton;

    /** 远程页面单选按钮 */
    private RadioButton remoteRadioButton;

    /** 本地视频按钮 */
    private LinearLayout localVideoLayout;

    /** 本地图片按钮 */
    private LinearLayout localPhotoLayout;

    /** 本地音乐按钮 */
    private LinearLayout localMusicLayout;

    /**  远程XCloud传输部分  */
    private LinearLayout remoteXCloudLayout;

    /**  远程自定义传输部分  */
    private LinearLayout remoteCustomLayout;

    /** 远程投屏自定义部分的分割线，看情况显示，用于色块分割 */
    private LinearLayout remoteCustomLine;

    /** 远程未挂载设备布局 */
    private RelativeLayout remoteStorageNotMountLayout;

    /** 远程传输布局 */
    private LinearLayout remoteTransferLayout;

    /** ViewPager的数据适配器 */
    private ViewPagerAdapter viewPagerAdapter;

    /** ViewPager控件 */
    private XViewPager viewPager;

    /** 当前是否已连接远程设备 */
    private boolean isConnect = false;

    /** 当前显示的是本地页面还是远程页面的标记 */
    private volatile boolean isShowLocal = false;

    /** 投屏切页菜单的单击响应 */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        // Only a check acts, never an uncheck. Passing false makes showLocal or showRemote move
        // the pager to match the button, and showSwitchMenu then leaves the radio buttons alone,
        // so the two listeners do not call each other in a loop.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.DlnaLocalRadioBtn:
                    if(isChecked)showLocal(false);
                    break;

                case R.id.DlnaRemoteRadioBtn:
                    if(isChecked)showRemote(false);
                    break;

                default:
                    break;
            }
        }

    };

    /** ViewPager翻页界面时的响应 */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {
            // Once a swipe settles, scrolling stays enabled only while connected, so the pager is
            // locked again after any page change made while disconnected.
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                if(!isConnect) {
                    viewPager.setScrollable(false);
                }else{
                    viewPager.setScrollable(true);
                }
            }
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // The isShowLocal guard skips a page that is already recorded as current. When
        // showLocal(false) or showRemoteFragment(false) calls setCurrentItem, the flag has already
        // been set, so this callback does not act a second time. A swipe to REMOTE_INDEX while
        // disconnected ends up in showLocal(true), which checks the local radio button.
        public void onPageSelected(int index) {
            switch(index) {
                case LOCAL_INDEX:
                    if(!isShowLocal) {
                        showLocal(true);
                    }
                    break;

                case REMOTE_INDEX:
                    if(isShowLocal) {
                        showRemote(true);
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate. initViews must run before refreshMainUI,
        // because the refresh touches viewPager and both radio buttons.
        setContentView(R.layout.dlna_projection_activity);
        super.onCreate(savedInstanceState);
        initViews();
        // Reads the connection state and the page requested by the intent. It passes false, so the
        // pager is moved directly to the chosen page.
        refreshMainUI(false);
        if(!isConnect) {
            viewPager.setScrollable(false);
        }
        // Posts the mount-status check so the remote page shows either the transfer section or the
        // not-mounted notice.
        refreshRemoteStorageUI();
    }

    /**
     * 初始化UI控件
     */
    private void initViews() {
        topTitleTxv.setText(R.string.dlna_projection_top_bar_title);
        goConnectLayout = (RelativeLayout) findViewById(R.id.goConnectLayout);
        switchMenuLayout = (LinearLayout) findViewById(R.id.switchMenuLayout);
        dlnaProjectionManagerLayout = (RelativeLayout)findViewById(R.id.dlna_projection_manager);
        localRadioButton = (RadioButton) findViewById(R.id.DlnaLocalRadioBtn);
        remoteRadioButton = (RadioButton) findViewById(R.id.DlnaRemoteRadioBtn);
        viewPager = (XViewPager) findViewById(R.id.viewPager);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The order in which the pages are added must match LOCAL_INDEX 0 and REMOTE_INDEX 1,
        // because the page listener and setCurrentItem both rely on these indexes.
        View localView = inflater.inflate(R.layout.dlna_projection_local_layout, null);
        View remoteView = inflater.inflate(R.layout.dlna_projection_remote_layout, null);
        List<View> views = new ArrayList<View>();
        views.add(localView);
        views.add(remoteView);
        viewPagerAdapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        // These controls live inside the inflated pages rather than the activity layout, so they
        // are looked up on localView and remoteView.
        localVideoLayout = (LinearLayout) localView.findViewById(R.id.localVideoLayout);
        localPhotoLayout = (LinearLayout) localView.findViewById(R.id.localPhotoLayout);
        localMusicLayout = (LinearLayout) localView.findViewById(R.id.localMusicLayout);
        remoteXCloudLayout = (LinearLayout) remoteView.findViewById(R.id.remoteXCloudLayout);
        remoteCustomLayout = (LinearLayout) remoteView.findViewById(R.id.remoteCustomLayout);
        remoteCustomLine = (LinearLayout) remoteView.findViewById(R.id.remoteCustomLine);
        remoteStorageNotMountLayout = (RelativeLayout) remoteView.findViewById(R.id.remoteStorageNotMountLayout);
        remoteTransferLayout = (LinearLayout) remoteView.findViewById(R.id.remoteTransferLayout);
        localRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        remoteRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        goConnectLayout.setOnClickListener(this);
        dlnaProjectionManagerLayout.setOnClickListener(this);
        localVideoLayout.setOnClickListener(this);
        localPhotoLayout.setOnClickListener(this);
        localMusicLayout.setOnClickListener(this);
        remoteXCloudLayout.setOnClickListener(this);
        remoteCustomLayout.setOnClickListener(this);
    }

    /**
     * 显示本地页面
     * @param isScroll 表示是通过手指翻页进入还是通过点击顶部菜单进入
     */
    private synchronized void showLocal(boolean isScroll) {
        // isShowLocal is set before setCurrentItem so that the onPageSelected guard sees the page
        // as already shown.
        isShowLocal = true;
        if(!isScroll) {
            viewPager.setCurrentItem(LOCAL_INDEX);
        }
        showSwitchMenu(isShowLocal, isScroll);
    }

    /**
     * 显示远程页面
     * @param isScroll 表示是通过手指翻页进入还是通过点击顶部菜单进入
     */
    private synchronized void showRemote(boolean isScroll) {
        // With no connection the remote page cannot be shown, so the local page is shown instead,
        // with the same isScroll meaning.
        if(isConnect) {
            showRemoteFragment(isScroll);
        }else {
           showLocal(isScroll);
        }
    }

    /**
     * 显示远程页面
     * @param isScroll 表示是通过手指翻页进入还是通过点击顶部菜单进入
     */
    private synchronized void showRemoteFragment(boolean isScroll) {
        // The flag is cleared before the pager moves, for the same reason as in showLocal.
        isShowLocal = false;
        if(!isScroll) {
            viewPager.setCurrentItem(REMOTE_INDEX);
        }
        // This relies on isConnect being true, which means getCurConnectedDevice is expected to be
        // non-null here. For a router, the custom section and its divider are hidden; for any
        // other device type both are shown.
        if(Device.DeviceType.isRouter(global.getCurConnectedDevice().getDeviceType().getValue())) {
            remoteCustomLayout.setVisibility(View.GONE);
            remoteCustomLine.setVisibility(View.GONE);
        }else {
            remoteCustomLayout.setVisibility(View.VISIBLE);
            remoteCustomLine.setVisibility(View.VISIBLE);
        }
        showSwitchMenu(isShowLocal, isScroll);
    }

    /**
     * 滑动菜单页面状态
     * @param isShowLocal  true：表示当前显示本地页面 ；false：表示当前显示远程页面
     * @param isScroll 表示是通过手指翻页进入还是通过点击顶部菜单进入
     */
    private synchronized void showSwitchMenu(boolean isShowLocal, boolean isScroll) {
        // The parameter isShowLocal shadows the field; callers pass the field's current value. The
        // switch menu and the connect button are mutually exclusive and are chosen only by
        // isConnect.
        if(isConnect) {
            switchMenuLayout.setVisibility(View.VISIBLE);
            goConnectLayout.setVisibility(View.GONE);
        }else{
            switchMenuLayout.setVisibility(View.GONE);
            goConnectLayout.setVisibility(View.VISIBLE);
        }
        // Only a pager-driven change needs the radio button synced; a menu-driven change already
        // has its button checked.
        if(isScroll) {
            if(isShowLocal) {
                localRadioButton.setChecked(true);
            }else {
                remoteRadioButton.setChecked(true);
            }
        }
    }


    /**
     * 刷新整体UI，包括切页菜单、ViewPager
     * @param isScroll 表示是通过手指翻页进入还是通过点击顶部菜单进入
     */
    private void refreshMainUI(boolean isScroll) {
        // Unknown or missing intent values fall back to the local page. A "showRemote" request
        // always passes true. For example, when connected, showRemoteFragment(true) checks the
        // remote radio button, and its listener calls showRemote(false), which then moves the
        // pager to REMOTE_INDEX.
        isConnect = global.isConnected();
        Intent intent = getIntent();
        if(intent != null) {
            String show = intent.getStringExtra(EXTRA_SHOW);
            if(show != null) {
                if(EXTRA_VALUE_SHOW_LOCAL.equals(show)) {
                    showLocal(isScroll);
                }else if(EXTRA_VALUE_SHOW_REMOTE.equals(show)) {
                    showRemote(true);
                }else{
                    showLocal(isScroll);
                }
            }else {
                showLocal(isScroll);
            }
        }else {
            showLocal(isScroll);
        }
    }

    @Override
    protected void onDestroy() {
        /** 在退出界面的时候清除缓存数据 */
        ImageCacheUtil.getInstance().evictAllToSoft();
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /** 前往连接XCloud或自定义设备 */
            case R.id.goConnectLayout:
                // Logged-in users go to MainActivity with showMode "showDevice" to pick a device;
                // everyone else is sent to LoginActivity.
                if(global.isLogin()) {
                    //如果已经登录，则进入设备连接界面
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.putExtra("showMode", "showDevice");
                    startActivity(intent2);
                }else {
                    Intent intent2 = new Intent(this, LoginActivity.class);
                    startActivity(intent2);
                }
                break;

            /** DLNA投屏管理 */
            case R.id.dlna_projection_manager:
                // The manager screen opens regardless of connection state, unlike the remote
                // entries below.
                Intent intent = new Intent(this, DLNAControlActivity.class);
                startActivity(intent);
                break;

            /** 本地相册投屏 */
            case R.id.localPhotoLayout:
                Intent intent2 = new Intent(this, DlnaLocalAlbumFolderActivity.class);
                startActivity(intent2);
                break;

            /** 本地视频投屏 */
            case R.id.localVideoLayout:
                Intent intent3 = new Intent(this, DlnaLocalVideoFolderActivity.class);
                startActivity(intent3);
                break;

            /** 本地音乐投屏 */
            case R.id.localMusicLayout:
                Intent intent4 = new Intent(this, DlnaLocalMusicFolderActivity.class);
                startActivity(intent4);
                break;

            /** 远程XCloud投屏 */
            case R.id.remoteXCloudLayout:
                // The remote screen is started either when checkStatus returns true or when its
                // callback later reports success.
                boolean canUse = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
                    public void callback(boolean isSuccess) {
                        if(isSuccess) {
                            gotoXCloudActivity();
                        }
                    }
                }, true, true);
                if(canUse) {
                    gotoXCloudActivity();
                }
                break;

            /** 远程自定义投屏 */
            case R.id.remoteCustomLayout:
                // Follows the same two paths as the XCloud entry, but opens the custom remote
                // screen.
                boolean canUse2 = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
                    public void callback(boolean isSuccess) {
                        if(isSuccess) {
                            gotoCustomActivity();
                        }
                    }
                }, true, true);
                if(canUse2) {
                    gotoCustomActivity();
                }
                break;
        }
    }

    /**
     * 前往自定义远程投屏界面
     */
    private void gotoCustomActivity() {
        Intent intent = new Intent(this, DlnaRemoteCustomActivity.class);
        startActivity(intent);
    }

    /**
     * 前往XCloud远程投屏界面
     */
    private void gotoXCloudActivity() {
        Intent intent = new Intent(this, DlnaRemoteXCloudActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        // The base handler runs first; the refresh is then posted to the UI thread, because it
        // changes views.
        super.onDeviceConnected(curConnectedDevice, isReconnect);
        runOnUiThread(new Runnable() {

            public void run() {
                // Re-reads isConnect and reapplies the intent's page choice. Scrolling is unlocked
                // afterwards, since a device is now connected.
                refreshMainUI(false);
                viewPager.setScrollable(true);
            }
        });
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        runOnUiThread(new Runnable() {

            public void run() {
                // If the remote page was showing, scrolling is enabled and refreshMainUI(true)
                // leads, for a local or absent intent value, to showLocal(true). That checks the
                // local radio button, whose listener calls showLocal(false) and moves the pager to
                // page 0; when the scroll settles, onPageScrollStateChanged locks the pager again
                // because isConnect is now false.
                if(!isShowLocal) {
                    viewPager.setScrollable(true);
                    refreshMainUI(true);
                }else {
                    // Already on the local page, so only the menu is refreshed, and the pager is
                    // locked.
                    refreshMainUI(false);
                    viewPager.setScrollable(false);
                }
            }
        });
    }

    @Override
    public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {
        // Any mount-status change simply re-evaluates the remote page's sections from the current
        // device.
        super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
        refreshRemoteStorageUI();
    }

    /**
     * 刷新远程显示控件的显示
     */
    private void refreshRemoteStorageUI() {
        // Posted to the UI thread because it changes views. It does nothing without a connected
        // device or a known status, and any status other than the two handled leaves the current
        // visibility as it is.
        runOnUiThread(new Runnable() {

            public void run() {
                if(global.getCurConnectedDevice() != null) {
                    RemoteStorageMountStatus curStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
                    if(curStatus != null) {
                        switch (curStatus) {
                            case STATUS_MOUNTED:  /** 已挂载 */
                                remoteTransferLayout.setVisibility(View.VISIBLE);
                                remoteStorageNotMountLayout.setVisibility(View.GONE);
                                break;

                            case STATUS_NOT_MOUNT:  /** 未挂载 */
                                remoteTransferLayout.setVisibility(View.GONE);
                                remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            }
        });
    }

}
