/*
 * Serves as the launch screen and decides which screen the app opens next. onCreate first checks
 * the SD card; if it is missing, a dialog whose confirm button exits the app is all that happens.
 * Otherwise initBackground sets a language-specific background image from the SD card, and init
 * starts a local service and loads the saved configuration. If a user is already online, init goes
 * straight to the main screen; if not, it records the network type and clears the cache on Wi-Fi.
 * On the first run it runs logic only after the shortcut dialog closes, and on later runs it runs
 * logic at once. logic picks the guide screen, a background auto-login, or a tourist login, and
 * each path ends by starting another activity and finishing this one.
 */
package com.priviren.xcloud.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.database.CacheFileSqliteHelper;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnUserLoginEndListener;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.NetWorkUtil;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

    /**
     * Layout whose background initBackground replaces when a matching image file exists.
     */
    LinearLayout welecomeLayout;

    // 是否可以继续执行后面的流程
    boolean isCanContinue = true;

    /**
     * Both helpers are created in onCreate and closed in onDestroy; logic uses them to read the
     * last login user and that user's Setting, which is keyed by the user id.
     */
    private UserSqliteHelper userSqliteHelper;
    private SettingSqLiteHelper settingSqLiteHelper;

    /**
     * Back presses within the current 3-second window: 0 means the next press only shows the exit
     * hint, and 1 means the next press exits the app.
     */
    private int pressBackKeyTimer = 0;
    /**
     * One timer is kept for the activity's lifetime and schedules each reset of pressBackKeyTimer.
     */
    private Timer exitTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_layout);

        // The layout must be set before this lookup, or the view would not be found.
        welecomeLayout = (LinearLayout) findViewById(R.id.welecomeLayout);

        userSqliteHelper = new UserSqliteHelper(this);
        settingSqLiteHelper = new SettingSqLiteHelper(this);

        setRunningNormal(true);

        // 首先检测SD卡是否存在
        if (!FileUtil.isAvaiableSDCard()) {
            // Without an SD card the flow stops here: initBackground and init never run, so no
            // service starts and no other screen opens, and only the confirm button exits.
            AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setMessage(R.string.welcome_sdcard_not_available);
            builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SystemUtil.exitSystem(WelcomeActivity.this);
                }
            });
            // The dialog is shown only while the activity is not finishing, so it is never
            // attached to a window that is going away.
            if (null != this && !isFinishing()) {
                builder.create().show();
            }
        } else {
            // The background is set before init, because init may leave for the main screen at
            // once.
            initBackground();
            init();
        }
    }

    private void initBackground() {

        // Only ZH and TW have their own image; every other language uses the English file.
        Language lan = SystemUtil.getSystemLanguage(Language.EN);

        // For example, ZH resolves to <sdcard>/xCloud/.res/welcome_background_zh.
        String backgroundPath = FileUtil.getSDCardPath() + "/xCloud/.res";
        switch (lan) {
            case ZH:
                backgroundPath += File.separator + "welcome_background_zh";
                break;
            case TW:
                backgroundPath += File.separator + "welcome_background_tw";
                break;
            default:
                backgroundPath += File.separator + "welcome_background_en";
                break;
        }

        File backgroundFile = new File(backgroundPath);
        // A missing path or a directory keeps the layout's default background; a decoding error is
        // printed and also leaves the default in place.
        if (backgroundFile.isFile() && backgroundFile.exists()) {
            try {
                BitmapDrawable backgroundDrawable = new BitmapDrawable(backgroundPath);
                welecomeLayout.setBackgroundDrawable(backgroundDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void init() {

        Global global = Global.getInstance();

        // 启动本地检测服务
        Intent localService = new Intent();
        // The service is started through an implicit intent that names only this action string,
        // before the configuration is loaded.
        localService.setAction("com.priviren.xcloud.service.LocalInspectService");
        startService(localService);

        // 从Preferences加载全局配置信息，其中包含了登录信息
        global.loadGlobalConfigFromPref(this);

        // This reads login state that loadGlobalConfigFromPref has just filled. All three
        // conditions must hold, and a user who is already online skips the network check, the
        // cache clearing and auto-login.
        if (global.isLogin() && null != global.getUser() && global.getUser().isOnline()) {
            Log.d("xCloud", "用户已经在线，直接跳转到主界面");
            gotoMainActivity();
        } else {

            // 检测网络有效性
            NetworkType networkType = NetWorkUtil.getConnctedNetworkType(this);
            // The network type is stored globally because logic reads it later, possibly after the
            // shortcut dialog has closed.
            global.setNetworkType(networkType);
            // Cache clearing happens only on Wi-Fi and runs on its own thread, alongside the rest
            // of the start-up.
            if (networkType == NetworkType.NETWORK_TYPE_WIFI) {
                clearCache();
            }

            // Both dialog buttons dismiss the dialog, so the dismiss listener runs logic whether
            // or not the user adds the shortcut.
            if (global.isFirstRun()) {
                isCanContinue = false;

                createShortcut(this, WelcomeActivity.this.getClass().getName(), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        logic();
                    }
                });
            } else {
                logic();
            }
        }
    }

    private void logic() {
        Global global = Global.getInstance();

        // With no user saved from an earlier login, the guide screen opens after 1000 ms.
        final User user = userSqliteHelper.getLastLoginUser();
        if (null == user) {
            // 跳转到飞行界面
            gotoGuideFlyActivity(1000);
        } else {

            // 获取用户的配置信息
            Setting setting = settingSqLiteHelper.getSettingById(user.getId());
            // This is the first launch for this user: a default Setting is saved under the user's
            // id, so the next launch finds it.
            if (null == setting) {
                setting = SettingUtil.newDefaultSetting();
                setting.setId(user.getId()); // 设置id
                settingSqLiteHelper.saveSetting(setting);
            }

            // 把Setting加入到全局
            global.setSetting(setting);

            // 网络无效的提示信息
            if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                // This toast is only a notice; with no network the check below fails, so the flow
                // falls through to the tourist login.
                Toast.makeText(this, R.string.network_not_available_tip, Toast.LENGTH_SHORT).show();
            }

            // Auto-login needs both a network and remember-login; otherwise the user logs in as a
            // tourist and the main screen opens after 2000 ms.
            if (global.getNetworkType() != NetworkType.NETWORK_TYPE_NONE && setting.isRememberLogin()) {

                Toast.makeText(this, R.string.login_auto_logging_on, Toast.LENGTH_SHORT).show();

                // 如果网络不可用，直接登录游客
                if (global.getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                    Toast.makeText(this, R.string.login_auto_failed, Toast.LENGTH_SHORT).show();

                    // 游客登录
                    ConnectionUtil.touristLogin(this);

                    gotoMainActivity();
                } else {

                    // Login runs off the UI thread, and the result is posted back with
                    // runOnUiThread because the toasts and the activity start need the UI thread.
                    new Thread() {

                        @Override
                        public void run() {
                            // 执行自动登录
                            ConnectionUtil.login(WelcomeActivity.this, user.getUserName(), user.getPassword(),
                                    new OnUserLoginEndListener() {

                                        @Override
                                        public void onUserLoginEnd(final LoginResult loginResult, User user) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // No free time gives a long toast and a tourist
                                                    // login; any other failure gives a short toast and a
                                                    // tourist login; success without a connection gives
                                                    // only a long toast; success with a connection shows
                                                    // nothing.
                                                    if (LoginResult.FAILED_NO_FREE_TIME == loginResult) {
                                                        Toast.makeText(WelcomeActivity.this,
                                                                R.string.login_failed_pc_no_free_time_tip,
                                                                Toast.LENGTH_LONG).show();

                                                        // 执行登录到游客
                                                        ConnectionUtil.touristLogin(WelcomeActivity.this);

                                                    } else if (LoginResult.SUCCESS != loginResult) {
                                                        Toast.makeText(WelcomeActivity.this, R.string.login_auto_failed,
                                                                Toast.LENGTH_SHORT).show();

                                                        // 执行登录到游客
                                                        ConnectionUtil.touristLogin(WelcomeActivity.this);

                                                    } else if (LoginResult.SUCCESS == loginResult
                                                            && !Global.getInstance().isConnected()) {
                                                        Toast.makeText(WelcomeActivity.this,
                                                                R.string.login_success_no_connected_tip,
                                                                Toast.LENGTH_LONG).show();

                                                    }

                                                    // Every login result ends on the main screen.
                                                    gotoMainActivity();
                                                }
                                            });
                                        }
                                    });
                        }
                    }.start();
                }
            } else {
                // 游客登录
                ConnectionUtil.touristLogin(this);
                gotoMainActivity(2000);
            }
        }

    }

    /**
     * Deletes the files in the cache directory if it exists, then empties the cache table; any
     * exception is printed, and the helper is closed in finally.
     */
    private void clearCache() {
        new Thread() {
            @Override
            public void run() {
                Log.d("xCloud", "后台开始清理缓存文件");

                CacheFileSqliteHelper cacheFileSqliteHelper = null;
                try {
                    String cachePath = FileUtil.getSDCardPath() + File.separator + "/xCloud/.cache";
                    File file = new File(cachePath);
                    if (file.exists()) {
                        // 清理cache目录
                        boolean result = FileUtil.delAllFile(cachePath);
                        Log.d("xCloud", "清理缓存文件结果：" + result);
                    }

                    // 清理缓存数据库
                    cacheFileSqliteHelper = new CacheFileSqliteHelper(WelcomeActivity.this);
                    cacheFileSqliteHelper.deleteAll();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The helper is still null if an exception occurred before it was constructed.
                    if (null != cacheFileSqliteHelper) {
                        cacheFileSqliteHelper.close();
                    }
                }

                Log.d("xCloud", "缓存文件清理完毕");
            }
        }.start();
    }

    /**
     * TimerTask runs on the timer's own thread, so starting the activity is posted to the UI
     * thread, and cancel() drops the task after its single run.
     */
    private void gotoMainActivity(int delayTime) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                });
                cancel();
            }
        }, delayTime);
    }

    /**
     * This immediate variant adds show=showPC when connected; the delayed variant never adds that
     * extra.
     */
    private void gotoMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);

        if (Global.getInstance().isConnected()) {
            mainIntent.putExtra("show", "showPC");
        }

        startActivity(mainIntent);
        finish();
    }

    @SuppressWarnings("unused")
    private void gotoLoginActivity() {
        Intent loginItent = new Intent(this, LoginActivity.class);
        startActivity(loginItent);
        finish();
    }

    /**
     * Returns without showing anything for a null context or an empty class name, and in that case
     * the dismiss listener never runs.
     */
    private void createShortcut(final Activity context, final String cls,
            final DialogInterface.OnDismissListener onDismissListener) {
        if (null == context || TextUtils.isEmpty(cls)) {
            return;
        }

        AlertDialogExp.Builder builder = new AlertDialogExp.Builder(context);
        builder.setTitle(R.string.create_short_cut_title);
        builder.setMessage(R.string.create_short_cut_tip);
        builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Adds a shortcut that launches the class named by cls, which the caller passes as
                // this activity's class name.
                SystemUtil.addShortcut(context, cls);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialogExp dialog = builder.create();
        if (null != onDismissListener) {
            // The listener is attached before show, so it fires however the dialog is dismissed.
            dialog.setOnDismissListener(onDismissListener);
        }

        if (null != context && !isFinishing()) {
            dialog.show();
        }
    }

    private void gotoGuideFlyActivity(int delayTime) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Intent guideItent = new Intent(WelcomeActivity.this, GuideFlyActivity.class);
                        // The guide screen receives the action "1" on its intent.
                        guideItent.setAction("1");
                        startActivity(guideItent);
                        finish();
                    }
                });
                cancel();
            }
        }, delayTime);
    }

    @Override
    public void onBackPressed() {
        // Pressing back twice within 3000 ms exits the app; the scheduled task sets the counter
        // back to 0 when the window ends.
        if (0 == pressBackKeyTimer) {
            Toast.makeText(this, R.string.global_exit_tip, Toast.LENGTH_SHORT).show();
            pressBackKeyTimer++;
            exitTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    pressBackKeyTimer = 0;
                    cancel();
                }
            }, 3000);
        } else {
            SystemUtil.exitSystem(this);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The user helper is closed only if it is still open; the setting helper is closed
        // unconditionally.
        if (!userSqliteHelper.isClosed()) {
            userSqliteHelper.close();
        }

        settingSqLiteHelper.close();
    }

}
