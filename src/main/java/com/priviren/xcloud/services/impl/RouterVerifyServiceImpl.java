/*
 * Authenticates the app against the router of the currently connected device and keeps the result
 * in a process-wide flag until that device disconnects. startVerifyRouterUser is the entry point.
 * It returns at once if the flag is already set. Otherwise it tries the logged-in user's
 * credentials silently, and on an authentication rejection it falls back through verifyByDevice to
 * stored device credentials or the "root" account. verifyRouterUser runs the check on a background
 * thread and handles the result on the activity's UI thread, where it may save credentials, show a
 * toast, or open showRouterAuthenticationDialog; that dialog's confirm button calls
 * verifyRouterUser again.
 */
package com.priviren.xcloud.services.impl;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.RouterConstant;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.database.DeviceSqliteHelper;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.services.BaseService;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.XLog;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

public class RouterVerifyServiceImpl implements BaseService {

    /**
     * The one background check thread. verifyRouterUser starts a new one only when this is null or
     * has finished, so a call made while a check is running does nothing and never invokes its
     * callback.
     */
    Thread routerAuthenticationThread;
    /**
     * Shown while a check runs. Any copy still showing is dismissed before a new one replaces it,
     * and again when the result arrives.
     */
    XProgressDialog routerAuthenticationProgressDialog;
    /**
     * The last manual-credential dialog. A new one is built only when this is null or no longer
     * showing, so repeated failures never stack dialogs.
     */
    XAlertDialog authenticationDialog;

    private Global global = Global.getInstance();

    public interface CallBackVerifyRouterUser {
        void call(RouterResponseType routerResponseType);
    }

    private static RouterVerifyServiceImpl instance;

    /**
     * The first creation also registers the static disconnect listener with Global, so that
     * listener is registered only once per process.
     */
    public static synchronized RouterVerifyServiceImpl getInstance() {
        if (instance == null) {
            instance = new RouterVerifyServiceImpl();
            Global.getInstance().registerOnDeviceConnectChangedListener(onDeviceConnectChangedListener);
        }
        return instance;
    }

    /**
     * Set from the UI-thread result handler and cleared by the disconnect listener; volatile makes
     * each write visible to reads on other threads.
     */
    private volatile boolean isAuthenticate = false;

    public boolean isAuthenticate() {
        return isAuthenticate;
    }

    /**
     * Called from onDeviceDisconnect, so after a disconnect the next startVerifyRouterUser
     * performs a fresh check.
     */
    void disableAuthenticate() {
        isAuthenticate = false;
    }

    /**
     * layoutId, userNameId and passwordId are the dialog layout and its two EditText ids, passed
     * along only for the case where a manual dialog is needed. When there is no connection, the
     * callback gets FAILED immediately.
     */
    public void startVerifyRouterUser(final Activity activity, final CallBackVerifyRouterUser callbackRouterVerifyUser, int layoutId,
            int userNameId, int passwordId) {
        if (isAuthenticate) {
            if (callbackRouterVerifyUser != null) {
                callbackRouterVerifyUser.call(RouterResponseType.SUCCESS);
            }
        } else if (global.isConnected()) {
            if (global.isLogin()) {
                String routerUserName = global.getUser().getUserName();
                // The account password is sent DES-encrypted through ConnectionUtil. The dialog
                // path encrypts the typed password the same way.
                String routerPassword = ConnectionUtil.getDesEncrypt(global.getUser().getPassword());
                // Silent attempt: the three false flags mean no dialog, no toast and no saving of
                // these credentials onto the device record.
                verifyRouterUser(activity, routerUserName, routerPassword, new CallBackVerifyRouterUser() {

                    @Override
                    public void call(RouterResponseType routerResponseType) {
                        // Only an authentication rejection moves on to device credentials. Any
                        // other result, including SUCCESS, goes straight to the caller.
                        if (routerResponseType == RouterResponseType.FAILED_AUTHENTICATION) {
                            verifyByDevice(activity, callbackRouterVerifyUser, layoutId, userNameId, passwordId);

                        } else {
                            if (callbackRouterVerifyUser != null) {
                                callbackRouterVerifyUser.call(routerResponseType);
                            }
                        }
                    }
                }, layoutId, userNameId, passwordId, false, false, false);
            } else {
                verifyByDevice(activity, callbackRouterVerifyUser, layoutId, userNameId, passwordId);
            }
        } else {
            if (callbackRouterVerifyUser != null) {
                callbackRouterVerifyUser.call(RouterResponseType.FAILED);
            }
        }
    }

