/*
 * Asks a server for the newest app version, prompts the user, downloads the APK with progress
 * shown in an ongoing notification, and installs it only when package name, version and signature
 * match the running app. isLatestVersion stores the server's "version", "text" and "down" values
 * in static fields, which showUpdateDialog and updateApp read later, so a check must come first.
 * downloadApk is set while a download runs and cleared by the listener. Server addresses come from
 * system properties; when one is unset, that check or statistic is skipped.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.interfaces.OnUpdateEndListener;
import com.priviren.xcloud.type.CompareResult;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.CheckServerInfoUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.NotificationUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionUpdater {
    public static final int DOWNLOAD_COMPLETE = 0;
    public static final int HTTP_ERROR = 1;
    /**
     * Holds the keys "version", "text" and "down" from the last server reply, or null when the
     * request failed.
     */
    private static Map<String, Object> latestVersion;
    /**
     * Server version after VersionUtil.formatVersion, compared with formatted installed and
     * downloaded versions.
     */
    private static String latestVersionCode;
    public static boolean downloadApk = false;
    /**
     * 设置项：统计服务器的地址（如 http://host:port），未设置时不发送统计
     */
    public static final String PROPERTY_STATISTIC_SERVER = "xcloud.statistic.server";

    public static synchronized VersionStatus isLatestVersion(Context context) {
        String latestVersion = getLatestVersion();
        VersionStatus result;

        if (TextUtils.isEmpty(latestVersion)) {
            result = VersionStatus.NETWORK_ERROR;
        } else {
            try {
                latestVersionCode = VersionUtil.formatVersion(latestVersion);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // A version string that can't be formatted counts as up to date, so the user sees
                // no prompt and no error toast.
                return VersionStatus.IS_LATEST_STATUS;
            }

            int appVersionCode = VersionUtil.getVersionCode(context);
            String appVersion = VersionUtil.formatVersion(appVersionCode);

            XLog.d("xCloud", "latest code:\t " + latestVersionCode);

            CompareResult compare_result = VersionUtil.compareVersion(appVersion, latestVersionCode);

            if (compare_result == CompareResult.LESS_THAN) {
                boolean isRight = isRightUrl();
                if (!isRight) {
                    result = VersionStatus.IS_LATEST_STATUS;
                } else {
                    result = VersionStatus.NEED_UPDATE_STATUS;
                }
            } else {
                result = VersionStatus.IS_LATEST_STATUS;
            }
        }

        return result;
    }

    /**
     * Returns true only when "down" is present, non-empty and, after trimming, passes
     * URLUtil.isNetworkUrl.
     */
    private static boolean isRightUrl() {
        boolean result = false;

        if ((latestVersion != null) && !latestVersion.isEmpty() && latestVersion.containsKey("down")) {
            String httpUrl = (String) latestVersion.get("down");
            if (!TextUtils.isEmpty(httpUrl) && URLUtil.isNetworkUrl(httpUrl.trim())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Each call makes a new request and replaces latestVersion, so calling it again also refreshes
     * the download URL and notes.
     */
    private static String getLatestVersion() {
        latestVersion = getLatestVersionInfo();
        if ((latestVersion != null) && !latestVersion.isEmpty()) {
            return (String) latestVersion.get("version");
        } else {
            return null;
        }
    }

    /**
     * Expects an outer JSON object whose "data" field is a string holding a second JSON object
     * with "text", "version" and "down". Any exception, such as a null reply reaching trim, a
     * missing key or malformed JSON, is logged and gives null, which isLatestVersion reports as
     * NETWORK_ERROR.
     */
    private static Map<String, Object> getLatestVersionInfo() {
        Map<String, Object> version = new HashMap<String, Object>();

        try {
            Language lan = SystemUtil.getSystemLanguage(Language.EN);
            String param_lan;
            // The system language, defaulting to EN, maps to the "L" parameter: ZH to "cn", TW to
            // "tw", anything else to "en".
            switch (lan) {
            case ZH:
                param_lan = "cn";
                break;
            case TW:
                param_lan = "tw";
                break;
            default:
                param_lan = "en";
                break;
            }

            // 升级服务器的地址来自设置项，未设置时不检查
            String server = System.getProperty(CheckServerInfoUtil.PROPERTY_UPDATE_SERVER);
            if (TextUtils.isEmpty(server)) {
                return null;
            }
            String url = server + "/app/update-nan.html";
            Map<String, String> params = new HashMap<String, String>();
            params.put("L", param_lan);
            String json = HttpUtil.httpGet(url, params);
            json = json.trim();

            JSONObject jsonObj = new JSONObject(json);
            String httpUrl = jsonObj.getString("data");

            JSONObject obj = new JSONObject(httpUrl);

            String versionMemo = obj.getString("text");
            String versionCode = obj.getString("version");
            String downUrl = obj.getString("down");

            version.put("version", versionCode);
            version.put("text", versionMemo);
            version.put("down", downUrl);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            XLog.d("xCloud", "get latest version error." + e.getClass().getName());
        }
        return null;
    }

    /**
     * Needs latestVersion filled by a prior successful isLatestVersion, and casts context to
     * Activity, so callers pass an Activity. Confirming runs updateApp on a new thread because it
     * does file and network work; the cancel button only dismisses the dialog.
     */
    public static void showUpdateDialog(final Context context, final OnUpdateEndListener onUpdateEndListener) {
        if ((context == null) || (onUpdateEndListener == null)) {
            return;
        }

        XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
        String versionMemo = (String) latestVersion.get("text");
        String versionCodeStr = (String) latestVersion.get("version");
        final String versionCode = VersionUtil.formatVersion(versionCodeStr);

        // The release notes from "text" are appended on a new line only when present.
        if (TextUtils.isEmpty(versionMemo)) {
            builder.setMessage(context.getResources().getString(R.string.app_update_msg, versionCode));
        } else {
            String message = context.getResources().getString(R.string.app_update_msg, versionCode);
            message = message + "\n" + versionMemo;
            builder.setMessage(message);
        }

        builder.setTitle(R.string.app_update_title);

        builder.setPositiveButton(R.string.app_update_ok_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new Thread() {
                    public void run() {
                        updateApp(context, onUpdateEndListener);
                    }
                }.start();
            }
        });

        builder.setNegativeButton(R.string.app_update_cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Skipped when the Activity is finishing, since showing a dialog on it would fail.
        if (context != null && !((Activity) context).isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Confirming calls onUpdateEnd(true), which for VersionUpdateManager clears the download flag
     * and the finished check thread.
     */
    public static void showDefaultDialog(Context context, final OnUpdateEndListener onUpdateEndListener) {
        if ((context == null) || (onUpdateEndListener == null)) {
            return;
        }
        XAlertDialog.Builder builder = new XAlertDialog.Builder(context);

        builder.setMessage(R.string.app_is_latest_msg);

        builder.setTitle(R.string.app_update_title);

        builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onUpdateEndListener.onUpdateEnd(true);
            }
        });

        if (context != null && !((Activity) context).isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Reuses a saved APK when it passes the package, version and signature checks; otherwise
     * deletes it and downloads a new copy to a temp file.
     */
    static void updateApp(final Context context, final OnUpdateEndListener onUpdateEndListener) {
        final File fileReal = new File(FileUtil.getSDCardPath() + File.separator + FileConstant.FILE_ROOT_SAVE_PATH
                + File.separator + "xCloud.apk");
        boolean download = false;
        // Reuse an already downloaded APK if it matches the latest version
        if (SystemUtil.isAvailablyAPK(context, fileReal.getAbsolutePath())) {
            PackageInfo packageInfo = SystemUtil.getAPKPackageInfo(context, fileReal.getAbsolutePath());
            int versionCode = packageInfo.versionCode;
            String version = VersionUtil.formatVersion(versionCode);
            CompareResult compare_result = VersionUtil.compareVersion(version, latestVersionCode);

            // A file is installed only if all three hold: same package name, version EQUALS
            // latestVersionCode, and matching signatures.
            if (packageInfo != null && packageInfo.packageName.equals(context.getPackageName())
                    && compare_result == CompareResult.EQUALS
                    && hasSameSignature(context, fileReal.getAbsolutePath())) {
                installApkFile(fileReal, context);
            } else {
                fileReal.delete();
                download = true;
            }
        } else {
            fileReal.delete();
            download = true;
        }

        if (download) {
            String notice = context.getResources().getString(R.string.notifycation_update_app_title);
            String noticeMsg = context.getResources().getString(R.string.notifycation_update_app_msg);

            final NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = R.drawable.icon_notification;
            CharSequence tickerText = notice;
            long when = System.currentTimeMillis();

            // The ongoing flag keeps the notification from being swiped away during the download;
            // id 3 is the one VersionUpdateManager removes when the update ends.
            final Notification notification = new Notification(icon, tickerText, when);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentView = new RemoteViews(context.getPackageName(), R.layout.update_app_notification_layout);
            notification.contentView.setTextViewText(R.id.text, noticeMsg);
            // Progress starts at 0 of 100 until the first throttled callback sets the real file
            // length as the maximum.
            notification.contentView.setProgressBar(R.id.progressBar, 100, 0, false);
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;

            notificationManager.notify(3, notification);

            String url = (String) latestVersion.get("down");

            // Set before the download starts so a repeated defaultUpdateApp only shows the
            // "loading" toast.
            downloadApk = true;

            // The temp name ends with the version from a fresh getLatestVersion call, which is
            // another request to the server.
            File fileTemp = new File(FileUtil.getSDCardPath() + File.separator + FileConstant.FILE_TEMP_PATH
                    + File.separator + "xCloud.apk" + ".temp." + getLatestVersion());

            if (Global.getInstance().isConnected()) {
                NotificationUtil.showMessageNotify(context.getApplicationContext(),
                        context.getResources().getString(com.priviren.xcloud.dragoneyelib.R.string.app_name),
                                context.getString(R.string.xcloud_begin_update_notification_text), 3,
                                false, false, R.drawable.icon_notification);
            }

            HttpUtil.downloadFileAsyn(url, fileTemp.getAbsolutePath(), false, true, new HttpUtil.OnDownloadFileListener() {
                final long interval = 500;
                long lastNotifyTime = System.currentTimeMillis();

                @Override
                public void onDownloadingFile(String url, long fileLen, long downloadLen) {
                    long currentTime = System.currentTimeMillis();
                    // Throttle progress notification updates
                    if (currentTime - lastNotifyTime >= interval) {
                        // Lengths are cast to int for RemoteViews. With the 500 ms interval,
                        // callbacks at 200 ms and 450 ms after the last update are skipped and one
                        // at 510 ms updates the bar.
                        notification.contentView.setProgressBar(R.id.progressBar, (int) fileLen, (int) downloadLen,
                                false);
                        notificationManager.notify(3, notification);
                        lastNotifyTime = currentTime;
                    }
                }

                @Override
                public void onDownloadFileStop(String url, File file, long downLoadedLen) {
                    onUpdateEndListener.onUpdateEnd(false);
                }

                @Override
                public void onDownloadFileStart(String url, File file, long fileLen) {

                }

                @Override
                public void onDownloadFileFinish(String url, File file) {
                    // An old file is removed first so the downloaded temp file can be renamed to
                    // the fixed name.
                    if (fileReal.exists()) {
                        fileReal.delete();
                    }

                    file.renameTo(fileReal);

                    // The finish statistic is sent before verification, so it is posted even if
                    // the file is later deleted.
                    sendUpdateFinish(context, String.valueOf(VersionUpdater.latestVersionCode));

                    if (fileReal.exists()) {
                        PackageInfo packageInfo = SystemUtil.getAPKPackageInfo(context, fileReal.getAbsolutePath());
                        latestVersionCode = VersionUtil.formatVersion(latestVersionCode);
                        CompareResult compare_result = null;
                        if (packageInfo != null) {
                            int versionCode = packageInfo.versionCode;
                            String version = VersionUtil.formatVersion(versionCode);
                            compare_result = VersionUtil.compareVersion(version, latestVersionCode);
                        }

                        if (packageInfo != null && packageInfo.packageName.equals(context.getPackageName())
                                && compare_result == CompareResult.EQUALS
                                && hasSameSignature(context, fileReal.getAbsolutePath())) {
                            installApkFile(fileReal, context);
                        } else {
                            // A download that fails any check is deleted rather than installed.
                            fileReal.delete();
                        }
                    }
                    // Reports success whether the APK was installed or deleted, so only stopped or
                    // failed downloads show the failure toast.
                    onUpdateEndListener.onUpdateEnd(true);
                }

                @Override
                public void onDownloadError(String url) {
                    onUpdateEndListener.onUpdateEnd(false);
                }
            });
        }
    }

    /**
     * False when either package has no signatures or the archive has none; otherwise Arrays.equals
     * compares element by element, so count and order must match.
     */
    private static boolean hasSameSignature(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null || archive.signatures == null
                    || installed.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void installApkFile(File f, Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets the installer start from a non-Activity context such as the download
        // callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Runs an automatic check, which shows UI only when an update is found.
     */
    public synchronized static void autoUpdateApp(Activity cnt) {
        if (cnt != null) {
            VersionUpdateManager manager = new VersionUpdateManager(cnt);
            manager.defaultUpdateApp(true);
        }
    }

    /**
     * Posts the version, channel and "nan" platform on a new thread; skipped when the statistic
     * server property is unset, and errors are only logged.
     */
    public static void sendUpdateFinish(final Context context, final String versionCode) {
        if (context == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String server = System.getProperty(PROPERTY_STATISTIC_SERVER);
                    if (TextUtils.isEmpty(server)) {
                        return;
                    }
                    String url = server + "/app/accessStatistic.html";
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("version", versionCode);
                    params.put("access", Global.getInstance().getChannelType().getValue());
                    params.put("platform", "nan");
                    HttpUtil.httpPost(url, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    XLog.d("xCloud", "send reply error." + e.getClass().getName());
                }

            }
        }).start();

    }

    public enum VersionStatus {
        IS_LATEST_STATUS, NEED_UPDATE_STATUS, NETWORK_ERROR
    }

}
