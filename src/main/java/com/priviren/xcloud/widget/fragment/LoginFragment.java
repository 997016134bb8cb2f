/*
 * Runs the account screen: a login and register form while no user is logged in, and after login a
 * list of the user's PC devices plus the connected device's disk usage. Click and list callbacks
 * check input on the UI thread. They then hand network work (login, registration, password
 * retrieval, device refresh, device connection and logout) to short-lived threads, which post
 * results back through mHandler or runOnUiThread. Login and connection state live in the Global
 * singleton. The callbacks onLogin, onUnLogin, onPCConnected and onPCDisconnect react to changes
 * by rerunning the refresh methods that switch which views are visible.
 */
package com.priviren.xcloud.widget.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.UserConstant;
import com.priviren.xcloud.database.PCDeviceConnectedWithUserSqliteHelper;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.database.SettingSqLiteHelper;
import com.priviren.xcloud.database.SyncDeviceSqLiteHelper;
import com.priviren.xcloud.database.UserSqliteHelper;
import com.priviren.xcloud.domain.DevDiskInfo;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.PCDevice.PCDeviceConnectStatus;
import com.priviren.xcloud.domain.PCDevice.PCDeviceOnlineStatus;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.domain.UserPayInfo;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.AutoCompleteTextViewExp;
import com.priviren.xcloud.expandwidget.HelpDialog;
import com.priviren.xcloud.expandwidget.ProgressDialogExp;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.expandwidget.slidingmenu.lib.app.SlidingActivityBase;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnFragmentVisibleChangedListener;
import com.priviren.xcloud.interfaces.OnLoginSessionChangedListener;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.interfaces.OnUserLoginEndListener;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.LoginResult;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.type.RegisterUserResult;
import com.priviren.xcloud.type.RetrievePasswordResult;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.PasswordUtils;
import com.priviren.xcloud.util.SettingUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.activity.RegistrationAgreementActivity;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.priviren.xcloud.widget.adapter.OnlineDeviceAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginFragment extends Fragment implements OnFragmentVisibleChangedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, 
        AdapterView.OnItemClickListener, OnLoginSessionChangedListener, OnPCConnectChangedListener {
    /**
     * Static, so its entries outlive view recreation and are shared by every instance. The adapter
     * built in initOnlieDevice receives this same list object. The display-status methods read it
     * to choose between the device list and the empty panel.
     */
    private static List<PCDevice> onlineDeviceList = new ArrayList<PCDevice>();
    
    /**
     * Set once onShow has started its single automatic refresh of an empty list. The logout button
     * resets it, so the next login gets another automatic refresh.
     */
    private boolean isAutoAlreadyRefreshDeviceList = false;
    /**
     * True between onShow and onHide. showHelpDialog does nothing while it is false, so the guide
     * never opens on a hidden fragment.
     */
    private boolean isShow = false;
    /**
     * Set on the UI thread when a refresh starts and cleared in the block the refresh thread posts
     * back. It is volatile so code running inside posted runnables reads the current value. While
     * it is true the list area stays visible and the refresh button spins.
     */
    private volatile boolean isRefreshingDevice = false;
    
    /**
     * Opened in onCreateView and closed in onDestroy. userSqliteHelper and syncDeviceSqLiteHelper
     * are also read from LoginThread, and pcDeviceConnectedWithUserSqliteHelper from the refresh
     * thread.
     */
    private UserSqliteHelper userSqliteHelper;
    private SettingSqLiteHelper settingSqLiteHelper;
    private SyncDeviceSqLiteHelper syncDeviceSqLiteHelper;
    private PCDeviceSqliteHelper pcDeviceSqliteHelper;
    private PCDeviceConnectedWithUserSqliteHelper pcDeviceConnectedWithUserSqliteHelper;
    
    private Global global;
    /**
     * Created in onCreateView on the UI thread, so every runnable posted to it runs on the UI
     * thread. Worker threads use it whenever they need to touch views.
     */
    private Handler mHandler;

    /**
     * Each of these is replaced only when the previous one is null or no longer alive, so a second
     * tap while a request is running starts nothing new.
     */
    private LoginThread loginThread;
    private RegisterThread registerThread;
    private RetrievePasswordThread retrievePasswordThread;
    
    private View loginRegisterLayout;
    private TextView loginForgetPasswordTextView;
    private RadioButton loginRadioButton;
    private RadioButton registerRadioButton;
    
    private View loginContent;
    private AutoCompleteTextViewExp loginUserNameEditText;
    private AutoCompleteTextViewExp.EmailAdapter<String> loginUserNameEditTextAdapter;
    
    private EditText loginPasswordEditText;
    private ImageButton loginUserNameClearBtn;
    private ImageButton loginPasswordClearBtn;
    private Button loginButton;
    /**
     * Kept so a second tap on the forgot-password link does not open a second dialog, and so
     * RetrievePasswordThread can close it after a final answer.
     */
    private AlertDialogExp retrievePwdDialog;
    
    private View registerContent;
    private AutoCompleteTextViewExp registerUserNameEditText;
    private EditText registerPasswordEditText;
    private ImageButton registerUserNameClearBtn;
    private ImageButton registerPasswordClearBtn;
    private Button registerButton;
    private TextView agreementTextView;
    private CheckBox agreementCheckBox;
    
    private View onlineDeviceLayout;
    private View onlineDeviceContent;
    private View noOnlineDeviceContent;
    
    private View curConnectedDeviceInfoContent;
    private TextView curConnectedDeviceName;
    private TextView curConnectedDeviceSpacePercent;
    private TextView curConnectedDeviceSpace;
    private TextView curConnectedDeviceSpaceWord;
    private ProgressBar curConnectedDeviceProgressBar;
    private ImageButton curConnectedDeviceSpaceShareBtn;
    private TextView connectTipTitle;
    
    private Button logoutButton;
    private ImageButton deviceRefreshButton;
    private Button noDeviceRefreshButton;
    private Animation refreshDeviceAnimation;
    
    private TextView curUserNameTextView;
    private ImageView devTypeImageView;
    private ListView onlineDeviceListView;
    private OnlineDeviceAdapter onlineDeviceAdapter;
    
    /**
     * One progress dialog shared by login, registration and password retrieval. Each caller
     * creates it only if none is showing, and the matching result handler dismisses it.
     */
    private ProgressDialog loadingDialog;
    
    /**
     * refreshDeviceThread limits refreshDeviceList to one run at a time. connectThread limits
     * device connection in onItemClick to one at a time and also blocks logOut while a connection
     * is in progress.
     */
    private Thread refreshDeviceThread;
    private Thread connectThread;
    
    /**
     * Created lazily by showHelpDialog and dismissed in onHide.
     */
    HelpDialog helpDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Both radio buttons route to the same refresh, which reads only loginRadioButton's state, so
     * the result is the same whichever one fired. The agreement box enables the register button,
     * and onClick checks the box again before registering.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.loginRadioButton:
                refreshLoginRegisterSwitcherDisplayStatus();
                break;
            case R.id.registerRadioButton:
                refreshLoginRegisterSwitcherDisplayStatus();
                break;
            case R.id.agreementCheckBox:
                if (isChecked) {
                    registerButton.setEnabled(true);
                } else {
                    registerButton.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Also clears the password. The user-name text watcher would clear it too once the
            // name is empty.
            case R.id.loginUserNameClearBtn:
                loginUserNameEditText.setText("");
                loginPasswordEditText.setText("");
                loginUserNameEditText.requestFocus();
                break;
            case R.id.loginPasswordClearBtn:
                loginPasswordEditText.setText("");
                loginPasswordEditText.requestFocus();
                break;
            case R.id.loginForgetPasswordTextView:
                // A new dialog is built only when none is showing. setAutoDismiss(false) keeps it
                // open after Confirm, so a rejected email can be corrected in place.
                // RetrievePasswordThread closes it on success or when the daily limit is reached.
                if (retrievePwdDialog == null || !retrievePwdDialog.isShowing()) {
                    AlertDialogExp.Builder builder = new AlertDialogExp.Builder(getActivity());
                    retrievePwdDialog = builder.setAutoDismiss(false)
                            .setEditMode().setTitle(R.string.retrieve_password_title).setPositiveButton(R.string.global_confirm,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialogExp retrievePEmailDialog = (AlertDialogExp)dialog;
                                    String email = retrievePEmailDialog.getEditText().getText().toString().trim();
                                    if (TextUtils.isEmpty(email)) {
                                        ToastExp.makeText(getActivity(), R.string.login_username_not_be_none, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    email = email.toLowerCase();
                                    // The loading dialog is created only if none is showing and
                                    // cannot be cancelled by the user, so it stays until the
                                    // retrieval result handler dismisses it.
                                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                                        loadingDialog = ProgressDialogExp.show(getActivity(), "", getActivity().getResources().getString(R.string.login_taking_back));
                                        loadingDialog.setCancelable(false);
                                    }
                                    // While an earlier retrieval thread is still running, Confirm
                                    // only keeps the loading dialog up and sends no second
                                    // request.
                                    if (retrievePasswordThread == null || !retrievePasswordThread.isAlive()) {
                                        retrievePasswordThread = new RetrievePasswordThread(email);
                                        retrievePasswordThread.start();
                                    }
                                }
                            }).setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    retrievePwdDialog.show(); 
                }
                break;
            case R.id.loginButton:
                // Login is refused without an available SD card. This check runs before the field
                // checks, so its toast takes priority over field errors.
                if (!FileUtil.isAvaiableSDCard()) {
                    ToastExp.makeText(getActivity(), R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                String userName = loginUserNameEditText.getText().toString().trim();
                String password = loginPasswordEditText.getText().toString().trim();
                // With no network the request is never started. doFailed offers a retry dialog
                // whose retry button taps this button again and repeats every check.
                if (checkLoginInfo(userName, password)) {
                    if(Global.getInstance().getNetworkType() == NetworkType.NETWORK_TYPE_NONE) {
                        String message = getString(R.string.login_network_error_tip);
                        doFailed(message, true);
                    } else {
                        // The dialog cannot be cancelled by the user, so it stays until
                        // LoginThread's result handler dismisses it on the UI thread.
                        if (loadingDialog == null || !loadingDialog.isShowing()) {
                            loadingDialog = ProgressDialogExp.show(getActivity(), "", getActivity().getResources().getString(R.string.login_logging_on));
                            loadingDialog.setCancelable(false);
                        }
                        if (loginThread == null || !loginThread.isAlive()) {
                            loginThread = new LoginThread(userName, password);
                            loginThread.start();
                        }
                        // The keyboard is hidden only after valid input has started a request. On
                        // a validation failure it stays open so the field can be fixed.
                        SystemUtil.hideSoftInputMethod(getActivity());
                    }
                }
                break;
            // Before logging out, the current user's name is put back in the login field and both
            // password fields are cleared, so the form shown afterwards asks for the password
            // again. The suggestion list is rebuilt from the database and the constant tips.
            case R.id.logoutButton:
                if (global.getUser() != null) {
                    loginUserNameEditText.setText(global.getUser().getUserName());
                }
                loginPasswordEditText.setText("");
                registerPasswordEditText.setText("");
                isAutoAlreadyRefreshDeviceList = false;
                loginUserNameEditTextAdapter.clear();
                loginUserNameEditTextAdapter.addAll(getLoginUserNameTipList());
                logOut();
                break;
            case R.id.curConnectedDeviceSpaceShareBtn:
                // Sharing needs an authenticated connection and known disk info. Otherwise the tap
                // does nothing.
                if (global.isConnected() && global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_AUTHENTICATION) {
                    PCDevice curPCDevice = global.getCurPCDevice();
                    if (curPCDevice != null && curPCDevice.getDevDiskInfo() != null) {
                        // diskSize is in GB, so multiplying by 1.073741824E09 gives bytes; for
                        // example, 2.0 becomes 2147483648. The cast to long drops any fraction of
                        // a byte.
                        long totalSpace = (long)(curPCDevice.getDevDiskInfo().getDiskSize() * 1.073741824E09);
                        
                        Intent intent = new Intent(getActivity(), ShareActivity.class);
                        intent.putExtra("text", getActivity().getString(R.string.online_device_connected_device_space_share, FileUtil.formateFileSizeUnit(totalSpace, 0)));
                        getActivity().startActivity(intent);
                    }
                }
                break;
            case R.id.deviceRefreshButton:
                refreshDeviceList(true);
                break;
            case R.id.noDeviceRefreshButton:
                refreshDeviceList(true);
                break;
            case R.id.registerUserNameClearBtn:
                registerUserNameEditText.setText("");
                registerPasswordEditText.setText("");
                registerUserNameEditText.requestFocus();
                break;
            case R.id.registerPasswordClearBtn:
                registerPasswordEditText.setText("");
                registerPasswordEditText.requestFocus();
                break;
            case R.id.agreementTextView:
                startActivity(new Intent(getActivity(), RegistrationAgreementActivity.class));
                break;
            case R.id.registerButton:
                // Registration checks run in this order: agreement box, SD card, then the field
                // rules. Each failure shows a toast and returns without starting anything.
                if (!agreementCheckBox.isChecked()) {
                    ToastExp.makeText(getActivity(), R.string.accede_agreement_of_xcloud_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FileUtil.isAvaiableSDCard()) {
                    ToastExp.makeText(getActivity(), R.string.welcome_sdcard_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reuses the userName and password locals declared in the login case, here
                // reassigned from the register fields.
                userName = registerUserNameEditText.getText().toString().trim();
                password = registerPasswordEditText.getText().toString().trim();
                if (checkRegisterInfo(userName, password)) {
                    if (loadingDialog == null || !loadingDialog.isShowing()) {
                        loadingDialog = ProgressDialogExp.show(getActivity(), "", getActivity().getResources().getString(R.string.login_registration));
                        loadingDialog.setCancelable(false);
                    }
                    if (registerThread == null || !registerThread.isAlive()) {
                        registerThread = new RegisterThread(userName, password);
                        registerThread.start();
                    }
                    SystemUtil.hideSoftInputMethod(getActivity());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Database helpers are kept across view recreations and rebuilt only when null or closed;
        // settingSqLiteHelper is only null-checked. All five are closed in onDestroy.
        this.global = Global.getInstance();
        this.mHandler = new Handler();
        
        if (userSqliteHelper == null || userSqliteHelper.isClosed()) {
            userSqliteHelper = new UserSqliteHelper(getActivity());
        }
        if (settingSqLiteHelper == null) {
            settingSqLiteHelper = new SettingSqLiteHelper(getActivity());
        }
        if (syncDeviceSqLiteHelper == null || syncDeviceSqLiteHelper.isClosed()) {
            syncDeviceSqLiteHelper = new SyncDeviceSqLiteHelper(getActivity());
        }
        if (pcDeviceSqliteHelper == null || pcDeviceSqliteHelper.isClosed()) {
            pcDeviceSqliteHelper = new PCDeviceSqliteHelper(getActivity());
        }
        if (pcDeviceConnectedWithUserSqliteHelper == null || pcDeviceConnectedWithUserSqliteHelper.isClosed()) {
            pcDeviceConnectedWithUserSqliteHelper = new PCDeviceConnectedWithUserSqliteHelper(getActivity());
        }
        
        // The two init calls must bind the views before the refresh methods run, because those
        // methods dereference the view fields without null checks.
        View layout = inflater.inflate(R.layout.login_register_layout, null);
        initLoginRegister(layout);
        initOnlieDevice(layout);
        
        // Sets the first visibility from Global's current state.
        // refreshHasOnlineDeviceDisplayStatus queues its work on the UI thread; the other three
        // apply at once.
        refreshOnlineDeviceLoginDisplayStatus();
        refreshLoginRegisterSwitcherDisplayStatus();
        refreshHasOnlineDeviceDisplayStatus();
        refreshHasConnetedDeviceDisplayStatus();
        return layout;
    }

    @Override
    public void onDestroy() {
        // Closes the helpers this fragment keeps in fields. The helper that getCurUserDeviceList
        // opens for itself is closed in that method's finally block.
        if (userSqliteHelper != null) {
            userSqliteHelper.close();
        }
        if (settingSqLiteHelper != null) {
            settingSqLiteHelper.close();
        }
        if (syncDeviceSqLiteHelper != null) {
            syncDeviceSqLiteHelper.close();
        }
        if (pcDeviceSqliteHelper != null) {
            pcDeviceSqliteHelper.close();
        }
        if (pcDeviceConnectedWithUserSqliteHelper != null) {
            pcDeviceConnectedWithUserSqliteHelper.close();
        }
        
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHide() {
        // Dismissing here and clearing isShow stops the selection guide from staying up, or
        // opening again, while the fragment is hidden.
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        
        this.isShow = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside the adapter are ignored. A device is offered for connection only if it
        // is ONLINE and its key differs from the current device's key. With no current device
        // curKey is null, equals returns false, and any online device qualifies. Nothing happens
        // while a connection thread is still running.
        if (position < 0 || position >= onlineDeviceAdapter.getCount()) {
            return;
        }
        final PCDevice pcDevice = (PCDevice)onlineDeviceAdapter.getItem(position);
        if (pcDevice != null && (connectThread == null || !connectThread.isAlive())) {
            String curKey = global.getCurPCDevice() != null ? global.getCurPCDevice().getKey() : null;
            if (pcDevice != null && pcDevice.getStatus() == PCDeviceOnlineStatus.ONLINE && !pcDevice.getKey().equals(curKey)) {
                AlertDialogExp.Builder builder = new AlertDialogExp.Builder(getActivity());
                builder.setTitle(pcDevice.getName());
                builder.setMessage(R.string.connection_connect_device_tip);
                builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is marked CONNETING and redrawn before the thread starts,
                        // giving immediate feedback. onPCDisconnect leaves this state alone.
                        pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNETING);
                        onlineDeviceAdapter.notifyDataSetChanged();
                        
                        connectThread = new Thread () {
                            @Override
                            public void run() {
                                // LAN devices and WAN devices use different ConnectionUtil calls.
                                // Both receive the logged-in user's name and stored password and
                                // return a User on success or null on failure.
                                final User user = pcDevice.isLanDevice() ? ConnectionUtil.userConnectLANDevice(getActivity(), 
                                        Global.getInstance().getUser().getUserName(), Global.getInstance().getUser().getPassword(), pcDevice) :
                                            ConnectionUtil.userConnectWANDevice(getActivity(), Global.getInstance().getUser().getUserName(), Global.getInstance().getUser().getPassword(), pcDevice);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success every entry in the shared list is first set
                                        // to DISCONNECT, then the chosen one to CONNECTED, so it
                                        // is the only entry shown as connected. On failure only
                                        // the chosen entry is reset and a failure toast appears.
                                        if (user != null) {
                                            for (PCDevice device : onlineDeviceList) {
                                                device.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
                                            }
                                            pcDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
                                            
                                            StringBuilder message = new StringBuilder(getString(R.string.connection_connect_success_tip));
                                            ToastExp.makeText(getActivity(), message.toString(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            pcDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
                                            ToastExp.makeText(getActivity(), R.string.connection_connect_failed_tip, Toast.LENGTH_SHORT).show();
                                        }
                                        onlineDeviceAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        };
                        connectThread.start();
                    }
                });
                builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                // The confirm dialog is shown only while the host activity exists and is not
                // finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public void onLogin(User oldUser, User newUser) {
        // The work is moved to the UI thread because these refreshes touch views. The device list
        // is reloaded with failure toasts enabled.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshOnlineDeviceLoginDisplayStatus();
                refreshHasOnlineDeviceDisplayStatus();
                refreshCurUserName();
                refreshDeviceList(true);
            }
        });
    }
    
    @Override
    public void onPCConnected(final PCDevice curConnectedPCDevice, boolean isLimitSpeed) {
        // Skipped when the fragment has no activity. If the shared list is empty, a full refresh
        // without toasts fills it. Otherwise entries are marked by key: with keys A, B and C and A
        // connected, A becomes CONNECTED while B and C become DISCONNECT.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshHasConnetedDeviceDisplayStatus();
                    refreshHasOnlineDeviceDisplayStatus();
                    refreshPayStatus();
                    
                    if (onlineDeviceList == null || onlineDeviceList.isEmpty()) {
                        refreshDeviceList(false);
                    } else {
                        for (PCDevice device : onlineDeviceList) {
                            if (device.getKey().equals(curConnectedPCDevice.getKey())) {
                                device.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
                            } else {
                                device.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
                            }
                        }
                        onlineDeviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    
    @Override
    public void onPCDisconnect() {
        // Entries in CONNETING keep that state, so a connection still in progress is not shown as
        // failed. Every other entry becomes DISCONNECT.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPayStatus();
                    refreshHasConnetedDeviceDisplayStatus();
                    
                    for (PCDevice device : onlineDeviceList) {
                        if (device.getConnectStatus() != PCDeviceConnectStatus.CONNETING) {
                            device.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
                        }
                    }
                    onlineDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reapplies the login/list switch, the active tab and the device panel on every resume, so
        // changes made while paused show up.
        refreshOnlineDeviceLoginDisplayStatus();
        refreshLoginRegisterSwitcherDisplayStatus();
        refreshHasOnlineDeviceDisplayStatus();
        super.onResume();
    }

    @Override
    public void onShow() {
        // Marks the fragment visible first so the help dialog is allowed to appear. The first show
        // with an empty list starts one automatic refresh, whose completion block tries the help
        // dialog. Otherwise the help dialog is tried right away.
        this.isShow = true;
        refreshOnlineDeviceLoginDisplayStatus();
        refreshLoginRegisterSwitcherDisplayStatus();
        refreshHasOnlineDeviceDisplayStatus();
        if (!isAutoAlreadyRefreshDeviceList && (onlineDeviceList == null || onlineDeviceList.isEmpty())) {
            refreshDeviceList(true);
            isAutoAlreadyRefreshDeviceList = true;
        } else {
            showHelpDialog();
        }
    }

    @Override
    public void onUnLogin(User oldUser, User newUser) {
        // With no one logged in, refreshDeviceList only empties the shared list and redraws the
        // adapter. refreshOnlineDeviceLoginDisplayStatus brings the login form back.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshOnlineDeviceLoginDisplayStatus();
                refreshLoginRegisterSwitcherDisplayStatus();
                refreshCurUserName();
                refreshDeviceList(false);
            }
        });
    }
    
    /**
     * Checks in order: empty user name, empty password, then a length of 6 to 50 inclusive. The
     * length check applies only when PasswordUtils does not report the password as already
     * encrypted. For example, "abc12" (5 characters) fails with the formatted range message, while
     * "abc123" passes. Each failure shows its own toast and returns false.
     */
    private boolean checkLoginInfo(String userName, String password) {
        boolean result = false;
        if (TextUtils.isEmpty(userName)) {
            ToastExp.makeText(getActivity(), R.string.login_username_not_be_none, Toast.LENGTH_LONG).show();
            result = false;
        } else if (TextUtils.isEmpty(password)) {
            ToastExp.makeText(getActivity(), R.string.login_password_not_be_none, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (!PasswordUtils.isEncryptionPassword(password)) {
            userName.toLowerCase();
            if (password.length() < 6 || password.length() > 50) {
                String message = String.format(getString(R.string.login_password_invalid), 6, 50);
                ToastExp.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                result = false;
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Same first two checks as checkLoginInfo, but the 6 to 50 length rule always applies, even to
     * a password that PasswordUtils would report as encrypted. The password comes from a trimmed
     * EditText, so reading its length before the empty check cannot hit null.
     */
    private boolean checkRegisterInfo(String userName, String password) {
        boolean result = false;
        int pwdLength = password.length();
        if (TextUtils.isEmpty(userName)) {
            ToastExp.makeText(getActivity(), R.string.login_username_not_be_none, Toast.LENGTH_LONG).show();
            result = false;
        } else if (TextUtils.isEmpty(password)) {
            ToastExp.makeText(getActivity(), R.string.login_password_not_be_none, Toast.LENGTH_SHORT).show();
            result = false;
        } else if (pwdLength < 6
                || pwdLength > 50) {
            String message = String.format(getActivity().getResources().getString(R.string.login_password_invalid), 
                    6, 50);
            ToastExp.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * With isRetry, the message appears in a dialog whose retry button taps loginButton, running
     * the whole login path again with the current field values. The dialog is skipped if the
     * activity is gone or finishing. Without isRetry a short toast is shown instead.
     */
    private void doFailed(String message, boolean isRetry) {
        if (isRetry) {
            AlertDialogExp.Builder builder = new AlertDialogExp.Builder(getActivity());
            builder.setTitle(R.string.dialog_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.login_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loginButton.performClick();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                builder.create().show();
            }
        } else {
            ToastExp.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Runs on the refresh thread and builds the device list for the logged-in user. Steps:
     * reconnect to the server, merge the server's online list into the devices stored for this
     * user, save the merged rows, scan the LAN, let LAN entries replace merged entries with the
     * same key, then mark the connected device. Returns an empty list when there is no user or the
     * user is a tourist.
     */
    private List<PCDevice> getCurUserDeviceList(boolean isShowToastIfFailed) {
        List<PCDevice> resultList = new ArrayList<PCDevice>();
        PCDeviceSqliteHelper pcDeviceSqliteHelper = null;
        try {
            // A separate helper is opened here and closed in finally, independent of the field
            // with the same name.
            pcDeviceSqliteHelper = new PCDeviceSqliteHelper(getActivity());

            User user = global.getUser();
            if (user != null && !global.isTourist()) {
                // Stored devices linked to this user name. These entries are updated below and
                // form the base of the result.
                List<PCDevice> onlineDeviceAndUserContactList = pcDeviceConnectedWithUserSqliteHelper.getPCDeviceByUserName(global.getUser().getUserName());
                // Inside this method, onlineDeviceList means this local server list, not the
                // static field.
                List<PCDevice> onlineDeviceList = null;
                boolean isGetOnlineDeviceListSuccess = false;

                LoginResult loginResult = ConnectionUtil.connectServer(getActivity().getApplicationContext(), user.getUserName(), user.getPassword());
                // Any login result other than SUCCESS or FAILED_NO_DEVICE is treated as a failed
                // server fetch. Every stored device gets an empty IP, port 0 and OFFLINE, and
                // isGetOnlineDeviceListSuccess stays false.
                if (!(loginResult == LoginResult.SUCCESS || loginResult == LoginResult.FAILED_NO_DEVICE)) {
                    for (PCDevice onlineDeviceAndUserContactDevice : onlineDeviceAndUserContactList) {
                        onlineDeviceAndUserContactDevice.setIp("");
                        onlineDeviceAndUserContactDevice.setPort(0);
                        onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                    }
                } else {
                    onlineDeviceList = ConnectionUtil.getDeviceList();
                    if (onlineDeviceList != null && !onlineDeviceList.isEmpty()) {
                        isGetOnlineDeviceListSuccess = true;
                        for (PCDevice onlineDeviceAndUserContactDevice : onlineDeviceAndUserContactList) {
                            if (onlineDeviceList.isEmpty()) {
                                onlineDeviceAndUserContactDevice.setIp("");
                                onlineDeviceAndUserContactDevice.setPort(0);
                                onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                            } else {
                                // Stored entries are matched to server entries by key. A match
                                // copies IP and port and sets ONLINE. A stored name of "unknow" is
                                // replaced by the server's name unless that name is "unknow" too.
                                // A stored entry with no match goes OFFLINE with an empty IP and
                                // port 0.
                                boolean isFindEqualDevice = false;
                                for (PCDevice onlineDevice : onlineDeviceList) {
                                    if (onlineDeviceAndUserContactDevice.getKey().equals(onlineDevice.getKey())) {
                                        isFindEqualDevice = true;
                                        if ("unknow".equals(onlineDeviceAndUserContactDevice.getName()) && !"unknow".equals(onlineDevice.getName())) {
                                            onlineDeviceAndUserContactDevice.setName(onlineDevice.getName());
                                        }
                                        onlineDeviceAndUserContactDevice.setIp(onlineDevice.getIp());
                                        onlineDeviceAndUserContactDevice.setPort(onlineDevice.getPort());
                                        onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                                        break;
                                    }
                                }
                                if (!isFindEqualDevice) {
                                    onlineDeviceAndUserContactDevice.setIp("");
                                    onlineDeviceAndUserContactDevice.setPort(0);
                                    onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                                }
                            }
                        }

                        // Server devices with no stored counterpart are appended as ONLINE, and
                        // contains keeps a device from being added twice. For example, stored A
                        // and B with server A and C give A online, B offline, and C appended as
                        // online.
                        List<PCDevice> onlineDeviceAdds = new ArrayList<PCDevice>();
                        for (PCDevice onlineDevice : onlineDeviceList) {
                            boolean isNeedRemove = false;
                            for (PCDevice onlineDeviceAndUserContactDevice : onlineDeviceAndUserContactList) {
                                if (onlineDevice.getKey().equals(onlineDeviceAndUserContactDevice.getKey())) {
                                    isNeedRemove = true;
                                    break;
                                }
                            }
                            if (isNeedRemove) {
                                // 是批准设备
                            } else {
                                // 是非批准设备，数据库里没有
                                onlineDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                                if (!onlineDeviceAdds.contains(onlineDevice)) {
                                    onlineDeviceAdds.add(onlineDevice);
                                }
                            }
                        }
                        onlineDeviceAndUserContactList.addAll(onlineDeviceAdds);
                    } else {
                        // 已登录但在线设备列表为空（没有在线设备）
                        for (PCDevice onlineDeviceAndUserContactDevice : onlineDeviceAndUserContactList) {
                            onlineDeviceAndUserContactDevice.setIp("");
                            onlineDeviceAndUserContactDevice.setPort(0);
                            onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.OFFLINE);
                        }
                        // An empty or null server list still counts as a successful fetch, so it
                        // raises no failure toast.
                        isGetOnlineDeviceListSuccess = true;
                    }
                }
                // Every merged entry, appended ones included, is written back through update
                // before LAN filtering. LAN-only devices are never written here.
                for (PCDevice onlineDeviceAndUserContactDevice : onlineDeviceAndUserContactList) {
                    pcDeviceSqliteHelper.update(onlineDeviceAndUserContactDevice);
                }

                // 筛选出局域网匹配设备，并剔除公网、内网重复设备
                List<PCDevice> lanDevices = getLanDeviceList();
                Log.d("xCloud", "获取在线设备，正在筛选公网、内网重复设备");
                // Any merged entry with the same key as a LAN device is removed, so the LAN entry
                // is kept. Continuing the example, a LAN scan that finds C leaves A and B from the
                // merge, followed by the LAN entry for C.
                for (PCDevice lanDevice : lanDevices) {
                    for (Iterator<PCDevice> it = onlineDeviceAndUserContactList.iterator();it.hasNext();) {
                        PCDevice onlineDevice = it.next();
                        if (lanDevice.getKey().equals(onlineDevice.getKey())) {
                            it.remove();
                        }
                    }
                }
                
                resultList.addAll(onlineDeviceAndUserContactList);
                resultList.addAll(lanDevices);

                // Connection state comes from Global. Only an entry whose key equals the current
                // device's key, while connected, becomes ONLINE and CONNECTED. Every other entry
                // becomes DISCONNECT and keeps its online status.
                String curKey = global.getCurPCDevice() != null ? global.getCurPCDevice().getKey() : null;
                for (PCDevice onlineDeviceAndUserContactDevice : resultList) {
                    if (global.isConnected() && onlineDeviceAndUserContactDevice.getKey().equals(curKey)) {
                        onlineDeviceAndUserContactDevice.setStatus(PCDeviceOnlineStatus.ONLINE);
                        onlineDeviceAndUserContactDevice.setConnectStatus(PCDeviceConnectStatus.CONNECTED);
                    } else {
                        onlineDeviceAndUserContactDevice.setConnectStatus(PCDeviceConnectStatus.DISCONNECT);
                    }
                }

                // The failure toast needs all three conditions: no server list fetched, no LAN
                // devices, and the caller's flag. It is posted to mHandler because this code runs
                // on the refresh thread.
                if (!isGetOnlineDeviceListSuccess && lanDevices.isEmpty() && isShowToastIfFailed) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastExp.makeText(getActivity(), R.string.device_manager_refresh_device_failed_tip, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception is printed and whatever resultList holds at that point is returned.
            // The finally block still closes the local helper.
            e.printStackTrace();
        } finally {
            if (pcDeviceSqliteHelper != null) {
                pcDeviceSqliteHelper.close();
            }
        }
        return resultList;
    }

    /**
     * @return 当前登录用户在内网中匹配到的设备列表
     */
    private List<PCDevice> getLanDeviceList() {
        List<PCDevice> devList = new ArrayList<PCDevice>();
        // The LAN scan runs only on Wi-Fi, and only with a user and an attached activity. Every
        // other case returns an empty list, never null.
        if(Global.getInstance().getNetworkType() == NetworkType.NETWORK_TYPE_WIFI) {
            Log.d("xCloud", "获取在线设备，正在进行内网匹配扫描");
            User user = global.getUser();
            if (user != null && getActivity() != null) {
                List<PCDevice> lanDevices = ConnectionUtil.findLanDevice(getActivity(), user.getUserName(), user.getPassword(), false);
                if (lanDevices != null && !lanDevices.isEmpty()) {
                    Log.d("xCloud", "获取在线设备，扫描到内网匹配设备,个数：" + lanDevices.size());
                    devList.addAll(lanDevices);
                } else {
                    Log.d("xCloud", "获取在线设备，未扫描到内网匹配设备");
                }
            }
        } else {
            Log.d("xCloud", "获取在线设备，当前为非WIFI环境，不进行内网匹配扫描");
        }
        return devList;
    }
    
    /**
     * Builds the user-name suggestions: the names from getLastLoginUser(10) first, then every
     * entry of USER_NAME_TIP_ARRAYS. Duplicates are kept. If the database read throws, the list
     * built so far is returned.
     */
    private List<String> getLoginUserNameTipList() {
        List<String> tipList = new ArrayList<String>();
        try {
            List<User> lastUserList = userSqliteHelper.getLastLoginUser(10);
            if (lastUserList != null && !lastUserList.isEmpty()) {
                for (User user : lastUserList) {
                    tipList.add(user.getUserName());
                }
            }
            
            String[] nameTipArray = UserConstant.USER_NAME_TIP_ARRAYS;
            for (String name : nameTipArray) {
                tipList.add(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tipList;
    }
    
    /**
     * Binds the login and register views, fills them in, and wires their listeners. It must run
     * after onCreateView opens the helpers, because it reads the last user and that user's
     * settings.
     */
    private void initLoginRegister(View layout) {
        loginRegisterLayout = layout.findViewById(R.id.loginRegisterLayout);
        loginContent = layout.findViewById(R.id.loginContent);
        registerContent = layout.findViewById(R.id.registerContent);
        
        loginRadioButton = (RadioButton)layout.findViewById(R.id.loginRadioButton);
        registerRadioButton = (RadioButton)layout.findViewById(R.id.registerRadioButton);
        loginRadioButton.setOnCheckedChangeListener(this);
        registerRadioButton.setOnCheckedChangeListener(this);
        agreementCheckBox = (CheckBox)layout.findViewById(R.id.agreementCheckBox);
        agreementCheckBox.setOnCheckedChangeListener(this);
        
        loginUserNameClearBtn = (ImageButton)layout.findViewById(R.id.loginUserNameClearBtn);
        loginPasswordClearBtn = (ImageButton)layout.findViewById(R.id.loginPasswordClearBtn);
        loginUserNameClearBtn.setOnClickListener(this);
        loginPasswordClearBtn.setOnClickListener(this);
        
        loginUserNameEditText = (AutoCompleteTextViewExp)layout.findViewById(R.id.loginUserNameEditText);
        loginUserNameEditText.setDropDownBackgroundResource(R.drawable.auto_complete_textview_drop_down_bg);
        loginUserNameEditTextAdapter = new AutoCompleteTextViewExp.EmailAdapter<String>(getActivity(), R.layout.auto_complete_textview_layout, 
                getLoginUserNameTipList());
        loginUserNameEditText.setAdapter(loginUserNameEditTextAdapter);
        
        loginPasswordEditText = (EditText)layout.findViewById(R.id.loginPasswordEditText);
        // The last user's name is always filled in. The password is filled in only when that
        // user's setting has remember-login on.
        User user = userSqliteHelper.getLastLoginUser();
        if (user != null) {
            if (!TextUtils.isEmpty(user.getUserName())) {
                loginUserNameEditText.setText(user.getUserName());
            }
            Setting setting = settingSqLiteHelper.getSettingById(user.getId());
            if (setting != null && setting.isRememberLogin()) {
                // 以加密标记开头，登录时按已加密密码处理
                loginPasswordEditText.setText("$1$xcloud$" + user.getPassword());
            }
        }
        // These visibility checks run once by hand because the text watchers below are added after
        // the fields are filled in, so they do not fire for it.
        if (TextUtils.isEmpty(loginUserNameEditText.getText().toString())) {
            loginUserNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            loginUserNameClearBtn.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(loginPasswordEditText.getText().toString())) {
            loginPasswordClearBtn.setVisibility(View.INVISIBLE);
        } else {
            loginPasswordClearBtn.setVisibility(View.VISIBLE);
        }
        loginUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the user name also empties the password. Each clear button is shown
                // only while its field has text.
                if (TextUtils.isEmpty(loginUserNameEditText.getText().toString())) {
                    loginPasswordEditText.setText("");
                    loginUserNameClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    loginUserNameClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        loginUserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The action id is ignored: any IME action on the user name moves focus to the
                // password field, and the event is always consumed.
                loginPasswordEditText.setFocusable(true);
                loginPasswordEditText.requestFocus();
                return true;
            }
        });
        loginPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(loginPasswordEditText.getText().toString())) {
                    loginPasswordClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    loginPasswordClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        loginPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both branches tap loginButton, so any IME action on the password submits the
                // form through the same checks as a tap.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        loginButton.performClick();
                        break;
                    default:
                        loginButton.performClick();
                        break;
                }
                return true;
            }
        });
        
        registerUserNameClearBtn = (ImageButton)layout.findViewById(R.id.registerUserNameClearBtn);
        registerPasswordClearBtn = (ImageButton)layout.findViewById(R.id.registerPasswordClearBtn);
        registerUserNameClearBtn.setOnClickListener(this);
        registerPasswordClearBtn.setOnClickListener(this);
        
        registerUserNameEditText = (AutoCompleteTextViewExp)layout.findViewById(R.id.registerUserNameEditText);
        registerPasswordEditText = (EditText)layout.findViewById(R.id.registerPasswordEditText);
        // The register name is filled in with the device's Google Play account when one is
        // returned. The register suggestions come only from the constant tips, not from recent
        // users.
        String googleAccount = SystemUtil.getGooglePlayAccount(getActivity());
        if (!TextUtils.isEmpty(googleAccount)) {
            registerUserNameEditText.setText(googleAccount);
        }

        registerUserNameEditText.setDropDownBackgroundResource(R.drawable.auto_complete_textview_drop_down_bg);
        AutoCompleteTextViewExp.EmailAdapter<String> registerUsernameEditTextAdapter = new AutoCompleteTextViewExp.EmailAdapter<String>(getActivity(), R.layout.auto_complete_textview_layout, 
                UserConstant.USER_NAME_TIP_ARRAYS);
        registerUserNameEditText.setAdapter(registerUsernameEditTextAdapter);
        
        if (TextUtils.isEmpty(registerUserNameEditText.getText().toString())) {
            registerUserNameClearBtn.setVisibility(View.INVISIBLE);
        } else {
            registerUserNameClearBtn.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(registerPasswordEditText.getText().toString())) {
            registerPasswordClearBtn.setVisibility(View.INVISIBLE);
        } else {
            registerPasswordClearBtn.setVisibility(View.VISIBLE);
        }
        registerUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same pairing as the login form: an empty register name empties the register
                // password.
                if (TextUtils.isEmpty(registerUserNameEditText.getText().toString())) {
                    registerPasswordEditText.setText("");
                    registerUserNameClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    registerUserNameClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        registerUserNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                registerPasswordEditText.setFocusable(true);
                registerPasswordEditText.requestFocus();
                return true;
            }
        });
        registerPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(registerPasswordEditText.getText().toString())) {
                    registerPasswordClearBtn.setVisibility(View.INVISIBLE);
                } else {
                    registerPasswordClearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        registerPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any IME action on the register password taps registerButton, so the agreement,
                // SD card and field checks still apply.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        registerButton.performClick();
                        break;
                    default:
                        registerButton.performClick();
                        break;
                }
                return true;
            }
        });
        
        loginButton = (Button)layout.findViewById(R.id.loginButton);
        registerButton = (Button)layout.findViewById(R.id.registerButton);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginForgetPasswordTextView = (TextView)layout.findViewById(R.id.loginForgetPasswordTextView);
        loginForgetPasswordTextView.setOnClickListener(this);
        agreementTextView = (TextView)layout.findViewById(R.id.agreementTextView);
        agreementTextView.setOnClickListener(this);
        
        // setFlags replaces the paint's whole flag set, leaving only the underline flag on these
        // two links.
        this.loginForgetPasswordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.agreementTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void initOnlieDevice(View layout) {
        onlineDeviceLayout = layout.findViewById(R.id.onlineDeviceLayout);
        onlineDeviceContent = layout.findViewById(R.id.onlineDeviceContent);
        noOnlineDeviceContent = layout.findViewById(R.id.noOnlineDeviceContent);
        
        curConnectedDeviceInfoContent = layout.findViewById(R.id.curConnectedDeviceInfoContent);
        curConnectedDeviceName = (TextView)layout.findViewById(R.id.curConnectedDeviceName);
        curConnectedDeviceSpacePercent = (TextView)layout.findViewById(R.id.curConnectedDeviceSpacePercent);
        curConnectedDeviceSpace = (TextView)layout.findViewById(R.id.curConnectedDeviceSpace);
        curConnectedDeviceSpaceWord = (TextView)layout.findViewById(R.id.curConnectedDeviceSpaceWord);
        curConnectedDeviceProgressBar = (ProgressBar)layout.findViewById(R.id.curConnectedDeviceProgressBar);
        curConnectedDeviceSpaceShareBtn = (ImageButton)layout.findViewById(R.id.curConnectedDeviceSpaceShareBtn);
        curConnectedDeviceSpaceShareBtn.setOnClickListener(this);
        
        connectTipTitle = (TextView)layout.findViewById(R.id.connectTipTitle);
        
        curUserNameTextView = (TextView)layout.findViewById(R.id.curUserNameTextView);
        deviceRefreshButton = (ImageButton)layout.findViewById(R.id.deviceRefreshButton);
        deviceRefreshButton.setOnClickListener(this);
        noDeviceRefreshButton = (Button)layout.findViewById(R.id.noDeviceRefreshButton);
        noDeviceRefreshButton.setOnClickListener(this);
        // Spins the refresh button a full turn around its centre every 400 ms, repeating until
        // refrehHasDeviceRefreshButtonAnimOnUI clears it.
        refreshDeviceAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
        refreshDeviceAnimation.setDuration(400);
        refreshDeviceAnimation.setRepeatCount(Animation.INFINITE);
        
        logoutButton = (Button)layout.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(this);
        devTypeImageView = (ImageView)layout.findViewById(R.id.devTypeImageView);
        
        onlineDeviceListView = (ListView)layout.findViewById(R.id.onlineDeviceListView);
        // The adapter receives the static onlineDeviceList itself, so the adapter and the
        // display-status checks read the same list.
        onlineDeviceAdapter = new OnlineDeviceAdapter(getActivity(), onlineDeviceList, onlineDeviceListView);
        onlineDeviceListView.setAdapter(onlineDeviceAdapter);
        onlineDeviceListView.setOnItemClickListener(this);
    }
    
    /**
     * Refuses with a toast while a login, a reconnect or a device connection is in progress.
     * Otherwise a dialog the user cannot cancel stays up while a thread waits 500 ms, calls
     * unLogin, then polls every 50 ms until neither the upload nor the download queue is active.
     * Only then is the UI reset posted, so the dialog lasts as long as transfers run.
     */
    private void logOut() {
        if (!Global.getInstance().isLogining() && !Global.getInstance().isReconnecting()
                && (connectThread == null || !connectThread.isAlive())) {
            final ProgressDialog loginOutDialog = ProgressDialogExp.show(getActivity(), null, getString(R.string.logout_tip));
            loginOutDialog.setCancelable(false);
            
            new Thread() {
                public void run() {
                    try {// 增加等待时间，不要立马断开
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    ConnectionUtil.unLogin(getActivity());
                    while (UploadQueueManager.isUploading() || DownloadQueueManager.isDownloading()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loginOutDialog != null) {
                                if (loginOutDialog.isShowing()) {
                                    loginOutDialog.dismiss();
                                }
                            }
                            refreshOnlineDeviceLoginDisplayStatus();
                            
                            // Checking the login tab before refreshing the switcher makes the
                            // login form, not the register form, appear after logout.
                            loginRadioButton.setChecked(true);
                            refreshLoginRegisterSwitcherDisplayStatus();
                            
                        }
                    });
                };
            }.start();
        } else {
            ToastExp.makeText(getActivity(), R.string.login_cant_unlogin_tip, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void refrehHasDeviceRefreshButtonAnimOnUI() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads isRefreshingDevice when the runnable runs on the UI thread, not when
                    // it is queued. Starting always clears and resets first, so a repeated start
                    // restarts the spin instead of layering animations.
                    if (isRefreshingDevice) {
                        deviceRefreshButton.clearAnimation();
                        refreshDeviceAnimation.reset();
                        deviceRefreshButton.startAnimation(refreshDeviceAnimation);
                    } else {
                        deviceRefreshButton.clearAnimation();
                        refreshDeviceAnimation.reset();
                    }
                }
            });
        }
    }
    
    /**
     * Shows the user name when logged in and the tourist label otherwise, and refreshes the pay
     * badge each time.
     */
    private void refreshCurUserName() {
        if (global.isLogin()) {
            curUserNameTextView.setText(global.getUser().getUserName());
        } else {
            curUserNameTextView.setText(getActivity().getResources().getString(R.string.tourist));
        }
        refreshPayStatus();
    }
    
    /**
     * Synchronized and gated on refreshDeviceThread, so a call while a refresh runs is ignored.
     * With no login it only empties the shared list. Otherwise it marks the refresh as running,
     * shows the list area and the spinner, clears the adapter, and starts a thread that builds the
     * new list.
     */
    private synchronized void refreshDeviceList(final boolean isShowToastIfFailed) {
        if (refreshDeviceThread == null || !refreshDeviceThread.isAlive()) {
            if (!global.isLogin()) {
                onlineDeviceList.clear();
                onlineDeviceAdapter.notifyDataSetChanged();
            } else {
                this.isRefreshingDevice = true;
                refreshHasOnlineDeviceDisplayStatus();
                refrehHasDeviceRefreshButtonAnimOnUI();
                onlineDeviceAdapter.clearDataAndUpdateUI();
                refreshDeviceThread = new Thread() {
                    public void run() {
                        if (global.getUser() != null) {
                            List<PCDevice> deviceList = getCurUserDeviceList(isShowToastIfFailed);
                            List<PCDevice> onlineDevices = new ArrayList<PCDevice>();
                            List<PCDevice> offlineDevices = new ArrayList<PCDevice>();
                            
                            // The connected device's disk info is fetched on this thread before
                            // the completion block redraws the disk panel.
                            if (global.isConnected()) {
                                ConnectionUtil.getRemoteDevDiskSpaceInfoAndRefresh();
                            }
                            
                            // Only ONLINE devices are handed to the adapter, so stored devices
                            // that are offline are not listed.
                            for (PCDevice device : deviceList) {
                                if (device.getStatus() == PCDeviceOnlineStatus.ONLINE) {
                                    onlineDevices.add(device);
                                } else if (device.getStatus() == PCDeviceOnlineStatus.OFFLINE) {
                                    offlineDevices.add(device);
                                }
                            }
                            onlineDeviceAdapter.setDataAndUpdateUI(onlineDevices);
                            
                            // The completion block stops the spinner and updates both panels on
                            // the UI thread. It is the only place isRefreshingDevice is cleared.
                            // It also tries the help dialog, since the list may now have entries.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHasOnlineDeviceDisplayStatus();
                                    isRefreshingDevice = false;
                                    refrehHasDeviceRefreshButtonAnimOnUI();
                                    refreshHasConnetedDeviceDisplayStatus();
                                    refreshHasOnlineDeviceDisplayStatus();
                                    showHelpDialog();
                                }
                            });
                        }
                    };
                };
                refreshDeviceThread.start();
            }
        }
    }
    
    /**
     * Touches views directly, so it must be called on the UI thread. When connected, the connect
     * tip is hidden, and the disk panel is shown only for an authenticated connection whose disk
     * info passes the checks below. When not connected, the tip appears only if the shared list
     * has devices.
     */
    private void refreshHasConnetedDeviceDisplayStatus() {
        if (global.isConnected()) {
            connectTipTitle.setVisibility(View.INVISIBLE);
            
            PCDevice curPCDevice = global.getCurPCDevice();
            if (global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_AUTHENTICATION 
                    && curPCDevice != null) {
                curConnectedDeviceName.setText(curPCDevice.getName());
                
                DevDiskInfo devDiskInfo = curPCDevice.getDevDiskInfo();
                boolean devDiskInfoAvaiable = false;
                if (devDiskInfo != null) {
                    double usableSize = devDiskInfo.getUsableSize();
                    double diskSize = devDiskInfo.getDiskSize();
                    // 磁盘大小以 GB 为单位，换算为字节
                    long usableSpace = (long) (usableSize * 1.073741824E09);
                    long totalSpace = (long) (diskSize * 1.073741824E09);
                    // Disk info is used only if both sizes are positive, usable space does not
                    // exceed total, and the total converts to a non-zero byte count. Otherwise the
                    // panel is hidden.
                    if (usableSize > 0 && diskSize > 0 && usableSize <= diskSize
                            && totalSpace != 0) {
                        devDiskInfoAvaiable = true;
                        // Percent used is 100 minus the truncated usable share. For example,
                        // usable 30 and disk 120 give 30 / 120 * 100 = 25, so 75% is shown and set
                        // as progress out of 100.
                        int usedSpacePercent = 100 - (int) ((usableSize / diskSize) * 100);
                        
                        long usedSpace = totalSpace - usableSpace;
                        int swordUsedDeviceSpacePercent = 0; 
                        // The text figure is 99 when the total reaches 1099511627776 bytes, which
                        // a diskSize of 1024 produces. Otherwise it is usableSize / 1024 * 100,
                        // truncated: usableSize 300 gives 29. A result of 0 is raised to 1.
                        if (totalSpace >= 1099511627776L) {
                            swordUsedDeviceSpacePercent = 99;
                        } else {
                            swordUsedDeviceSpacePercent = (int) ((usableSize / 1024) * 100);
                        }
                        if (swordUsedDeviceSpacePercent == 0) {
                            swordUsedDeviceSpacePercent = 1;
                        }
                        
                        curConnectedDeviceProgressBar.setMax(100);
                        curConnectedDeviceProgressBar.setProgress(usedSpacePercent);
                        curConnectedDeviceSpacePercent.setText(usedSpacePercent +  "%");
                        
                        StringBuilder spaceInfo = new StringBuilder();
                        // Used bytes are total minus usable. Both values go through
                        // FileUtil.formateFileSizeUnit with 0 as the second argument and are shown
                        // as used/total.
                        spaceInfo.append(FileUtil.formateFileSizeUnit(usedSpace, 0)).append("/").append(FileUtil.formateFileSizeUnit(totalSpace, 0));
                        curConnectedDeviceSpace.setText(spaceInfo.toString());
                        curConnectedDeviceSpaceWord.setText(Html.fromHtml(getActivity().getString(R.string.online_device_connected_device_space_word, swordUsedDeviceSpacePercent + "%")));
                        
                        curConnectedDeviceInfoContent.setVisibility(View.VISIBLE);
                    }
                }
                if (!devDiskInfoAvaiable) {
                    curConnectedDeviceInfoContent.setVisibility(View.GONE);
                }
            } else {
                curConnectedDeviceInfoContent.setVisibility(View.GONE);
            }
        } else {
            if (!onlineDeviceList.isEmpty()) {
                connectTipTitle.setVisibility(View.VISIBLE);
            } else {
                connectTipTitle.setVisibility(View.INVISIBLE);
            }
            curConnectedDeviceInfoContent.setVisibility(View.GONE);
        }
    }
    
    /**
     * Chooses between the device list area and the no-device panel on the UI thread. The list area
     * is shown while a refresh runs, while an authenticated connection exists, or while the shared
     * list has entries; otherwise the empty panel is shown. Does nothing without an activity.
     */
    private void refreshHasOnlineDeviceDisplayStatus() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isRefreshingDevice) {
                        noOnlineDeviceContent.setVisibility(View.GONE);
                        onlineDeviceContent.setVisibility(View.VISIBLE);
                    } else {
                        if (global.isConnected() && global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_AUTHENTICATION) {
                            noOnlineDeviceContent.setVisibility(View.GONE);
                            onlineDeviceContent.setVisibility(View.VISIBLE);
                        } else if (onlineDeviceList != null && !onlineDeviceList.isEmpty()) {
                            noOnlineDeviceContent.setVisibility(View.GONE);
                            onlineDeviceContent.setVisibility(View.VISIBLE);
                        } else {
                            onlineDeviceContent.setVisibility(View.GONE);
                            noOnlineDeviceContent.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
    
    private void refreshLoginRegisterSwitcherDisplayStatus() {
        // Decides from loginRadioButton alone. The checked tab gets the larger text size, and the
        // other tab gets the normal size and an underline.
        if (loginRadioButton.isChecked()) {
            loginContent.setVisibility(View.VISIBLE);
            registerContent.setVisibility(View.GONE);
            
            loginRadioButton.setTextSize(getActivity().getResources().getDimension(R.dimen.login_register_switcher_checked_text_size));
            registerRadioButton.setTextSize(getActivity().getResources().getDimension(R.dimen.login_register_switcher_text_size));
            registerRadioButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // 256 replaces all paint flags and does not include UNDERLINE_TEXT_FLAG, so the
            // checked tab loses its underline; the same holds in the other branch.
            loginRadioButton.getPaint().setFlags(256);
        } else {
            registerContent.setVisibility(View.VISIBLE);
            loginContent.setVisibility(View.GONE);
            
            
            registerRadioButton.setTextSize(getActivity().getResources().getDimension(R.dimen.login_register_switcher_checked_text_size));
            loginRadioButton.setTextSize(getActivity().getResources().getDimension(R.dimen.login_register_switcher_text_size));
            loginRadioButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            registerRadioButton.getPaint().setFlags(256);
        }
    }
    
    private void refreshOnlineDeviceLoginDisplayStatus() {
        // A logged-in user sees the device layout and never the login form, and the reverse when
        // logged out. The name and pay badge are refreshed each time.
        if (global.isLogin()) {
            loginRegisterLayout.setVisibility(View.GONE);
            onlineDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            onlineDeviceLayout.setVisibility(View.GONE);
            loginRegisterLayout.setVisibility(View.VISIBLE);
        }
        refreshCurUserName();
    }
    
    private void refreshPayStatus() {
        // 0：清除设备图标、1：普通、2：VIP
        int payStatus = 0;
        // Any non-null pay info list gives at least the normal badge, even an empty one. The VIP
        // badge needs an entry whose device type DeviceType.isLinux accepts and whose leaving time
        // is above zero. When not logged in the badge is hidden.
        if (global.isLogin()) {
            List<UserPayInfo> userPayInfoList =  global.getUserPayInfoList();
            if (userPayInfoList != null) {
                payStatus = 1;
                for (UserPayInfo userPayInfo : userPayInfoList) {
                    if (DeviceType.isLinux(userPayInfo.getDeviceType().getValue()) && userPayInfo.getLeavingTime() > 0) {
                        payStatus = 2;
                        break;
                    }
                }
            }
        }
        switch (payStatus) {
            case 0:
                devTypeImageView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                devTypeImageView.setImageResource(R.drawable.dev_type_nas_normal);
                devTypeImageView.setVisibility(View.VISIBLE);
                break;
            case 2:
                devTypeImageView.setImageResource(R.drawable.dev_type_nas_vip);
                devTypeImageView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }
    
    private void showHelpDialog() {
        // The guide opens only while the fragment is shown, the shared list has devices, and
        // Global still asks for it. Completing it clears that flag and saves it, so it is not
        // offered again. A dialog that is already showing is not reopened.
        if (this.isShow && onlineDeviceList != null && !onlineDeviceList.isEmpty() && global.isShowSelectDeviceGuide()) {
            if (helpDialog == null) {
                helpDialog = new HelpDialog(getActivity());
            }
            boolean bool = helpDialog.isShowing();
            if (!bool) {
                helpDialog.show(new int[] {R.drawable.help_selected_device}, true, false, 
                        false, new HelpDialog.HelpDialogCompleteListener() {
                    @Override
                    public void onComplete() {
                        global.setShowSelectDeviceGuide(false);
                        global.saveGlobalConfigToPref();
                    }
                });
            }
        }
    }

    /**
     * Runs one login attempt off the UI thread. It passes ConnectionUtil.login the key of the
     * device last synced for this user, or an empty string if there is none. The result is handled
     * on mHandler unless disable has cleared isValidate.
     */
    private class LoginThread extends Thread {
        private String userName;
        private String password;
        private boolean isValidate = true;
        
        public LoginThread(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
        
        /**
         * Called from the result handler on the UI thread. Shows a non-empty message as a long
         * toast, then posts the view refresh. When a device is connected and the selection guide
         * is no longer needed, the host activity, which must be a SlidingActivityBase, is asked to
         * show its content.
         */
        private void doSuccess(String message) {
            if (!TextUtils.isEmpty(message)) {
                ToastExp.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshHasOnlineDeviceDisplayStatus();
                    if (global.isConnected() && !global.isShowSelectDeviceGuide()) {
                        ((SlidingActivityBase)getActivity()).showContent();
                    } 
                    refreshOnlineDeviceLoginDisplayStatus();
                }
            });
        }
        
        public void disable() {
            this.isValidate = false;
        }

        @Override
        public void run() {
            // The password is encrypted unless PasswordUtils reports it as already encrypted, so a
            // remembered password is not encrypted twice.
            if (!PasswordUtils.isEncryptionPassword(password)) {
                password = PasswordUtils.encryptionPassword(password);
            }
            User user = userSqliteHelper.getUserByUserName(userName);
            String lastConnetedDeviceKey = "";
            if (user != null) {
                PCDevice pcDevice = syncDeviceSqLiteHelper.getPCDeviceByUserId(user.getId());
                if (pcDevice != null) {
                    lastConnetedDeviceKey = pcDevice.getKey();
                }
            }
            ConnectionUtil.login(getActivity(), userName, password, new OnUserLoginEndListener() {
                @Override
                public void onUserLoginEnd(final LoginResult loginResult, User user) {
                    if (isValidate) {
                        // The result is moved to mHandler so the loading dialog and views are
                        // handled on the UI thread, whatever thread calls onUserLoginEnd.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (loadingDialog != null) {
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                    // Remember-login is set and saved for several online devices,
                                    // no device, failed device connection, and no free time.
                                    // SUCCESS saves the setting clone without setting it. Wrong
                                    // credentials and no free time end with a toast; network
                                    // errors and unknown results end with a retry dialog.
                                    switch (loginResult) {
                                        case SUCCESS:
                                            // SUCCESS relies on Global having a current device,
                                            // whose name goes into the message. Any exception in
                                            // this handler is caught by the outer try and only
                                            // printed.
                                            String message = getString(R.string.connected_to_device_tip, 
                                                    Global.getInstance().getCurPCDevice().getName());
                                            try {
                                                SettingUtil.getInstance(getActivity()).updateSettingById(Global.getInstance().getSettingClone());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            doSuccess(message);
                                            break;
                                        case FAILED_MULTI_ONLINE_DEVICE:
                                            try {
                                                Global.getInstance().setRememberLogin(true);
                                                SettingUtil.getInstance(getActivity()).updateSettingById(Global.getInstance().getSettingClone());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // With several online devices none is chosen
                                            // automatically. The list is refreshed with toasts on
                                            // so the user can pick one.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastExp.makeText(getActivity(), R.string.login_success_tip, Toast.LENGTH_SHORT).show();
                                                    refreshDeviceList(true);
                                                }
                                            });
                                            break;
                                        case FAILED_USERNAME_PASSWORD_ERROR:
                                            String message1 = getString(R.string.login_username_password_error_tip);
                                            doFailed(message1, false);
                                            break;
                                        case FAILED_NO_DEVICE:
                                            try {
                                                Global.getInstance().setRememberLogin(true);
                                                SettingUtil.getInstance(getActivity()).updateSettingById(Global.getInstance().getSettingClone());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // An offline login with these credentials is done only
                                            // when Global still reports a tourist after the
                                            // server's answer, and it runs before the success
                                            // message.
                                            if (global.isTourist()) {
                                                ConnectionUtil.offlineLogin(getActivity(), userName, password);
                                            } 
                                            String message2 = getString(R.string.login_success_no_connected_tip);
                                            doSuccess(message2);
                                            break;
                                        case FAILED_CONNECT_DEVICE:
                                            try {
                                                Global.getInstance().setRememberLogin(true);
                                                SettingUtil.getInstance(getActivity()).updateSettingById(Global.getInstance().getSettingClone());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (global.isTourist()) {
                                                ConnectionUtil.offlineLogin(getActivity(), userName, password);
                                            } 
                                            String message4 = getString(R.string.login_success_faild_to_connect_device_tip);
                                            doSuccess(message4);
                                            break;
                                        case FAILED_NET_ERROR:
                                            String message5 = getString(R.string.login_network_error_tip);
                                            doFailed(message5, true);
                                            break;  
                                        case FAILED_NO_FREE_TIME:
                                            try {
                                                Global.getInstance().setRememberLogin(true);
                                                SettingUtil.getInstance(getActivity()).updateSettingById(Global.getInstance().getSettingClone());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            String message6 = getString(R.string.login_failed_pc_no_free_time_tip);
                                            doFailed(message6, false);
                                            break;
                                        default:
                                            String message7 = getString(R.string.login_failed);
                                            doFailed(message7, true);
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }, lastConnetedDeviceKey, false, true);
        }
    }

    /**
     * Registers a new account off the UI thread and, on success, logs straight in with the same
     * credentials. The result is handled on mHandler unless disable has been called.
     */
    private class RegisterThread extends Thread {
        private String userName;
        private String password;
        private boolean isValidate = true;
        
        public RegisterThread(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
        
        public void disable() {
            this.isValidate = false;
        }

        @Override
        public void run() {
            if (!PasswordUtils.isEncryptionPassword(password)) {
                password = PasswordUtils.encryptionPassword(password);
            }
            // registerUser receives the value from PasswordUtils.getRealEncryptionPassword, while
            // the automatic login below uses the stored password form.
            final RegisterUserResult registerUserResult = ConnectionUtil.registerUser(userName, PasswordUtils.getRealEncryptionPassword(password));
            if (isValidate) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        // A null result gets the same generic failure toast as an unrecognised
                        // result.
                        if (registerUserResult == null) {
                            ToastExp.makeText(getActivity(), R.string.login_register_failed, Toast.LENGTH_LONG).show();
                        } else {
                            switch (registerUserResult) {
                                case REGISTER_USER_SUCCESS:
                                    ToastExp.makeText(getActivity(), R.string.login_register_succeed, Toast.LENGTH_LONG).show();
                                    // The automatic login runs on its own thread, and any result
                                    // other than SUCCESS falls back to
                                    // ConnectionUtil.offlineLogin. The view refreshes below run
                                    // right away, before that login ends.
                                    final ProgressDialog loginDialog = ProgressDialogExp.show(getActivity(), "", R.string.login_auto_logging_on);
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            ConnectionUtil.login(getActivity(), userName, password, new OnUserLoginEndListener() {
                                                @Override
                                                public void onUserLoginEnd(LoginResult loginResult, User user) {
                                                    if (loginDialog != null) {
                                                        loginDialog.dismiss();
                                                    }
                                                    if (loginResult != LoginResult.SUCCESS) {
                                                        ConnectionUtil.offlineLogin(getActivity(), userName, password);
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                    refreshOnlineDeviceLoginDisplayStatus();
                                    refreshHasOnlineDeviceDisplayStatus();
                                    break;
                                case REGISTER_USER_EMAIL_FORMAT_INVALIDATE:
                                    ToastExp.makeText(getActivity(), R.string.login_username_invalid, Toast.LENGTH_LONG).show();
                                    break;
                                case REGISTER_USER_EMAIL_EXIST:
                                    ToastExp.makeText(getActivity(), R.string.login_register_exist, Toast.LENGTH_LONG).show();
                                    break;
                                case REGISTER_USER_SO_FAST:
                                    ToastExp.makeText(getActivity(), R.string.login_register_so_fast, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    ToastExp.makeText(getActivity(), R.string.login_register_failed, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Sends one password-retrieval request for an email the dialog has already trimmed and
     * lower-cased. The dialog is closed after success or when the daily limit is reached. For
     * other results it stays open so the address can be changed. An email with an invalid format
     * gets the same message as an unknown one.
     */
    private class RetrievePasswordThread extends Thread {
        private String email;
        private boolean isValidate = true;
        
        public RetrievePasswordThread(String email) {
            this.email = email;
        }
        
        public void disable() {
            this.isValidate = false;
        }

        @Override
        public void run() {
            final RetrievePasswordResult retrievePasswordResult = ConnectionUtil.retrievePassword(email);
            if (isValidate) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The shared loading dialog is dismissed before any result toast, so the
                        // two never overlap, and a dialog already dismissed is skipped.
                        if (loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        
                        // A null result is reported as a generic retrieval failure, like the
                        // default case.
                        if (retrievePasswordResult == null) {
                            ToastExp.makeText(getActivity(), R.string.login_retrieve_failed, Toast.LENGTH_LONG).show();
                        } else {
                            switch (retrievePasswordResult) {
                                case RETRIEVE_PASSWORD_SUCCESS:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_succeed, Toast.LENGTH_LONG).show();
                                    if (retrievePwdDialog != null && retrievePwdDialog.isShowing()) {
                                        retrievePwdDialog.dismiss();
                                    }
                                    break;
                                case RETRIEVE_PASSWORD_EMAIL_NOT_EXIST:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_email_not_exist, Toast.LENGTH_LONG).show();
                                    break;
                                case RETRIEVE_PASSWORD_EMAIL_SEND_FAILED:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_email_send_failed, Toast.LENGTH_LONG).show();
                                    break;
                                case RETRIEVE_PASSWORD_BEYOND_LIMIT_TODAY:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_beyond_limit_today, Toast.LENGTH_LONG).show();
                                    if (retrievePwdDialog != null && retrievePwdDialog.isShowing()) {
                                        retrievePwdDialog.dismiss();
                                    }
                                    break;
                                case RETRIEVE_PASSWORD_EMAIL_FORMAT_INVALIDATE:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_email_not_exist, Toast.LENGTH_LONG).show();
                                    break;

                                default:
                                    ToastExp.makeText(getActivity(), R.string.login_retrieve_failed, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }
}