    /**
     * Picks credentials in order: the connected device in memory, then the SQLite row stored under
     * the last login device key, then "root" with the default password. It verifies with every
     * flag true, so a failure shows a tip and the dialog, and a success is saved.
     */
    private void verifyByDevice(final Activity activity, final CallBackVerifyRouterUser callbackVerifyRouterUser, int layoutId,
            int userNameId, int passwordId) {
        String routerUserName = null;
        String routerPassword = null;

        Device curPCDevice = global.getCurConnectedDevice();
        if (curPCDevice != null && !TextUtils.isEmpty(curPCDevice.getDeviceUserName())
                && !TextUtils.isEmpty(curPCDevice.getDevicePassword())) {
            routerUserName = curPCDevice.getDeviceUserName();
            routerPassword = curPCDevice.getDevicePassword();
        } else {
            DeviceSqliteHelper pcDeviceSqliteHelper = null;
            // Database errors are swallowed, which leaves both values null so the default
            // credentials are used below.
            try {
                pcDeviceSqliteHelper = new DeviceSqliteHelper(activity);
                Device savedPCDevice = pcDeviceSqliteHelper.getByKey(global.getLastLoginDeviceKey());
                if (savedPCDevice != null) {
                    routerUserName = savedPCDevice.getDeviceUserName();
                    routerPassword = savedPCDevice.getDevicePassword();
                }
            } catch (Exception e) {
            } finally {
                if (pcDeviceSqliteHelper != null) {
                    pcDeviceSqliteHelper.close();
                }
            }
        }

        // Both values are replaced together. For example, a stored user name with an empty
        // password becomes "root" plus the default password, never a mix of the two.
        if (TextUtils.isEmpty(routerUserName) || TextUtils.isEmpty(routerPassword)) {
            routerUserName = "root";
            routerPassword = RouterConstant.ROUTER_DEFAULT_PASSOWRD;
        }

        verifyRouterUser(activity, routerUserName, routerPassword, callbackVerifyRouterUser, layoutId, userNameId, passwordId, true,
                true, true);

    }

