/*
 * Checks whether the router found at the Wi-Fi's DHCP server address has the expected platform,
 * and copies router configuration into it with a spinning button as feedback. onCreate starts a
 * background version query whose result enables or disables the button. A click starts a second
 * worker thread that logs in, runs the copy through RouterUbusManager and hands the outcome to
 * upDateMigrationUi. Each view change is posted back with runOnUiThread. Fields such as sessionId,
 * routerPlatform and isSuccessed are written on these worker threads and read later on the UI
 * thread. A guide dialog opens on start until the user turns it off.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.DHCPInfo;
import com.priviren.xcloud.domain.router.ubus.RouterUbusCopyRouterConfigResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusGetVersionResponse;
import com.priviren.xcloud.domain.router.ubus.RouterUbusLoginResponse;
import com.priviren.xcloud.services.impl.RouterUbusManager;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;

public class TPRouterMigrationActivity extends BaseXCloudActivity implements
		View.OnClickListener{

	private ImageView migrationBtn;
	private TextView migrationTips,progressTps;
	private String routerIp,sessionId;
	private XProgressDialog xProgressDialog;
	private Thread routerInfoThread,routerCopyThread;
	RotateAnimation CircleOutAnim;
	private RouterUbusManager routerUbusManager;
	private boolean isSuccessed = false;
	private boolean isShownMigrationGuide = true;
	private SharedPreferences sharedPreferences;
	private final static String IS_SHOWN_TP_MIGRATION_GUIDE = "isShownTpMigrationGuide";
	private String routerVersion,routerPlatform;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs; topTitleTxv, used in initView, is not
		// declared here and comes from the base class.
		setContentView(R.layout.tp_router_migration_activity);
		super.onCreate(savedInstanceState);
		routerUbusManager = RouterUbusManager.getInstance();
		initView();
		initPerData();
		sharedPreferences = getPreferences(MODE_PRIVATE);
		// The default of true makes the guide appear on every launch until the confirm handler
		// stores false.
		isShownMigrationGuide =  sharedPreferences.getBoolean(IS_SHOWN_TP_MIGRATION_GUIDE, true);
		if (isShownMigrationGuide) {
			routerMigrationWarnInfo();
		}
	}
	
	private void initView() {
		topTitleTxv.setText(R.string.tp_dragon_copy_lable_text);
		topTitleTxv.setOnClickListener(this);
		migrationBtn = (ImageView)findViewById(R.id.migrationBtn);
		migrationBtn.setClickable(true);
		migrationBtn.setOnClickListener(this);
		migrationTips = (TextView)findViewById(R.id.migrationTips);
		progressTps = (TextView)findViewById(R.id.progressTps);
		progressTps.setVisibility(View.INVISIBLE);
		// Rotates about the view's centre from 0 to 360 degrees; with a linear interpolator, a
		// 1000 ms duration and infinite repeats this gives a steady one turn per second until
		// clearAnimation is called.
		CircleOutAnim = new RotateAnimation (0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		CircleOutAnim.setRepeatCount(Animation.INFINITE);
		LinearInterpolator lir = new LinearInterpolator();     
		CircleOutAnim.setInterpolator(lir);
		CircleOutAnim.setDuration(1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topTitleTxv:
			finish();
			break;
		case R.id.migrationBtn:
			// Once a copy has set isSuccessed, further clicks do nothing; a click while a copy
			// thread is still alive is also ignored inside copyRouterInfo.
			if (!isSuccessed) {
				startCopy();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the busy state on the UI thread and then calls copyRouterInfo from there; the network
	 * work runs on the worker thread that copyRouterInfo starts.
	 */
	private void startCopy(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				migrationBtn.setImageResource(R.drawable.tp_router_migration_button_copy);
				migrationBtn.startAnimation(CircleOutAnim);
				migrationTips.setText(R.string.tp_dragon_copy_text_ongoing);
				progressTps.setVisibility(View.VISIBLE);
				progressTps.setText(R.string.tp_dragon_copy_check_router_text);
				copyRouterInfo();
			}
		});
	}
	private void initPerData() {
		if (xProgressDialog != null && xProgressDialog.isShowing()) {
			xProgressDialog.dismiss();
		}
		// Only one version query runs at a time; a call while the thread is alive does nothing
		// beyond dismissing the old dialog.
		if (routerInfoThread == null || !routerInfoThread.isAlive()) {
			xProgressDialog = XProgressDialog.show(this, R.string.tp_dragon_copy_init_text);
			routerInfoThread = new Thread(new Runnable() {
				String ip;
				@Override
				public void run() {
					DHCPInfo dhcpInfo  = new DHCPInfo();
					ip = SystemUtil.getDHCPInfo(TPRouterMigrationActivity.this).getServerAddress();
					RouterUbusGetVersionResponse responseGetVersion = new RouterUbusGetVersionResponse();
					// With no connection the query is skipped, and the freshly built response
					// decides which branch runs.
					if(global.isConnected()) {
						responseGetVersion = routerUbusManager.getRouterVersion(ip);
					}
					if (responseGetVersion.isGetVersionSuccess()) {
						routerVersion = responseGetVersion.getDistrib_release();
						routerPlatform = responseGetVersion.getDistrib_platform();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Only a platform equal to "Y1S" ignoring case, such as "y1s",
								// enables the button; anything else shows the version warning and
								// greys the tips.
								if (routerPlatform.equalsIgnoreCase("Y1S")) {
									migrationBtn.setEnabled(true);
								} else {
									migrationBtn.setEnabled(false);
									progressTps.setText(R.string.tp_dragon_copy_version_not_right_text);
									progressTps.setVisibility(View.VISIBLE);
									migrationTips.setTextColor(Color.GRAY);
								}
								// Both branches dismiss the progress dialog, so it closes whatever
								// the query returns.
								if (xProgressDialog != null && xProgressDialog.isShowing()) {
									xProgressDialog.dismiss();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								migrationBtn.setEnabled(false);
								progressTps.setText(R.string.tp_dragon_copy_version_not_right_text);
								progressTps.setVisibility(View.VISIBLE);
								migrationTips.setTextColor(Color.GRAY);
								if (xProgressDialog != null && xProgressDialog.isShowing()) {
									xProgressDialog.dismiss();
								}
							}
						});
					}

				}
			});
			routerInfoThread.start();
		}
	}

	private void copyRouterInfo() {
		// Same single-thread guard as the version query: a copy cannot start twice in parallel.
		if (routerCopyThread == null || !routerCopyThread.isAlive()) {
			routerCopyThread = new Thread(new Runnable() {
				@Override
				public void run() {
					DHCPInfo dhcpInfo  = new DHCPInfo();
					String ip = SystemUtil.getDHCPInfo(TPRouterMigrationActivity.this).getServerAddress();
					RouterUbusLoginResponse responseLogin = new RouterUbusLoginResponse();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressTps.setText(R.string.tp_dragon_copy_try_login_newifi_text);
						}
					});
					// The login must succeed first, because its session id is what authorises the
					// copy call below.
					responseLogin = routerUbusManager.routerUBusLogin("root", "admin" , ip);
					// based on the login result, copy the router config
					if (responseLogin.isLoginSuccess()) {
						sessionId = responseLogin.getSessionId();
						// These one-second pauses keep each status text on screen before the next
						// step replaces it.
						delayTime(1000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressTps.setText(R.string.tp_dragon_copy_try_login_tp_text);
							}
						});
						RouterUbusCopyRouterConfigResponse response = new RouterUbusCopyRouterConfigResponse();
						response = routerUbusManager.RouterUbusCopyRouterConfig(sessionId, ip);
						delayTime(1000);
						// isSuccessed is set only when the copy reports success; either way a null
						// error type is passed on as COPY_FAILED, so upDateMigrationUi always gets
						// a case.
						if (response.isCopySuccess()) {
							isSuccessed = true;
							if (response.getErrorType() != null) {
								upDateMigrationUi(response.getErrorType());
							} else {
								upDateMigrationUi(RouterUbusCopyRouterConfigResponse.CopyRouterErrorType.COPY_FAILED);
							}
						} else {
							if (response.getErrorType() != null) {
								upDateMigrationUi(response.getErrorType());
							} else {
								upDateMigrationUi(RouterUbusCopyRouterConfigResponse.CopyRouterErrorType.COPY_FAILED);
							}
						}
					}  else {
						// Null is the marker for a failed first login; upDateMigrationUi maps it
						// to the login-failed text.
						upDateMigrationUi(null);
					}
				}
			});
			routerCopyThread.start();
		}
	}


	/**
	 * Runs on the worker threads. An interrupt is only printed, so the flow carries on after a
	 * shorter pause.
	 */
	private void delayTime(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the copy worker thread, so each view change is posted. COPY_SUCCESS shows an
	 * interim text, sleeps 2000 ms on the worker and then shows the finished state. Every case
	 * stops the spinner and restores the button image.
	 */
	private void upDateMigrationUi(RouterUbusCopyRouterConfigResponse.CopyRouterErrorType type) {
		if (type != null) {
			switch (type) {
			case COPY_SUCCESS:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressTps.setText(R.string.tp_dragon_copy_tp_to_newifi_text);
					}
				});
				delayTime(2000);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						migrationBtn.clearAnimation();
						progressTps.setText(R.string.tp_dragon_copy_over_tps_text);
						migrationTips.setText(R.string.tp_dragon_copy_over_text);
						migrationBtn.setImageResource(R.drawable.tp_router_migraton_btn_bg);
					}
				});
				break;
			case LOGIN_ERROR:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						migrationTips.setText(R.string.tp_dragon_copy_try_again_text);
						migrationBtn.clearAnimation();
						migrationBtn.setImageResource(R.drawable.tp_router_migraton_btn_bg);
						progressTps.setText(Html.fromHtml(getString(R.string.tp_dragon_copy_tp_login_failed_text)));
					}
				});
				break;
			case COPY_FAILED:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						migrationTips.setText(R.string.tp_dragon_copy_try_again_text);
						migrationBtn.clearAnimation();
						migrationBtn.setImageResource(R.drawable.tp_router_migraton_btn_bg);
						progressTps.setText(Html.fromHtml(getString(R.string.tp_dragon_copy_failed_and_try_text)));
					}
				});
				break;
			default:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						migrationTips.setText(R.string.tp_dragon_copy_try_again_text);
						migrationBtn.clearAnimation();
						migrationBtn.setImageResource(R.drawable.tp_router_migraton_btn_bg);
						SpannableString sp = new SpannableString(getResources().getString(R.string.tp_dragon_copy_failed_and_try_text));
						// Colours characters 0 to 4 of the string, so the text must be at least
						// four characters long or setSpan throws IndexOutOfBoundsException.
						sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.router_migration_errror_color)), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						progressTps.setText(sp);
					}
				});
				break;
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					migrationTips.setText(R.string.tp_dragon_copy_try_again_text);
					migrationBtn.clearAnimation();
					migrationBtn.setImageResource(R.drawable.tp_router_migraton_btn_bg);
					progressTps.setText(Html.fromHtml(getString(R.string.tp_dragon_copy_newifi_login_failed_text)));
				}
			});
		}
	}

	/**
	 * Shows the guide dialog; confirming with the checkbox ticked stores false under
	 * IS_SHOWN_TP_MIGRATION_GUIDE, so onCreate skips it on the next launch.
	 */
	private void routerMigrationWarnInfo() {
		final View view = LayoutInflater.from(this).inflate(R.layout.tp_router_migration_dialog, null);
		final CheckBox migrationCheckBox = (CheckBox)view.findViewById(R.id.tp_migration_checkBox);
		final XAlertDialog dialog = new XAlertDialog.Builder(this)
		.setTitle(R.string.tp_dragon_copy_main_router_change).setContentView(view)
		.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (migrationCheckBox.isChecked()) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(IS_SHOWN_TP_MIGRATION_GUIDE, false);
					// commit writes the preference synchronously before the dialog closes.
					editor.commit();
				}
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}
}
