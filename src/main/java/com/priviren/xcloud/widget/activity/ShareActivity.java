/*
 * Lets the user compose a post, with text and an image path taken from the launching intent, and
 * publish it in turn to each selected, logged-in share target, showing a progress dialog for each
 * one. The targets live in a static list that initShareList builds from the system language and
 * keeps across instances until that language changes. Pressing the share button starts a chain:
 * each target's update call reports back through one listener, whose callbacks call nextShare,
 * which after a one-second delay posts to the next target or closes the dialog. An optional
 * location from the location client supplies the latitude and longitude sent with each post, and
 * afterTextChanged caps the text at MAX_COUNT using the weighted count from calculateLength.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.priviren.xcloud.R;
import com.priviren.xcloud.share.BaseShare;
import com.priviren.xcloud.share.FacebookShare;
import com.priviren.xcloud.share.OnShareEventsListener;
import com.priviren.xcloud.share.SinaShare;
import com.priviren.xcloud.share.TencentShare;
import com.priviren.xcloud.share.TwitterShare;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.ShareAdapter;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;

public class ShareActivity extends BaseXCloudActivity implements
		View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, BDLocationListener {

	/**
	 * Static, so it outlives the activity; together with language it lets a new instance reuse the
	 * same share objects unless the system language has changed since they were built.
	 */
	protected static ArrayList<BaseShare> shareList;
	/**
	 * The language that shareList was last built for; null until the first build.
	 */
	private static Language language = null;
	private static final int shareSettingRequestCode = 1;
	private static final int shareSelectFriendRequestCode = 2;

	/** intent传递的图片路径key */
	public static final String SHARE_FILE_PATH = "filePath";
	/** intent传递的文字key */
	public static final String SHARE_TEXT = "text";

	/** 文字输入的最大长度 */
	public static final long MAX_COUNT = 140;

	private ListView shareListView;

	private ImageButton shareBtn;

	private TextView txtContentNum;

	private EditText edittxtContent;

	private TextView txtAddrStr;

	private ImageView share_a;
	private ImageView share_topic;
	private ImageView sharePosition;

	private ShareAdapter shareAdapter;
	private View linearLayout3;

	private TextView txtDialogTitle;
	private Dialog dialog;
	private LinearLayout cancelShareLayout;
	private ProgressBar progressBar;

	/**
	 * Created on the thread that constructs the activity, so the progress animation and the
	 * nextShare steps posted to it run on that thread.
	 */
	private Handler handler = new Handler();
	private LocationClient locationClient;
	/**
	 * Latitude and longitude of the last fix; both are 0 when no position is held, and they are
	 * sent as strings such as "0.0" with every post.
	 */
	private double lat = 0;
	private double lon = 0;
	/**
	 * isGetPosition becomes true once a fix has been shown; isInitPosition becomes true once
	 * initPosition has created locationClient.
	 */
	private boolean isGetPosition = false;
	private boolean isInitPosition = false;
	private String imagePath;
	/**
	 * Position in, and size of, the list of targets being posted; the dialog title shows them as
	 * (shareIndex + 1)/shareLength.
	 */
	private int shareIndex;
	private int shareLength;
	private BaseShare baseShare;

	private int editStart;
	private int editEnd;
	private String addrStr;

	/**
	 * Set on the main thread and read in share callbacks, which may arrive on another thread.
	 * currentListener holds the listener of the latest share run, so callbacks and delayed steps
	 * of an older run see a mismatch and stop.
	 */
	private volatile boolean isCancelShare = false;
	private volatile OnShareEventsListener currentListener;
	private boolean isLocationPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.share_layout);
		super.onCreate(savedInstanceState);
		initialize();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Marks every share item selected again; because shareList is static, the next instance
		// starts with all targets selected.
		if (shareList != null) {
			for (int i = 0; i < shareList.size(); i++) {
				shareList.get(i).setSelected(true);
			}
		}

		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.stop();
			locationClient = null;

			System.gc();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops location updates while the screen is hidden. onResume restarts them only if they
		// were running when the screen was paused.
		if (locationClient != null) {
			isLocationPaused = locationClient.isStarted();
			locationClient.unRegisterLocationListener(this);
			locationClient.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (locationClient != null && isLocationPaused) {
			locationClient.registerLocationListener(this);
			locationClient.start();
			locationClient.requestLocation();
		}
	}

	/**
	 * Must run after initialize, which looks up edittxtContent; setting the text fires
	 * afterTextChanged, so incoming text longer than MAX_COUNT is cut at once.
	 */
	private void initData() {

		Intent intent = getIntent();
		imagePath = intent.getStringExtra(SHARE_FILE_PATH);

		String text = intent.getStringExtra(SHARE_TEXT);
		edittxtContent.setText(text);

	}

	/**
	 * Looks up views, registers this activity as click, item and text listener, and starts with
	 * the share and helper buttons greyed. initShareList must follow the view lookups because it
	 * sets the adapter on shareListView and resizes it.
	 */
	void initialize() {
		topTitleTxv.setLines(1);
		topTitleTxv.setText(R.string.share_title);
		edittxtContent = (EditText) findViewById(R.id.edittxtContent);
		edittxtContent.clearFocus();
		txtContentNum = (TextView) findViewById(R.id.txtContentNum);
		txtContentNum.setText(Html.fromHtml(getString(
				R.string.share_input_text_num, 0, MAX_COUNT)));
		share_a = (ImageView) findViewById(R.id.share_a);
		share_topic = (ImageView) findViewById(R.id.share_topic);
		sharePosition = (ImageView) findViewById(R.id.share_position);
		shareListView = (ListView) findViewById(R.id.listView);
		linearLayout3 = findViewById(R.id.linearLayout3);
		txtAddrStr = (TextView) findViewById(R.id.txtPostion);
		shareBtn = (ImageButton) findViewById(R.id.shareBtn);

		shareBtn.setOnClickListener(this);
		shareListView.setOnItemClickListener(this);
		edittxtContent.addTextChangedListener(this);
		share_a.setOnClickListener(this);
		sharePosition.setOnClickListener(this);
		share_topic.setOnClickListener(this);
		linearLayout3.setOnClickListener(this);

		setShareMenuEnable(false);
		refreshButtonsEnable(false);

		initShareList();
		initDialog();

	}

	/**
	 * Builds a full-screen translucent dialog that the back key cannot dismiss; while sharing, the
	 * only way out is cancelShareLayout, handled in onClick.
	 */
	private void initDialog() {

		View convertView = LayoutInflater.from(this).inflate(
				R.layout.share_dialog_layout, null);
		txtDialogTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		cancelShareLayout = (LinearLayout) convertView
				.findViewById(R.id.cancelShareLayout);
		progressBar = (ProgressBar) convertView
				.findViewById(R.id.progressBar);

		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCancelable(false);

		dialog.addContentView(convertView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		cancelShareLayout.setOnClickListener(this);
	}

	/**
	 * Creates the client, registers this activity as listener and starts it, then sets options: a
	 * 3000 ms scan span, GPS on, bd09ll coordinates and cache disabled, before asking for a fix.
	 * It is called on the first press of the position button.
	 */
	void initPosition() {
		// 定位功能
		locationClient = new LocationClient(getApplicationContext());
		LocationClientOption locOption = new LocationClientOption();
		locationClient.registerLocationListener(this);
		locationClient.start();
		locOption.setProdName("xCloud");
		locOption.setAddrType("all");
		locOption.setScanSpan(3000);
		locOption.setOpenGps(true);
		locOption.setCoorType("bd09ll");
		locOption.setServiceName("com.baidu.location.service_v2.9");
		locOption.setPoiExtraInfo(false);
		locOption.disableCache(true);
		locOption.setPriority(2);
		locationClient.setLocOption(locOption);
		locationClient.requestLocation();

		isInitPosition = true;
	}

	/**
	 * Builds shareList on first use, shuts down and rebuilds it when the system language differs
	 * from the stored one, and otherwise reuses it. The Chinese setting gets one pair of targets
	 * and any other language gets the other pair; EN is the default passed to getSystemLanguage.
	 */
	void initShareList() {
		Language nowLanguage = SystemUtil.getSystemLanguage(Language.EN);
		int length;
		if (language == null) {
			shareList = new ArrayList<BaseShare>();
			// 按系统语言添加分享项
			if (nowLanguage.equals(Language.ZH)) {
				shareList = new ArrayList<BaseShare>();
				shareList.add(new SinaShare(this.getApplicationContext(),
						R.drawable.share_sina_icon,
						R.drawable.share_sina_icon_gary, R.string.share_sina));
				shareList
						.add(new TencentShare(this.getApplicationContext(),
								R.drawable.share_tencent_icon,
								R.drawable.share_tencent_icon_gary,
								R.string.share_tencent));
			} else {
				shareList.add(new FacebookShare(this.getApplicationContext(),
						R.drawable.share_facebook_icon,
						R.drawable.share_facebook_icon_gary,
						R.string.share_facebook));
				shareList
						.add(new TwitterShare(this.getApplicationContext(),
								R.drawable.share_twitter_icon,
								R.drawable.share_twitter_icon_gary,
								R.string.share_twitter));
			}
			language = nowLanguage;
		} else {
			// Each old item gets shutdown() before the list is cleared and refilled for the new
			// language.
			if (!language.equals(nowLanguage)) {
				length = shareList.size();
				for (int i = 0; i < length; i++) {
					shareList.get(i).shutdown();
				}
				shareList.clear();

				// 按系统语言添加分享项
				if (nowLanguage.equals(Language.ZH)) {
					shareList = new ArrayList<BaseShare>();
					shareList.add(new SinaShare(this.getApplicationContext(),
							R.drawable.share_sina_icon,
							R.drawable.share_sina_icon_gary,
							R.string.share_sina));
					shareList.add(new TencentShare(this
							.getApplicationContext(),
							R.drawable.share_tencent_icon,
							R.drawable.share_tencent_icon_gary,
							R.string.share_tencent));
				} else {
					shareList.add(new FacebookShare(this
							.getApplicationContext(),
							R.drawable.share_facebook_icon,
							R.drawable.share_facebook_icon_gary,
							R.string.share_facebook));
					shareList
							.add(new TwitterShare(this.getApplicationContext(),
									R.drawable.share_twitter_icon,
									R.drawable.share_twitter_icon_gary,
									R.string.share_twitter));
				}
			}
			language = nowLanguage;
		}

		// One logged-in target is enough to turn on the share button and the three helper buttons.
		length = shareList.size();
		for (int i = 0; i < length; i++) {
			if (shareList.get(i).isLogin()) {
				setShareMenuEnable(true); // 分享按钮启用
				refreshButtonsEnable(true);

				break;
			}
		}

		shareAdapter = new ShareAdapter(this, shareList);
		shareListView.setAdapter(shareAdapter);

		changeListViewSize();
	}

	/**
	 * 设置分享按钮是否启用
	 * 
	 * @param mEnable
	 */
	public void setShareMenuEnable(boolean mEnable) {
		// Only the background changes; the button stays clickable either way, and onClick checks
		// for a logged-in target itself.
		if (mEnable) {
			shareBtn.setBackgroundResource(R.drawable.top_bar_share_btn_bg);
		} else {
			shareBtn.setBackgroundResource(R.drawable.top_bar_share_btn_gray);
		}
	}

	/**
	 * 刷新三个功能按钮的启用状态
	 * 
	 * @param enabled
	 */
	public void refreshButtonsEnable(boolean enabled) {
		if (enabled) {
			share_a.setImageResource(R.drawable.share_a_bg);
			share_topic.setImageResource(R.drawable.share_topic_bg);
			// In the enabled state the position button shows its off image; onReceiveLocation
			// switches it to on once a fix arrives.
			sharePosition.setImageResource(R.drawable.share_position_off);
		} else {
			share_a.setImageResource(R.drawable.share_a_gray);
			share_topic.setImageResource(R.drawable.share_topic_gray);
			sharePosition.setImageResource(R.drawable.share_position_gray);
		}
	}

	// 根据Item的数量调整ListView的大小
	void changeListViewSize() {

		// Only the first row is measured, so every row is assumed to have its height.
		BaseAdapter baseAdapter = (BaseAdapter) shareListView.getAdapter();
		if (baseAdapter == null || baseAdapter.getCount() == 0) {
			shareListView.setVisibility(View.GONE);
			return;
		}

		shareListView.setVisibility(View.VISIBLE);

		int height = 0;

		View listItem = baseAdapter.getView(0, null, shareListView);
		// 计算子项View 的宽高
		listItem.measure(0, 0);
		// 计算所有子项的高度
		height = listItem.getMeasuredHeight() * baseAdapter.getCount();
		// Example: rows of 60 px, two items and a 1 px divider give 60 * 2 + 1 * (2 - 1) = 121 px,
		// so the list shows all rows without scrolling.
		ViewGroup.LayoutParams layoutParams = shareListView.getLayoutParams();
		// listview的高度就是所有子项的高度 再加上 子项间分割线高度总合

		layoutParams.height = height
				+ shareListView.getDividerHeight()
				* (baseAdapter.getCount() - 1);
		shareListView.setLayoutParams(layoutParams);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * 是否存在已经登录的分享项
	 * 
	 * @return
	 */
	public boolean hasLoginShareItem() {
		for (BaseShare share : shareList) {
			if (share.isLogin()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.shareBtn:
			// Posting needs a logged-in target, at least one target that is both selected and
			// logged in, non-blank text after trimming, and a network connection, checked in that
			// order; each failed check shows a toast and returns.
			if (!hasLoginShareItem()) {
				XToast.showToast(R.string.share_not_login_tip, 0);
				return;
			}
			// 选中的要分享的项
			shareLength = 0;
			final ArrayList<BaseShare> lists = new ArrayList<BaseShare>();
			for (BaseShare share : shareList) {
				if (share.isSelected() && share.isLogin()) {
					lists.add(share);
					shareLength++;
				}
			}

			if (shareLength > 0) {
				String shareContent = edittxtContent.getText().toString();
				shareContent = shareContent.trim();
				if (TextUtils.isEmpty(shareContent)) {
					XToast.showToast(R.string.share_edit_hit, 0);
					return;
				}

				// 检查当前的网络信号

				if (!BaseShare.hasInternet(this)) {
					XToast.showToast(R.string.camera_net_off_text, 0);
					return;
				}

				// 对话框
				dialog.show();

				// Reset before each run so that a cancel from an earlier run does not stop this
				// one.
				isCancelShare = false;

				// The bar climbs by 1 every 150 ms starting at 100 ms and stops at 90, about 13.45
				// s later; only onComplete sets it to 100.
				progressBar.setProgress(0);
				// 动画
				handler.postDelayed(progressRun, 100);

				shareIndex = 0;
				baseShare = lists.get(shareIndex);
				txtDialogTitle.setText(getString(baseShare.getrStringId())
						+ " (" + (shareIndex + 1) + "/" + shareLength + ")");

				// Assigning the new listener to currentListener before the call makes any callback
				// from an earlier run fail the identity check at its start. The trimmed text goes
				// to the first target, while nextShare reads the editor again for later ones.
				baseShare.update(shareContent, imagePath, lat + "", lon + "",
						currentListener = new OnShareEventsListener() {

							@Override
							public void onError(final String err) {
								if (this != currentListener) {
									return;
								}
								// 请求失败
								if (!isCancelShare) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											XToast.showToast(String.format(
													getResources().getString(
															R.string.share_err_tip),
													err), 0);
										}
									});
								}

								// Stops the animation for this target; nextShare restarts it from
								// 0 for the next one.
								handler.removeCallbacks(progressRun);

								nextShare(lists, this);
							}

							@Override
							public void onComplete(final Bundle values) {
								if (this != currentListener) {
									return;
								}
								if (!isCancelShare) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (values != null) {
												String name = values
														.getString("name");
												XToast.showToast(
														String.format(
																getResources().getString(
																		R.string.share_ok_tip),
																name),
														0);
											}
											progressBar.setProgress(100);
										}
									});
								}

								handler.removeCallbacks(progressRun);
								nextShare(lists, this);
							}
						});
			} else {
				XToast.showToast(R.string.share_not_selected_tip, 0);
				return;
			}
			break;
		// Dismisses at once and sets the flag; the post in progress keeps running, and its
		// callback ends the chain in nextShare.
		case R.id.cancelShareLayout:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			isCancelShare = true;

			break;
		case R.id.share_a:
			if (!hasLoginShareItem()) {
				XToast.showToast(R.string.share_not_login_text_tip, 0);
				return;
			}
			// The result comes back in onActivityResult, where this request code is not acted on.
			Intent intent = new Intent(this, ShareSelectFriendActivity.class);
			startActivityForResult(intent, shareSelectFriendRequestCode);

			break;
		case R.id.share_topic:
			if (!hasLoginShareItem()) {
				XToast.showToast(R.string.share_not_login_text_tip, 0);
				return;
			}

			Editable editable = edittxtContent.getText();
			Language language = SystemUtil.getSystemLanguage(Language.EN);

			// In Chinese mode two marks are inserted and the cursor is placed between them; for
			// example, with the cursor at 5 the marks fill positions 5 and 6 and the cursor moves
			// to 6. Otherwise one mark is inserted and the cursor goes after it.
			int index = Selection.getSelectionEnd(editable);
			switch (language) {
			case ZH:
				editable.insert(index, "##");
				Selection.setSelection(editable, index + 1);
				break;

			default:
				editable.insert(index, "#");
				Selection.setSelection(editable, index + 1);
				break;
			}
			break;
		case R.id.share_position:
			if (!hasLoginShareItem()) {
				XToast.showToast(R.string.share_not_login_text_tip, 0);
				return;
			}

			// The first press creates the client, which has already been started and asked for a
			// fix, so the else branch below starts it again only if isStarted() reports false.
			if (!isInitPosition) {
				// 第一次进入
				initPosition();
			}

			// A press after a fix works as a toggle: it stops updates, resets both coordinates to
			// 0 and empties the address, so later posts carry 0 for both.
			if (isGetPosition) {
				// 已经获取到了坐标,点击后取消
				locationClient.stop();
				locationClient.unRegisterLocationListener(this);
				lat = 0;
				lon = 0;
				txtAddrStr.setText("");
				sharePosition.setImageResource(R.drawable.share_position_off);
				isGetPosition = false;
			} else {
				if (!locationClient.isStarted()) {
					locationClient.registerLocationListener(this);
					locationClient.start();
					locationClient.requestLocation();
				}
			}
			break;
		case R.id.linearLayout3:
			if (imagePath != null) {
				Intent t_intent = new Intent(this, ImageShareActivity.class);
				t_intent.putExtra(ImageShareActivity.FILE_PATH_PARAM, imagePath);
				startActivity(t_intent);
			} else {
				String str = edittxtContent.getText().toString();
				if (TextUtils.isEmpty(str)) {
					XToast.showToast(R.string.share_edit_hit, 0);
				} else {
					Intent t_intent = new Intent(
							android.content.Intent.ACTION_SEND, null);
					t_intent.addCategory(Intent.CATEGORY_DEFAULT);
					t_intent.setType("text/*");
					t_intent.putExtra(Intent.EXTRA_TEXT, str);
					startActivity(t_intent);
				}

			}

			break;
		default:
			break;
		}
	}

	// 分享进度条动画
	Runnable progressRun = new Runnable() {

		@Override
		public void run() {
			progressBar.setProgress(progressBar.getProgress() + 1);
			// Rescheduling stops at 90, so the bar waits short of full until a callback finishes
			// the target.
			if (progressBar.getProgress() >= 90) {
				handler.removeCallbacks(this);
			} else {
				handler.postDelayed(this, 150);
			}
		}
	};

	/**
	 * Runs one second after a callback, on the handler's thread. It ignores calls whose listener
	 * is no longer currentListener, closes the dialog if the run was cancelled or the last target
	 * is done, and otherwise posts to the next target, reusing the same listener so its callbacks
	 * pass the identity check.
	 */
	private void nextShare(final ArrayList<BaseShare> lists,
			final OnShareEventsListener listener) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != currentListener) {
					return;
				}
				if (isCancelShare) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					// Example: with two targets, the first callback raises shareIndex to 1 and
					// posts to the second; the second callback raises it to 2, which equals
					// shareLength, so the dialog closes.
					shareIndex++;
					if (shareIndex >= shareLength) {
						dialog.dismiss();
					} else {
						progressBar.setProgress(0);
						handler.postDelayed(progressRun, 100);
						baseShare = lists.get(shareIndex);
						txtDialogTitle.setText(getString(baseShare
								.getrStringId())
								+ " (" + (shareIndex + 1) + "/" + shareLength + ")");

						baseShare.update(edittxtContent.getText().toString(),
								imagePath, lat + "", lon + "", listener);
					}
				}
			}
		}, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case shareSelectFriendRequestCode:

			break;
		case shareSettingRequestCode:
			// Rebuilds the adapter from logged-in targets only, leaving shareList itself as it is.
			ArrayList<BaseShare> lists = new ArrayList<BaseShare>();
			for (int i = 0; i < shareList.size(); i++) {
				if (shareList.get(i).isLogin()) {
					lists.add(shareList.get(i));
				}
			}
			shareAdapter = new ShareAdapter(this, lists);
			shareListView.setAdapter(shareAdapter);

			changeListViewSize();

			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		// The cursor position is read first, so trimming removes the characters just before the
		// cursor, where new text was typed.
		editStart = edittxtContent.getSelectionStart();
		editEnd = edittxtContent.getSelectionEnd();

		// The watcher is detached during trimming because each delete would otherwise call this
		// method again.
		edittxtContent.removeTextChangedListener(this);

		while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时
			// If the cursor is at the start, trimming moves to the end of the text. Example:
			// pasting 10 Chinese characters into text counted at 135 gives 145, and the loop
			// deletes the character before the cursor five times to reach 140.
			if (editStart <= 0) {
				editStart = s.length();
				editEnd = editStart;
			}
			s.delete(editStart - 1, editEnd);
			editStart--;
			editEnd--;
		}

		edittxtContent.setSelection(editStart);
		edittxtContent.addTextChangedListener(this);
		setLeftCount();

	}

	/**
	 * 计算分享内容的字数，一个汉字=两个英文字母 一个中文标点=两个英文标点 注意：该函数的不适用于对单个字符进行计算，因为单个字符四舍五入后都是1
	 * 
	 * @param c
	 * @return
	 */
	public static long calculateLength(CharSequence c) {
		// Chars with codes 1 to 126 count as half and every other char counts as one, then the sum
		// is rounded half up. For example, "ab" plus one Chinese character gives 0.5 + 0.5 + 1 =
		// 2, and "abc" gives 1.5, which rounds to 2. Counting is per UTF-16 char, so a character
		// outside the basic plane counts as two.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}

	/**
	 * 显示已输入字数
	 */
	private void setLeftCount() {

		// Shows the weighted count of the whole text against MAX_COUNT; the string resource is
		// parsed as HTML.
		String message = edittxtContent.getText().toString();

		txtContentNum.setText(Html.fromHtml(getString(
				R.string.share_input_text_num, calculateLength(message),
				MAX_COUNT)));

	}

	// 定位相关

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Fixes are ignored without a network connection. The address and coordinates are stored
		// at once, while the label, the icon and isGetPosition are updated on the UI thread.
		if (null != location && BaseShare.hasInternet(this)) {
			addrStr = location.getAddrStr();
			lat = location.getLatitude();
			lon = location.getLongitude();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					txtAddrStr.setText(addrStr);
					sharePosition.setImageResource(R.drawable.share_position_on);
					isGetPosition = true;
				}
			});

		}
	}

	/**
	 * Point-of-interest results are ignored.
	 */
	@Override
	public void onReceivePoi(BDLocation poi) {

	}
}
