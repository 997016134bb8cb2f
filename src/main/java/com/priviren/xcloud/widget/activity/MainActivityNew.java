/*
 * Runs the app's main screen: a grid of buttons that open other activities, a sliding menu holding
 * a LoginFragment, and two background flows, a forced-update check and a router login. Login and
 * PC-connection events come in through the three Global listener interfaces registered in
 * onCreate. Each one redraws the user icon and button states through runOnUiThread and passes the
 * event on to loginFragment, so initViews and initSlidingMenu must run before registration.
 * Forced-update state lives in static fields so it outlives one activity instance:
 * executeForceUpdate records what the server demands, startForceUpdate reuses or downloads the
 * APK, and onResume picks the flow up again.
 */
package com.priviren.xcloud.widget.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.DTConnection;
import com.priviren.xcloud.database.PCDeviceSqliteHelper;
import com.priviren.xcloud.domain.PCDevice;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.expandwidget.AlertDialogExp;
import com.priviren.xcloud.expandwidget.HelpDialog;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.expandwidget.slidingmenu.lib.SlidingMenu;
import com.priviren.xcloud.expandwidget.slidingmenu.lib.app.SlidingFragmentActivity;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnLoginSessionChangedListener;
import com.priviren.xcloud.interfaces.OnLoginStatusChangedListener;
import com.priviren.xcloud.interfaces.OnPCConnectChangedListener;
import com.priviren.xcloud.manager.DownloadQueueManager;
import com.priviren.xcloud.manager.UploadQueueManager;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.type.DeviceType;
import com.priviren.xcloud.type.PCDeviceConnectedType;
import com.priviren.xcloud.type.router.RouterResponseType;
import com.priviren.xcloud.util.CameraUploadUtil;
import com.priviren.xcloud.util.CameraUtil;
import com.priviren.xcloud.util.CheckServerInfoUtil;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.HttpUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.widget.fragment.LoginFragment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityNew extends SlidingFragmentActivity implements View.OnClickListener, OnLoginSessionChangedListener, OnLoginStatusChangedListener, OnPCConnectChangedListener
{
	/**
	 * Shared singleton whose login, auto-login and connection flags drive every refresh method and
	 * onClick gate below.
	 */
	private Global global = Global.getInstance();
	private ImageButton mainScreenTakePictureButton;
	private ImageButton mainScreenDigitalVideoButton;
	private ImageButton mainScreenSynchronizationButton;
	private ImageButton mainScreenPcOnOffButton;
	private ImageButton mainScreenTransmissionButton;
	private ImageButton mainScreenMusicButton;
	private ImageButton mainScreenShareButton;
	private ImageButton mainScreenRouterControllerButton;
	private View mainScreenShareLayout;
	private View mainScreenRouterControllerLayout;
	
	private ImageButton mainScreenUserButton;
	private View mainScreenUserLayout;
	private ImageView mainScreenUserLoginingAnimIcon;
	private ImageView mainScreenUserOpen;
	private ImageView mainScreenUserClose;
	
	private ImageButton mainScreenLanButton;
	private ImageButton mainScreenTransmissionManagerButton;
	private ImageButton mainScreenSettingButton;
	
	private RotateAnimation userLoginingAnimation;
	
	private SlidingMenu slidingMenu;
	protected LoginFragment loginFragment;
	
	/**
	 * Back presses counted in the current exit window; 0 means none pending, and a task scheduled
	 * on exitTimer puts it back to 0 after 3000 ms.
	 */
	private int pressBackKeyTimer = 0;
	/**
	 * One Timer reused for every reset task that onBackPressed schedules.
	 */
	private Timer exitTimer = new Timer();
	
	/**
	 * Static, so VersionUtil.autoUpdateApp and executeForceUpdate run once per process rather than
	 * once per activity instance created.
	 */
	private static boolean isExecutedAutoUpdateApp = false;
	private static boolean isExecutedForceUpdate = false;
	/**
	 * Set by the check thread once the server demands an update; onResume reads it to restart the
	 * download or offer installation again.
	 */
	private static boolean isNeedForceUpdateAPK = false;
	/**
	 * True once an APK matching the demanded version sits at the final path, either reused or
	 * freshly renamed there.
	 */
	private static boolean isDownloadedAPK = false;
	/**
	 * Instance field and volatile because download callbacks clear it; it keeps startForceUpdate
	 * from starting a second download while one is running.
	 */
	private volatile boolean isForceUpdating = false;
	/**
	 * Size, version code and URL are copied from CheckServerInfoUtil; the size is compared against
	 * file lengths and the version code goes into the temp file name.
	 */
	private static long forceUpdateAPKSize;
	private static int forceUpdateVersionCode;
	private static String forceUpdateURL = "";
	/**
	 * Kept so a second executeForceUpdate call can see whether a check is still running.
	 */
	private Thread forceUpdateCheckThread;
	private AlertDialogExp dialogLinuxVersionCheck;
	/**
	 * Kept so onResume doesn't stack a new install dialog on one already showing.
	 */
	AlertDialogExp installAPKDialog;
	
	/**
	 * Synchronized, together with the isAlive test, so at most one check thread runs. The server
	 * query happens off the UI thread, and only the prompt is posted back to it.
	 */
	private synchronized void executeForceUpdate()
	{
		if(forceUpdateCheckThread == null || !forceUpdateCheckThread.isAlive())
		{
			forceUpdateCheckThread = new Thread()
			{
				public void run()
				{
					// On a false result nothing happens and isNeedForceUpdateAPK stays false, so
					// onResume never enters the update flow.
					if(CheckServerInfoUtil.checkForceUpdateInfo(MainActivityNew.this))
					{
						final String text = CheckServerInfoUtil.getForceUpdateText();
						final String url = CheckServerInfoUtil.getForceUpdateUrl();
						// These static fields are the shared state that onResume and the retry and
						// install dialogs later hand back to startForceUpdate.
						forceUpdateAPKSize = CheckServerInfoUtil.getForceUPdateFileSize();
						forceUpdateVersionCode = CheckServerInfoUtil.getForceUpdateVersionCode();
						isNeedForceUpdateAPK = true;
						forceUpdateURL = url;
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialogExp dialog = new AlertDialogExp.Builder(MainActivityNew.this)
								.setMessage(text)
								.setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										SystemUtil.exitSystem(MainActivityNew.this, true);
									}
								})
								.setPositiveButton(R.string.force_update_confirm, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										ToastExp.makeText(MainActivityNew.this, R.string.force_update_updating, Toast.LENGTH_SHORT).show();
										dialog.dismiss();
										// The local url is the same value just stored in
										// forceUpdateURL.
										startForceUpdate(url);
									}
								})
								.create();
								
								// Not cancelable, so back can't dismiss it; the user must either
								// exit or update.
								dialog.setCancelable(false);
								dialog.show();
							}
						});
					}
				}
			};
			
			forceUpdateCheckThread.start();
		}
	}
	
	/**
	 * Reuses a finished APK at the final path when its package name, version code and size match,
	 * and otherwise downloads to a temp file and renames it into place. Every outcome clears
	 * isForceUpdating, either at once or in a download callback, so the next call can pass the
	 * guard.
	 */
	private synchronized void startForceUpdate(final String forceUpdateUrl)
	{
		if(!isForceUpdating)
		{
			isForceUpdating = true;
			
			boolean needUpdate = false;
			// The dialog can't be cancelled; its only button stops the download and exits the app.
			final ProgressDialog progressDialog = new ProgressDialog(MainActivityNew.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setButton(getString(R.string.force_update_stop_updating), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					HttpUtil.stopDownloadFile(forceUpdateUrl, 200);
					SystemUtil.exitSystem(MainActivityNew.this, true);
				}
			});
			
			progressDialog.show();
			
			String fileName = new String("xcloud_force_update.apk");
			// The temp name carries the version code, so a partial download of another version is
			// never resumed. For versionCode 42 the name ends in ".temp.42".
			final File tempFile = new File(FileUtil.getSDCardPath() + File.separator + "/xCloud/.temp" + File.separator + fileName + ".temp." + forceUpdateVersionCode);
			final File file = new File(FileUtil.getSDCardPath() + File.separator + "/xCloud" + File.separator + fileName);
			
			// A missing file has length 0, so any positive expected size fails this test and
			// forces a download.
			if(!SystemUtil.isAvailablyAPK(this, file.getAbsolutePath()) || forceUpdateAPKSize != file.length())
			{
				file.delete();
				isDownloadedAPK = false;
				needUpdate = true;
			}
			else
			{
				PackageInfo packageInfo = SystemUtil.getAPKPackageInfo(this, file.getAbsolutePath());
				// The APK must belong to this package and carry exactly the demanded version code;
				// a null PackageInfo also leads to delete and redownload.
				if(packageInfo != null && packageInfo.packageName.equals(getPackageName()) && packageInfo.versionCode == forceUpdateVersionCode)
				{
					// Hands the APK to the installer and ends the flow with isDownloadedAPK true,
					// so onResume will offer installation again if the user returns without
					// installing.
					SystemUtil.openFile(this, file.getAbsolutePath());
					isForceUpdating = false;
					isDownloadedAPK = true;
					progressDialog.dismiss();
				}
				else
				{
					file.delete();
					isDownloadedAPK = false;
					needUpdate = true;
				}
			}
			
			if(needUpdate)
			{
				// A temp file longer than the expected size can't be a partial copy of this APK,
				// so it is removed; a shorter one is left for downloadFileAsyn.
				if(tempFile.length() > forceUpdateAPKSize)
				{
					tempFile.delete();
				}
				
				HttpUtil.downloadFileAsyn(forceUpdateUrl, tempFile.getAbsolutePath(),  false, true, new HttpUtil.OnDownloadFileListener()
				{
					@Override
					public void onDownloadFileStart(String url, File saveFile, final long fileSize)
					{
						// Progress updates go through runOnUiThread so the dialog is only touched
						// on the UI thread, whichever thread delivers the callback.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The progress bar works in int, so the long sizes are cast before
								// being set.
								progressDialog.setMax((int)fileSize);
								progressDialog.setProgress(0);
							}
						});
					}
					
					@Override
					public void onDownloadingFile(String url, final long fileSize, final long downloadedSize)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progressDialog.setMax((int)fileSize);
								progressDialog.setProgress((int)downloadedSize);
							}
						});
					};
					
					@Override
					public void onDownloadFileFinish(String url, final File downloadFile)
					{
						// The old file is deleted first so the rename into the final path doesn't
						// collide with it; the next startForceUpdate then finds the APK there and
						// reuses it.
						progressDialog.dismiss();
						if(file.exists())
						{
							file.delete();
						}
						downloadFile.renameTo(file);
						// Reports the installed-to-be version code to the server as a string.
						VersionUtil.sendUpdateFinish(MainActivityNew.this, String.valueOf(forceUpdateVersionCode));
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Fills the bar to the full length before the installer opens.
								progressDialog.setMax((int)downloadFile.length());
								progressDialog.setProgress((int)downloadFile.length());
								SystemUtil.openFile(MainActivityNew.this, file.getAbsolutePath());
							}
						});
						
						// Leaving isDownloadedAPK true makes onResume show the install dialog
						// instead of downloading again.
						isForceUpdating = false;
						isDownloadedAPK = true;
					}
					
					@Override
					public void onDownloadFileStop(String url, File saveFile, long downloadSize)
					{
						// Stop only clears the flag and the dialog; exiting is left to the stop
						// button that requested it.
						isForceUpdating = false;
						progressDialog.dismiss();
					}
					
					@Override
					public void onDownloadError(String errorMessage)
					{
						// The flag is cleared before the retry dialog appears so that the retry
						// can pass the isForceUpdating guard.
						isForceUpdating = false;
						progressDialog.dismiss();
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialogExp dialog = new AlertDialogExp.Builder(MainActivityNew.this)
								.setMessage(R.string.force_update_error_tip)
								.setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										SystemUtil.exitSystem(MainActivityNew.this, true);
									}
								})
								.setPositiveButton(R.string.force_update_retry, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// A retry keeps the temp file unless it has grown past the
										// expected size.
										startForceUpdate(forceUpdateUrl);
									}
								})
								.create();
								
								dialog.setCancelable(false);
								dialog.show();
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Hides the three corner tools; posting to the UI thread lets the sliding-menu listeners and
	 * onClick call it from anywhere.
	 */
	private void hideTools()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mainScreenLanButton.setVisibility(View.INVISIBLE);
				mainScreenTransmissionManagerButton.setVisibility(View.INVISIBLE);
				mainScreenSettingButton.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Puts a new LoginFragment behind the main content and wires the menu's open and close events
	 * to the corner tools, the user icon and the fragment's onShow and onHide. savedInstanceState
	 * isn't used.
	 */
	private void initSlidingMenu(Bundle savedInstanceState)
	{
		setBehindContentView(R.layout.sliding_menu_frame);
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		loginFragment = new LoginFragment();
		t.replace(R.id.sliding_menu_frame, loginFragment);
		t.commit();
		
		slidingMenu = getSlidingMenu();
		slidingMenu.setMode(1);
		slidingMenu.setShadowWidth(0);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0.35f);
		
		// No swiping while auto login is running
		if(Global.getInstance().isAutoLogining())
		{
			slidingMenu.setTouchModeAbove(2);
		}
		else
		{
			slidingMenu.setTouchModeAbove(1);
		}
		
		// Tools come back as closing begins and go away when opening begins; loginFragment is told
		// it is hidden or shown only once the menu has finished moving.
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener()
		{
			@Override
			public void onClose()
			{
				showTools();
				SystemUtil.hideSoftInputMethod(MainActivityNew.this);
				refreshUserIconOnUI();
			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener()
		{
			@Override
			public void onClosed()
			{
				refreshUserIconOnUI();
				loginFragment.onHide();
			}
		});
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener()
		{
			@Override
			public void onOpened()
			{
				refreshUserIconOnUI();
				loginFragment.onShow();
			}
		});
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener()
		{
			@Override
			public void onOpen()
			{
				hideTools();
				refreshUserIconOnUI();
			}
		});
		
		// Back presses are left to onBackPressed, which closes an open menu itself before any exit
		// logic runs.
		setOnBackShowContent(false);
		setSlidingActionBarEnabled(false);
	}
	
	/**
	 * Looks up every view and sets this activity as the click handler; every other method touches
	 * these fields, so this must run first in onCreate.
	 */
	private void initViews()
	{
		this.mainScreenTakePictureButton = (ImageButton) this.findViewById(R.id.mainScreenTakePictureButton);
		this.mainScreenDigitalVideoButton = (ImageButton) this.findViewById(R.id.mainScreenDigitalVideoButton);
		this.mainScreenSynchronizationButton = (ImageButton) this.findViewById(R.id.mainScreenSynchronizationButton);
		this.mainScreenPcOnOffButton = (ImageButton) this.findViewById(R.id.mainScreenPcOnOffButton);
		this.mainScreenTransmissionButton = (ImageButton) this.findViewById(R.id.mainScreenTransmissionButton);
		this.mainScreenMusicButton = (ImageButton) this.findViewById(R.id.mainScreenMusicButton);
		this.mainScreenShareButton = (ImageButton) this.findViewById(R.id.mainScreenShareButton);
		this.mainScreenRouterControllerButton = (ImageButton) this.findViewById(R.id.mainScreenRouterControllerButton);
		
		this.mainScreenShareLayout = this.findViewById(R.id.mainScreenShareLayout);
		this.mainScreenRouterControllerLayout = this.findViewById(R.id.mainScreenRouterControllerLayout);
			
		this.mainScreenUserButton = (ImageButton) this.findViewById(R.id.mainScreenUserButton);
		this.mainScreenUserLayout = this.findViewById(R.id.mainScreenUserLayout);
		this.mainScreenLanButton = (ImageButton) this.findViewById(R.id.mainScreenLanButton);
		this.mainScreenTransmissionManagerButton = (ImageButton) this.findViewById(R.id.mainScreenTransmissionManagerButton);
		this.mainScreenSettingButton = (ImageButton) this.findViewById(R.id.mainScreenSettingButton);
		
		this.mainScreenUserLoginingAnimIcon = (ImageView) this.findViewById(R.id.mainScreenUserLoginingAnimIcon);
		
		this.mainScreenUserOpen = (ImageView) this.findViewById(R.id.mainScreenUserOpen);
		this.mainScreenUserClose = (ImageView) this.findViewById(R.id.mainScreenUserClose);
		
		// Spins about its own centre, one turn per 400 ms, repeating until refreshUserIconOnUI
		// clears it.
		this.userLoginingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		userLoginingAnimation.setDuration(400);
		userLoginingAnimation.setRepeatCount(Animation.INFINITE);
		
		this.mainScreenTakePictureButton.setOnClickListener(this);
		this.mainScreenDigitalVideoButton.setOnClickListener(this);
		this.mainScreenSynchronizationButton.setOnClickListener(this);
		this.mainScreenPcOnOffButton.setOnClickListener(this);
		this.mainScreenTransmissionButton.setOnClickListener(this);
		this.mainScreenMusicButton.setOnClickListener(this);
		this.mainScreenShareButton.setOnClickListener(this);
		this.mainScreenRouterControllerButton.setOnClickListener(this);
		// Clicks are taken on the user layout rather than on mainScreenUserButton, and onClick
		// matches the layout's id.
		this.mainScreenUserLayout.setOnClickListener(this);
		this.mainScreenLanButton.setOnClickListener(this);
		this.mainScreenTransmissionManagerButton.setOnClickListener(this);
		this.mainScreenSettingButton.setOnClickListener(this);
	}
	
	/**
	 * Only swaps backgrounds and toggles between the share and router layouts; clicks still reach
	 * onClick, which checks login and connection again itself.
	 */
	private void refreshModelEnableStatusOnUI()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!global.isLogin())
				{
					mainScreenSynchronizationButton.setBackgroundResource(R.drawable.main_screen_synchronization_disabled);
					mainScreenPcOnOffButton.setBackgroundResource(R.drawable.main_screen_pc_on_off_disabled);
				}
				else
				{
					mainScreenSynchronizationButton.setBackgroundResource(R.drawable.main_screen_synchronization_bg);
					mainScreenPcOnOffButton.setBackgroundResource(R.drawable.main_screen_pc_on_off_bg);
				}
				
				// Share looks disabled only when all three hold: not logged in, connected, and the
				// current PC not authenticated. Every other combination shows the normal
				// background.
				if(!global.isLogin() && global.isConnected() && global.getCurPcDeviceConnectedType() == PCDeviceConnectedType.TYPE_NOT_AUTHENTICATION)
				{
					mainScreenShareButton.setBackgroundResource(R.drawable.main_screen_share_disabled);
				}
				else
				{
					mainScreenShareButton.setBackgroundResource(R.drawable.main_screen_share_bg);
				}
				
				// connectInfo(3) returns the device type
				if(global.isConnected() && DeviceType.isRouter(DTConnection.getInstance().connectInfo(3)))
				{
					mainScreenRouterControllerLayout.setVisibility(View.VISIBLE);
					mainScreenShareLayout.setVisibility(View.GONE);
				}
				else
				{
					mainScreenRouterControllerLayout.setVisibility(View.GONE);
					mainScreenShareLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Shows the arrow matching the menu state; it posts nothing itself, so callers run it on the
	 * UI thread.
	 */
	private void refreshUserIconDirection()
	{
		if(slidingMenu.isMenuShowing())
		{
			mainScreenUserOpen.setVisibility(View.VISIBLE);
			mainScreenUserClose.setVisibility(View.INVISIBLE);
		}
		else
		{
			mainScreenUserOpen.setVisibility(View.INVISIBLE);
			mainScreenUserClose.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Logging in takes precedence and shows the spinning overlay. Otherwise the connection decides
	 * first: connected shows the connected icon whether logged in or not, logged in but
	 * unconnected shows not_connect, and neither shows not_login.
	 */
	private void refreshUserIconOnUI()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(global.isLogining())
				{
					mainScreenUserButton.setBackgroundResource(R.drawable.main_screen_user_logining);
					// Cancelling and resetting before starting makes repeated calls restart the
					// spin from 0 rather than carry on mid-turn.
					userLoginingAnimation.cancel();
					userLoginingAnimation.reset();
					mainScreenUserLoginingAnimIcon.clearAnimation();
					mainScreenUserLoginingAnimIcon.startAnimation(userLoginingAnimation);
					mainScreenUserLoginingAnimIcon.setVisibility(View.VISIBLE);
					refreshUserIconDirection();
				}
				else
				{
					if(global.isLogin())
					{
						if(global.isConnected())
						{
							mainScreenUserButton.setBackgroundResource(R.drawable.main_screen_user_login_connected);
						}
						else
						{
							mainScreenUserButton.setBackgroundResource(R.drawable.main_screen_user_login_not_connect);
						}
					}
					else
					{
						if(global.isConnected())
						{
							mainScreenUserButton.setBackgroundResource(R.drawable.main_screen_user_login_connected);
						}
						else
						{
							mainScreenUserButton.setBackgroundResource(R.drawable.main_screen_user_not_login);
						}
					}
					
					refreshUserIconDirection();
					
					// The overlay is stopped and removed whenever login isn't in progress.
					mainScreenUserLoginingAnimIcon.clearAnimation();
					mainScreenUserLoginingAnimIcon.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	private void showTools()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mainScreenLanButton.setVisibility(View.VISIBLE);
				mainScreenTransmissionManagerButton.setVisibility(View.VISIBLE);
				mainScreenSettingButton.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Shared between startRouterManager, which shows it, and the result runnable, which dismisses
	 * it.
	 */
	ProgressDialog routerAuthenticationProgressDialog;
	Thread routerAuthenticationThread;
	
	/**
	 * Synchronized, with the isAlive test, so only one login attempt runs at a time; it does
	 * nothing when there is no current device. The RouterManger call runs off the UI thread and
	 * its result is handled on it.
	 */
	private synchronized void startRouterManager(final String userName, final String password)
	{
		if(routerAuthenticationThread == null || !routerAuthenticationThread.isAlive())
		{
			final PCDevice curPCDevice = global.getCurPCDevice();
			
			if(curPCDevice != null)
			{
				routerAuthenticationProgressDialog = ProgressDialog.show(MainActivityNew.this, "", getString(R.string.router_manager_authenticating));

				routerAuthenticationThread = new Thread()
				{
					@Override
					public void run()
					{
						final RouterResponseType responseType = 
							RouterManger.getInstance(getApplicationContext()).authentication(curPCDevice.getKey(), userName, password);
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Dismissed only if still showing, then the response type decides
								// what follows.
								if(routerAuthenticationProgressDialog!=null && routerAuthenticationProgressDialog.isShowing())
								{
									routerAuthenticationProgressDialog.dismiss();
								}
								
								switch (responseType)
								{
									case SUCCESS:
									{
										// On success the credentials are stored on the device
										// object and persisted by key, either updating or
										// inserting the row. Exceptions are swallowed, so
										// RouterActivity opens even if saving fails.
										PCDeviceSqliteHelper helper = null;
										try
										{
											helper = new PCDeviceSqliteHelper(getApplicationContext());
											curPCDevice.setDeviceUserName(userName);
											curPCDevice.setDevicePassword(password);
											
											if(helper.hasData(curPCDevice.getKey()))
											{
												helper.update(curPCDevice);
											}
											else
											{
												helper.save(curPCDevice);
											}
										}
										catch (Exception e)
										{
										}
										finally
										{
											if(helper != null)
												helper.close();
										}
										
										Intent intent = new Intent(MainActivityNew.this, RouterActivity.class);
										startActivity(intent);
									}
										break;
									// Both branches reopen the credential dialog; only the toast
									// differs, with a separate message when the default
									// credentials were the ones rejected.
									case FAILED_AUTHENTICATION:
									{
										// Factory default credentials were rejected
										if("root".equals(userName) && "54321".equals(password))
										{
											ToastExp.makeText(MainActivityNew.this, R.string.router_manager_authentication_default_error_tip, Toast.LENGTH_SHORT).show();
											showRouterAuthenticationDialog();
										}
										else
										{
											ToastExp.makeText(MainActivityNew.this, R.string.router_manager_authentication_error_tip, Toast.LENGTH_SHORT).show();
											showRouterAuthenticationDialog();
										}
										
									}
										break;
									// Any other response only shows a toast and offers no retry
									// dialog.
									default:
										ToastExp.makeText(MainActivityNew.this,R.string.router_manager_authentication_failed_tip, Toast.LENGTH_SHORT).show();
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
	
	AlertDialogExp authenticationDialog;
	
	/**
	 * Not rebuilt while one is already showing. The user name is prefilled and focus goes to the
	 * password, and auto-dismiss is off so an empty field keeps the dialog open with focus moved
	 * to it.
	 */
	private void showRouterAuthenticationDialog()
	{
		if(authenticationDialog == null || !authenticationDialog.isShowing())
		{
			View contentView = getLayoutInflater().inflate(R.layout.router_authentication_layout, null);
			final EditText userNameET = (EditText)contentView.findViewById(R.id.routerUserNameET);
			final EditText passwordET = (EditText)contentView.findViewById(R.id.routerPasswordET);
			
			userNameET.setText("root");
			passwordET.requestFocus();
			
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(this);
			builder.setTitle(R.string.router_manager_authentication_dialog_title);
			builder.setContentView(contentView);
			builder.setAutoDismiss(false);
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String userName = userNameET.getText().toString();
					String password = passwordET.getText().toString();
					
					if(TextUtils.isEmpty(userName))
					{
						userNameET.requestFocus();
					}
					else if(TextUtils.isEmpty(password))
					{
						passwordET.requestFocus();
					}
					else
					{
						dialog.dismiss();
						// The dialog closes before the attempt starts; a rejected login comes back
						// here through FAILED_AUTHENTICATION.
						startRouterManager(userName, password);
					}
				}
			});
			
			authenticationDialog = builder.create();
			authenticationDialog.show();
		}
	}
	
	/**
	 * Three tiers: an open menu is closed, running transfers ask for confirmation, and otherwise a
	 * second press within three seconds exits.
	 */
	@Override
	public void onBackPressed()
	{
		if(slidingMenu.isMenuShowing())
		{
			slidingMenu.showContent();
		}
		else if((UploadQueueManager.isUploading() && !UploadQueueManager.getUploadFileList().isEmpty())
					|| (DownloadQueueManager.isDownloading() && !DownloadQueueManager.getDownloadFileList().isEmpty()))
		{
			AlertDialogExp.Builder builder = new AlertDialogExp.Builder(MainActivityNew.this);
			builder.setMessage(R.string.main_exit_tip_when_has_trasimission_task);
			builder.setTitle(R.string.dialog_title);
			builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					// Passes false to exitSystem only when camera sync is allowed, Wi-Fi auto sync
					// is on and isNativeLive holds; in every other case it passes true. The same
					// rule is repeated in the double-press branch below.
					if(CameraUploadUtil.isCanExecuteSync(MainActivityNew.this.getApplicationContext()) && global.isWifiAutoSync() && global.isNativeLive())
					{
						Log.d("xCloud", "退出程序，未关闭后台服务");
	            		SystemUtil.exitSystem(MainActivityNew.this, false);
	            	}
					else
					{
	            		Log.d("xCloud", "完全退出程序");
	            		SystemUtil.exitSystem(MainActivityNew.this, true);
	            	}
				}
			});
			builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			// Skips showing the dialog on an activity that is already finishing.
			if(!isFinishing())
			{
				builder.create().show();
			}
		}
		else
		{
			// Second back press within 3 seconds exits
			if(pressBackKeyTimer == 0)
			{
				ToastExp.makeText(this, R.string.global_exit_tip, Toast.LENGTH_SHORT).show();
				pressBackKeyTimer++;
				
				exitTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						pressBackKeyTimer = 0;
						this.cancel();
					}
				}, 3000);
			}
			else
			{
				if(CameraUploadUtil.isCanExecuteSync(getApplicationContext()) && global.isWifiAutoSync() && global.isNativeLive())
				{
					Log.d("xCloud", "退出程序，未关闭后台服务");
            		SystemUtil.exitSystem(this, false);
            	}
				else
				{
            		Log.d("xCloud", "完全退出程序");
            		SystemUtil.exitSystem(this, true);
            	}
			}
		}
	}
	
	/**
	 * Dispatches on the clicked view's id; several targets are gated on login, connection or the
	 * device type.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.mainScreenTakePictureButton:
				if(CameraUtil.hasCamera(this))
				{
					// When checkStatus returns true the camera opens at once. Otherwise the
					// callback may open it later with its result, so both paths start the same
					// activity.
					if(ConnectionUtil.checkStatus(MainActivityNew.this, false, true, null, new ConnectionUtil.CheckStatusCallback()
					{
						@Override
						public void callback(final boolean result)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(result)
									{
										Intent intent = new Intent(MainActivityNew.this,XCloudCameraActivity.class);
										startActivity(intent);
									}
								}
							});
						}
					}, true, true))
					{
						intent = new Intent(this,XCloudCameraActivity.class);
						startActivity(intent);
					}
				}
				else
				{
					ToastExp.makeText(this, getString(R.string.device_not_support_camera_tip), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mainScreenDigitalVideoButton:
				intent = new Intent(this,DigitalVideoEntranceActivity.class);
				startActivity(intent);
				break;
			case R.id.mainScreenSynchronizationButton:
				if(global.isLogin())
				{
					intent = new Intent(this,AutoSyncActivity.class);
					startActivity(intent);
				}
				else
				{
					ToastExp.makeText(this, R.string.not_login_invalidation_tip, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mainScreenPcOnOffButton:
				if(global.isLogin())
				{
					intent = new Intent(this,RemoteSwitchActivity.class);
					startActivity(intent);
				}
				else
				{
					ToastExp.makeText(this, R.string.not_login_invalidation_tip, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mainScreenTransmissionButton:
				intent = new Intent(this,FileTransferActivity.class);
				startActivity(intent);
				break;
			case R.id.mainScreenMusicButton:
				// The same two-path pattern as the camera button, here for RemoteMediaActivity.
				if(ConnectionUtil.checkStatus(MainActivityNew.this, false, true, null, new ConnectionUtil.CheckStatusCallback()
				{
					@Override
					public void callback(final boolean result)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(result)
								{
									Intent intent = new Intent(MainActivityNew.this,RemoteMediaActivity.class);
									startActivity(intent);
								}
							}
						});
					}
				}, true, true))
				{
					intent = new Intent(this,RemoteMediaActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.mainScreenShareButton:
				if(global.isLogin())
				{
					// After the login check, sharing also depends on checkPayStatus passing.
					if(ConnectionUtil.checkPayStatus(MainActivityNew.this, true, null))
					{
						intent = new Intent(this,XCloudShareActivity.class);
						startActivity(intent);
					}
				}
				else
				{
					ToastExp.makeText(this, R.string.not_login_invalidation_tip, Toast.LENGTH_SHORT).show();
				}
	    
				break;
			// A connected device that isn't a router makes this button do nothing; only being
			// disconnected shows a toast.
			case R.id.mainScreenRouterControllerButton:
				if(global.isConnected())
				{
					if(DeviceType.isRouter(DTConnection.getInstance().connectInfo(3)))
					{
						String userName = null;
						String password = null;
						
						// Use the credentials held by the device, else the stored ones
						PCDevice curPCDevice = global.getCurPCDevice();
						if(!TextUtils.isEmpty(curPCDevice.getDeviceUserName()) && !TextUtils.isEmpty(curPCDevice.getDevicePassword()))
						{
							userName = curPCDevice.getDeviceUserName();
							password = curPCDevice.getDevicePassword();
						}
						else
						{
							PCDeviceSqliteHelper helper = null;
							try
							{
								helper = new PCDeviceSqliteHelper(getApplicationContext());
								curPCDevice = helper.getByKey(curPCDevice.getKey());
								
								if(curPCDevice != null)
								{
									userName = curPCDevice.getDeviceUserName();
									password = curPCDevice.getDevicePassword();
								}
							}
							catch (Exception e)
							{
							}
							finally
							{
								if(helper != null)
									helper.close();
							}
						}
						
						// Fall back to the factory default credentials
						if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
						{
							userName = "root";
							password = "54321";
						}
						
						startRouterManager(userName, password);
					}
				}
				else
				{
					ToastExp.makeText(this, R.string.check_status_no_connected_tip, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.mainScreenUserLayout:
				// While auto login runs and the user isn't logged in yet, the menu stays shut,
				// matching the touch mode set in initSlidingMenu.
				if(global.isAutoLogining() && !global.isLogin())
				{
					ToastExp.makeText(this, R.string.login_tip, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Toggling starts the slide, and the icon and tools are refreshed right away
					// rather than waiting for the listeners.
					slidingMenu.toggle();
					refreshUserIconOnUI();
					hideTools();
				}
				break;
			case R.id.mainScreenLanButton:
				intent = new Intent(this,XCloudNeighborActivity.class);
				startActivity(intent);
				break;
			case R.id.mainScreenTransmissionManagerButton:
				intent = new Intent(this,TransmissionManagerActivity.class);
				startActivity(intent);
				break;
			case R.id.mainScreenSettingButton:
				intent = new Intent(this,AppSettingActivity.class);
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * Order matters: the views and menu exist before the listeners are registered, because any
	 * event refreshes the icons and calls loginFragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen_layout);
		initViews();
		initSlidingMenu(savedInstanceState);
		
		global.registerOnLoginSessionChangedListener(MainActivityNew.this);
		global.registerOnLoginStatusChangedListener(MainActivityNew.this);
		global.registerOnPCConnectChangedListenerAtFront(MainActivityNew.this);
		
		refreshUserIconOnUI();
		
		// The static flags make these checks run only for the first instance created in the
		// process.
		if(!isExecutedAutoUpdateApp)
		{
			VersionUtil.autoUpdateApp(this);
			isExecutedAutoUpdateApp = true;
		}
		
		if(!isExecutedForceUpdate)
		{
			executeForceUpdate();
			isExecutedForceUpdate = true;
		}
		
		CheckServerInfoUtil.autoUpdateWelecomeBackground(this);
				
		// The guide appears until its completion callback clears the flag and saves it, so it is
		// shown once unless it is left unfinished.
		if(global.isShowMainGuide())
		{
			new HelpDialog(this).show(new int[]{ R.drawable.help_main_0,
								R.drawable.help_main_1, R.drawable.help_main_2, R.drawable.help_main_3}, true, true, false, new HelpDialog.HelpDialogCompleteListener()
			{
				@Override
				public void onComplete()
				{
					global.setShowMainGuide(false);
					global.saveGlobalConfigToPref();
				}
			});
		}
		
		this.exitAllAcitivty(MainActivityNew.class, ShareHandleActivity.class, WelcomeActivity.class);
		this.exitAllAcitivty(this, MainActivityNew.class);
	}
	
	/**
	 * Undoes the three registrations made in onCreate before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
		global.unregisterOnLoginSessionChangedListener(MainActivityNew.this);
		global.unregisterOnPCConnectChangedListener(MainActivityNew.this);
		global.unregisterOnLoginStatusChangedListener(MainActivityNew.this);
		super.onDestroy();
	}
	
	@Override
	public void onLogin(User localUser, User linkmanCloudUser)
	{
		refreshUserIconOnUI();
		refreshModelEnableStatusOnUI();
		loginFragment.onLogin(localUser, linkmanCloudUser);
	}
	
	/**
	 * Restores the touch mode that may have been set while auto login was running; the null check
	 * covers an event arriving before the menu exists.
	 */
	@Override
	public void onLoginEnd()
	{
		if(slidingMenu != null)
		{
			slidingMenu.setTouchModeAbove(1);
		}
		refreshUserIconOnUI();
	}
	
	@Override
	public void onLoginStarted()
	{
		refreshUserIconOnUI();
	}
	
	@Override
	public void onPCConnected(PCDevice pcDevice, boolean isOldDeviceVersion)
	{
		// Only devices not flagged as old are checked. LINUX and QNAP always get the warning, and
		// SYNOLOGY only when its minimum version is below 210, so 209 warns and 210 doesn't.
		if(!isOldDeviceVersion)
		{
			// connectInfo(3): device type, connectInfo(4): device min version
			int type = DTConnection.getInstance().connectInfo(3);
			int deviceMinVersion = DTConnection.getInstance().connectInfo(4);
			if((DeviceType.getTypeByValue(type) == DeviceType.LINUX) ||
					(DeviceType.getTypeByValue(type) == DeviceType.QNAP) ||
					(DeviceType.getTypeByValue(type) == DeviceType.SYNOLOGY && deviceMinVersion < 210))
			{
				// Skips building a new warning while one is still showing.
				if(dialogLinuxVersionCheck == null || !dialogLinuxVersionCheck.isShowing())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							dialogLinuxVersionCheck = new AlertDialogExp.Builder(MainActivityNew.this)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.main_screen_linux_version_too_lower)
							.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener()
							{
								// The empty handler relies on the dialog closing itself when its
								// button is pressed.
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							})
							.create();
							
							dialogLinuxVersionCheck.show();
						}
					});
				}
			}
		}
		
		refreshUserIconOnUI();
		refreshModelEnableStatusOnUI();
		// The fragment is told after this screen has redrawn itself.
		loginFragment.onPCConnected(pcDevice, isOldDeviceVersion);
	}
	
	@Override
	public void onPCDisconnect()
	{
		refreshUserIconOnUI();
		refreshModelEnableStatusOnUI();
		loginFragment.onPCDisconnect();
	}
	
	/**
	 * Refreshes everything that may have changed while away, then resumes a pending forced update
	 * unless a download is already running.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		refreshModelEnableStatusOnUI();
		refreshUserIconOnUI();
		
		if(slidingMenu.isMenuShowing())
		{
			hideTools();
		}
		else
		{
			showTools();
		}
		
		if(isNeedForceUpdateAPK && !isForceUpdating)
		{
			// With an APK already in place, the user is asked to install or exit; without one, the
			// download restarts at once.
			if(isDownloadedAPK)
			{
				if(installAPKDialog == null || !installAPKDialog.isShowing())
				{
					installAPKDialog = new AlertDialogExp.Builder(MainActivityNew.this)
					.setMessage(R.string.force_update_exist_apk_tip)
					.setPositiveButton(R.string.force_update_install, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Goes back through startForceUpdate, which checks the file again
							// before installing.
							startForceUpdate(forceUpdateURL);
						}
					})
					.setNegativeButton(R.string.force_update_exit, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SystemUtil.exitSystem(MainActivityNew.this, true);
						}
					})
					.create();
					
					installAPKDialog.setCancelable(false);
					installAPKDialog.show();
				}
			}
			else
			{
				startForceUpdate(forceUpdateURL);
			}
		}
	}
	
	@Override
	public void onUnLogin(User localUser, User linkmanCloudUser)
	{
		refreshUserIconOnUI();
		refreshModelEnableStatusOnUI();
		loginFragment.onUnLogin(localUser, linkmanCloudUser);
	}
}
