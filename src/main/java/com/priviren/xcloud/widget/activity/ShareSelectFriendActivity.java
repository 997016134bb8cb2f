/*
 * Lets the user pick friends to share with on up to two logged-in share services taken from
 * ShareActivity.shareList. Each service gets a ListView page in an XViewPager; with two services a
 * pair of radio buttons and the pager follow each other, and with one a plain label replaces them.
 * Friends load page by page through nextGetFriend, and leftListener or rightListener refreshes the
 * matching adapter and dismisses the progress dialog on the UI thread. Pressing back copies each
 * friend's selected flag into the service's selected list and sets RESULT_OK.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.share.BaseShare;
import com.priviren.xcloud.share.Friend;
import com.priviren.xcloud.share.OnShareEventsListener;
import com.priviren.xcloud.widget.adapter.ShareSelectFriendAdapter;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享选择好友
 */
public class ShareSelectFriendActivity extends BaseXCloudActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Used only to delay the first friend load by 300 ms.
	 */
	Handler handler = new Handler();
	
	private ShareSelectFriendAdapter leftAdapter;
	private ShareSelectFriendAdapter rightAdapter;
	private XProgressDialog progressDialog;
	private ListView friendListViewLeft;//第一个分享类型的好友列表
	private ListView friendListViewRight;//第二个分享类型的好友列表

	private ArrayList<BaseShare> shareList = new ArrayList<BaseShare>();

	private LinearLayout switchMenuLayout;//选择分享类型布局
	private RelativeLayout singleSubLayout;//对单独的分享类型设置显示样式
	private TextView singleSubText;//对单独的选择的分享类型显示样式
	private RadioButton leftRadioButton;//选择第一个还是第二个分享类型
	private RadioButton rightRadioButton;
	
	private XViewPager viewPager;//显示各分享类型的好友列表
	private ViewPagerAdapter viewPagerAdapter;//viewPager的转换器
	/**
	 * Records which page last triggered a load; loadLeftFriendData and loadRightFriendData act
	 * only when it flips, so selecting the same page again does not start another request.
	 */
	private boolean isLeft = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the base class's onCreate already sees
		// this layout.
		setContentView(R.layout.share_select_friends_layout);
		super.onCreate(savedInstanceState);
		initShareList();
		initialize();
	}
	
	/**
	 * Only logged-in services are copied, in their original order, so index 0 feeds the left list
	 * and index 1 feeds the right list.
	 */
	void initShareList(){
		List<BaseShare> shares = ShareActivity.shareList;
		for(BaseShare share:shares){
			if(share.isLogin()){
				shareList.add(share);
			}
		}
	}
	
	void initialize() {
		// The dialog is created and dismissed at once, then reused by later show calls; cancelling
		// it runs onBackPressed, which saves the selections and leaves.
		progressDialog = XProgressDialog.show(this, getString(R.string.friends_loading));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		progressDialog.dismiss();
		topTitleTxv.setText(R.string.share_friend_title);
		
		singleSubLayout = (RelativeLayout) findViewById(R.id.singleSubLayout);
		singleSubText = (TextView) findViewById(R.id.singleSubText);
		switchMenuLayout = (LinearLayout) findViewById(R.id.switchMenuLayout);
		leftRadioButton = (RadioButton) findViewById(R.id.leftRadioButton);
		rightRadioButton = (RadioButton) findViewById(R.id.rightRadioButton);
		
		friendListViewLeft = createListView();
		friendListViewRight = createListView();
		viewPager = (XViewPager) findViewById(R.id.viewPager);
		List<View> views = new ArrayList<View>();
		// The pager gets two pages only when more than one service is logged in; services past the
		// second are never shown.
		if(!shareList.isEmpty() && shareList.size()>1){
			views.add(friendListViewLeft);
			views.add(friendListViewRight);
		}else{
			views.add(friendListViewLeft);
		}
		viewPagerAdapter = new ViewPagerAdapter(views);
		viewPager.setAdapter(viewPagerAdapter);
		
		viewPager.setOnPageChangeListener(onPageChangeListener);
		
		
		if(shareList != null){
			if(shareList.size()>1){
				singleSubLayout.setVisibility(android.view.View.GONE);
				switchMenuLayout.setVisibility(android.view.View.VISIBLE);
				
				leftRadioButton.setText(shareList.get(0).getrStringId());
				rightRadioButton.setText(shareList.get(1).getrStringId());
				
				leftAdapter = new ShareSelectFriendAdapter(this,shareList.get(0).getFriendLists());
				friendListViewLeft.setAdapter(leftAdapter);
				rightAdapter = new ShareSelectFriendAdapter(this,shareList.get(1).getFriendLists());
				friendListViewRight.setAdapter(rightAdapter);
			}else
			{
				
				singleSubLayout.setVisibility(android.view.View.VISIBLE);
				switchMenuLayout.setVisibility(android.view.View.GONE);
				
				singleSubText.setText(shareList.get(0).getrStringId());
				leftAdapter = new ShareSelectFriendAdapter(this,shareList.get(0).getFriendLists());
				friendListViewLeft.setAdapter(leftAdapter);
			}
			// The first service's first page is requested 300 ms later with true, and only if its
			// friends are not loaded yet.
			final BaseShare share = shareList.get(0);
			if(share.isLogin()){
				if(!share.isLoadFriend()) {
					handler.postDelayed(new Runnable() {
						public void run() {
							progressDialog.show();
							share.nextGetFriend(true, leftListener);

						}
					}, 300);
				}
			}else{
					XToast.showToast(String.format(getString(R.string.please_login_share_tip),getString(share.getrStringId())),
							0);
			}
		}
		
		leftRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);		
		rightRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
		
		friendListViewLeft.setOnItemClickListener(this);
		friendListViewRight.setOnItemClickListener(this);
	}
	
	/**
	 * A radio-button change moves the pager; a pager swipe checks the button instead. The check
	 * fires onCheckedChangeListener, which sets the page that is already current.
	 */
	private void showRightFriendList(boolean isFromScroll){
		if(!isFromScroll){
			viewPager.setCurrentItem(1);
		}else{
			rightRadioButton.setChecked(true);
		}
	}
	
	private void showLeftFriendList(boolean isFromScroll){
		if(!isFromScroll){
			viewPager.setCurrentItem(0);
		}else{
			leftRadioButton.setChecked(true);
		}
	}

	/**
	 * Builds each pager page in code as a full-size list with a 1 px divider and a transparent
	 * cache color hint.
	 */
	private ListView createListView(){
		ListView mListView = new ListView(this);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_view_divider_color)));
		mListView.setDividerHeight(1);
		mListView.setBackgroundDrawable(null);
		mListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		mListView.setDrawSelectorOnTop(false);
		mListView.setSelector(R.drawable.listview_selecter_bg);
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mListView.setLayoutParams(params);
		return mListView;
	}
	
	

	@Override
	public void onBackPressed() {
		// Each service's selected list is rebuilt from scratch from the friends whose selected
		// flag is set, so earlier entries and deselected friends drop out.
		for(int i=0;i<shareList.size();i++) {
			BaseShare share = shareList.get(i);
			ArrayList<Friend> friends = share.getFriendLists();
			ArrayList<Friend> selectedFriends = share.getSelectedFriends();
			selectedFriends.clear();
			for(int j=0; j<friends.size(); j++) {
				Friend friend = friends.get(j);
				if(friend.isSelected()) {
					selectedFriends.add(friend);
				}
			}
		}
		this.setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * While a service has more pages, its last row acts as a load-more entry: with 21 rows and
	 * isHasnext true, tapping position 20 calls nextGetFriend with false, and any other row goes
	 * to the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == friendListViewLeft){
			BaseShare share = shareList.get(0);
			if (share.isHasnext()) {
				if (position == share.getFriendLists().size() - 1) {
					progressDialog.show();
					share.nextGetFriend(false, leftListener);
				} else {
					leftAdapter.onItemClick(position);
				}
			} else {
				leftAdapter.onItemClick(position);
			}
		}else
		if(parent == friendListViewRight){
			BaseShare share = shareList.get(1);
			if (share.isHasnext()) {
				if (position == share.getFriendLists().size() - 1) {
					progressDialog.show();
					share.nextGetFriend(false, rightListener);
				} else {
					rightAdapter.onItemClick(position);
				}
			} else {
				rightAdapter.onItemClick(position);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		// finish() does not go through onBackPressed, so the selection copy and setResult run only
		// on the back path.
		case R.id.topRightBtn: //完成
			finish();
			break;
		}
	}
	
	/**
	 * Only reacts when a button becomes checked; the other button's uncheck event is ignored.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch(buttonView.getId()){
			case R.id.leftRadioButton:
				if(isChecked){
					showLeftFriendList(false);
				}
				break;
			case R.id.rightRadioButton:
				if(isChecked){
					showRightFriendList(false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Both callbacks are wrapped in runOnUiThread, so the adapter refresh and dialog dismissal
	 * happen on the main thread whichever thread calls them; onError also refreshes the list
	 * before showing the error toast.
	 */
	OnShareEventsListener leftListener = new OnShareEventsListener() {

		@Override
		public void onError(String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					leftAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
					XToast.showToast(R.string.get_friends_err_tip,0);
				}
			});
		}

		@Override
		public void onComplete(Bundle value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					leftAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
				}
			});
		}
	};
	
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int i) {
			// For page 0 the button is synced before loading; for page 1 the load starts before
			// the button is synced.
			if(i == 0){
				showLeftFriendList(true);
				loadLeftFriendData();
			}else{
				loadRightFriendData();
				showRightFriendList(true);
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	/**
	 * Starting with isLeft true, the first swipe to page 1 sets it to false and, when the second
	 * service is logged in and not yet loaded, shows the dialog and requests its first page; a
	 * service that is not logged in gets a login toast instead.
	 */
	private void loadRightFriendData(){
		if(isLeft){
			isLeft = false;
			final BaseShare share = shareList.get(1);
			if(share.isLogin()){
				if(!share.isLoadFriend()) {
					progressDialog.show();
					share.nextGetFriend(true, rightListener);
				}
			}else{
				XToast.showToast(String.format(getString(R.string.please_login_share_tip),getString(share.getrStringId())),
						0);
			}
			
		}
	}
	
	/**
	 * Runs only after the right page was shown; it reloads the first service only when
	 * isLoadFriend reports it as not loaded.
	 */
	private void loadLeftFriendData(){
		if(!isLeft){
			isLeft = true;
			BaseShare share = shareList.get(0);
			if(share.isLogin()){
				if(!share.isLoadFriend()) {
					progressDialog.show();
					share.nextGetFriend(true, leftListener);
				}
			}else{
				XToast.showToast(String.format(getString(R.string.please_login_share_tip),getString(share.getrStringId())),
						0);
			}
		}
	}
	
	/**
	 * Mirrors leftListener for the second service's adapter.
	 */
	OnShareEventsListener rightListener = new OnShareEventsListener() {

		@Override
		public void onError(String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rightAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
					XToast.showToast(R.string.get_friends_err_tip,0);
				}
			});
		}

		@Override
		public void onComplete(Bundle value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rightAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
				}
			});
		}
	};
}