    /**
     * When there is no connected device nothing is started and the callback is never called.
     */
    private synchronized void verifyRouterUser(final Activity activity, final String routerUserName, final String routerPassword,
            final CallBackVerifyRouterUser callbackVerifyRouterUser, int layoutId, int userNameId, int passwordId,
            final boolean isShowDialog, final boolean isShowTip, final boolean isSaveData) {
        if (routerAuthenticationThread == null || !routerAuthenticationThread.isAlive()) {
            final Device curPCDevice = global.getCurConnectedDevice();
            if (curPCDevice != null) {
                if (routerAuthenticationProgressDialog != null && routerAuthenticationProgressDialog.isShowing()) {
                    routerAuthenticationProgressDialog.dismiss();
                }
                routerAuthenticationProgressDialog = XProgressDialog.show(activity,
                        activity.getString(R.string.router_manager_authenticating));

                routerAuthenticationThread = new Thread() {
                    @Override
                    public void run() {
                        // The router call blocks, so it runs on this thread rather than the UI
                        // thread.
                        RouterManger routerManger = RouterManger.getInstance(activity);
                        final RouterResponseType responseType = routerManger.authentication(curPCDevice.getKey(), routerUserName,
                                routerPassword);

                        // Dialogs, toasts and the callback all touch UI, so the result is handled
                        // on the activity's UI thread.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (routerAuthenticationProgressDialog != null && routerAuthenticationProgressDialog.isShowing()) {
                                    routerAuthenticationProgressDialog.dismiss();
                                }
                                XLog.d("认证路由器responseType：" + String.valueOf(responseType));
                                DeviceSqliteHelper pcDeviceSqliteHelper = null;
                                switch (responseType) {
                                // The caller's callback runs before isAuthenticate is set and
                                // before saving. Code inside that callback therefore still reads
                                // isAuthenticate as false.
                                case SUCCESS:
                                    if (callbackVerifyRouterUser != null) {
                                        callbackVerifyRouterUser.call(responseType);
                                    }

                                    if (instance != null) {
                                        instance.isAuthenticate = true;
                                    }

                                    // Also writes the credentials into the in-memory curPCDevice,
                                    // so the next verifyByDevice takes them from its first branch
                                    // without reading the database.
                                    if (isSaveData) {
                                        try {
                                            pcDeviceSqliteHelper = new DeviceSqliteHelper(activity);
                                            curPCDevice.setDeviceUserName(routerUserName);
                                            curPCDevice.setDevicePassword(routerPassword);
                                            if (pcDeviceSqliteHelper.hasData(curPCDevice.getKey())) {
                                                pcDeviceSqliteHelper.update(curPCDevice);
                                            } else {
                                                pcDeviceSqliteHelper.save(curPCDevice);
                                            }
                                        } catch (Exception e) {

                                        } finally {
                                            if (pcDeviceSqliteHelper != null) {
                                                pcDeviceSqliteHelper.close();
                                            }
                                        }
                                    }
                                    break;
                                case FAILED_AUTHENTICATION:

                                    // Only the default-credential case differs, by showing its own
                                    // tip text; the dialog handling is the same in both branches.
                                    if ("root".equals(routerUserName) && RouterConstant.ROUTER_DEFAULT_PASSOWRD.equals(routerPassword)) {
                                        if (isShowTip) {
                                            XToast.showToast(R.string.router_manager_authentication_default_error_tip, Toast.LENGTH_SHORT);
                                        }
                                        if (isShowDialog) {
                                            showRouterAuthenticationDialog(activity, callbackVerifyRouterUser, layoutId, userNameId,
                                                    passwordId);
                                        }
                                    } else {
                                        if (isShowTip) {
                                            XToast.showToast(R.string.router_manager_authentication_error_tip, Toast.LENGTH_SHORT);
                                        }
                                        if (isShowDialog) {
                                            showRouterAuthenticationDialog(activity, callbackVerifyRouterUser, layoutId, userNameId,
                                                    passwordId);
                                        }
                                    }
                                    // When the dialog is shown, the caller's callback is deferred
                                    // to it. The negative button gives FAILED_AUTHENTICATION, a
                                    // cancel gives FAILED, and confirm gives the result of a new
                                    // check.
                                    if (!isShowDialog) {
                                        if (callbackVerifyRouterUser != null) {
                                            callbackVerifyRouterUser.call(responseType);
                                        }
                                    }

                                    break;
                                // Any other response is passed to the caller unchanged and shown
                                // with a generic failure toast.
                                default:
                                    if (callbackVerifyRouterUser != null) {
                                        callbackVerifyRouterUser.call(responseType);
                                    }

                                    XToast.showToast(R.string.router_manager_authentication_failed_tip, Toast.LENGTH_SHORT);
                                    break;
                                }
                            }
                        });
                    }
                };
                routerAuthenticationThread.start();

            }
        }
    }

    /**
     * Builds a credential dialog from the caller's layout. Each exit from the dialog ends in
     * exactly one callback path.
     */
    private void showRouterAuthenticationDialog(final Activity activity, final CallBackVerifyRouterUser callbackVerifyRouterUser,
            int layoutId, int userNameId, int passwordId) {
        if (authenticationDialog == null || !authenticationDialog.isShowing()) {
            View dialogView = activity.getLayoutInflater().inflate(layoutId, null);

            final EditText userNameET = (EditText) dialogView.findViewById(userNameId);
            final EditText passwordET = (EditText) dialogView.findViewById(passwordId);
            // Prefilled with the same "root" account the fallback uses, with focus on the password
            // field.
            userNameET.setText("root");
            passwordET.requestFocus();
            XAlertDialog.Builder builder = new XAlertDialog.Builder(activity);
            builder.setTitle(R.string.router_manager_authentication_dialog_title);
            builder.setContentView(dialogView);
            // The buttons dismiss the dialog themselves, so confirming with an empty field keeps
            // it open and only moves focus to that field.
            builder.setAutoDismiss(false);
            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callbackVerifyRouterUser != null) {
                        callbackVerifyRouterUser.call(RouterResponseType.FAILED_AUTHENTICATION);
                    }
                }

            });

            builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String userName = userNameET.getText().toString();
                    String password = passwordET.getText().toString();

                    if (TextUtils.isEmpty(userName)) {
                        userNameET.requestFocus();
                    } else if (TextUtils.isEmpty(password)) {
                        passwordET.requestFocus();
                    } else {
                        dialog.dismiss();
                        // A new check with all flags true reopens this dialog on another
                        // rejection. The user loops here until success, cancel or a different
                        // response.
                        verifyRouterUser(activity, userName, ConnectionUtil.getDesEncrypt(password), callbackVerifyRouterUser, layoutId,
                                userNameId, passwordId, true, true, true);
                    }
                }
            });

            authenticationDialog = builder.create();
            // A back-press or outside-touch cancel reports FAILED, unlike the negative button,
            // which reports FAILED_AUTHENTICATION.
            authenticationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callbackVerifyRouterUser != null) {
                        callbackVerifyRouterUser.call(RouterResponseType.FAILED);
                    }
                }
            });
            authenticationDialog.show();
        }
    }

    /**
     * Static so getInstance can register it before any instance state exists. Only a disconnect
     * matters here.
     */
    private static OnDeviceConnectChangedListener onDeviceConnectChangedListener = new OnDeviceConnectChangedListener() {

        @Override
        public void onDeviceDisconnect() {
            if (instance != null) {
                instance.disableAuthenticate();
            }
        }

        @Override
        public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
        }
    };
}
