/*
 * Abstract base for a third-party share target, holding its display resources, login state, loaded
 * friend list and the friends picked for tagging. Subclasses supply authorization, the login
 * check, friend loading, posting and shutdown. The constructor builds the label from the string
 * resource and gets the login state by calling the subclass's isLogin(Context). Callers read and
 * change the flags and lists through the accessors, and hasInternet is a shared connectivity
 * check.
 */
package com.priviren.xcloud.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.priviren.xcloud.domain.Domain;

import java.util.ArrayList;

/**
 * Share的抽象类
 */
public abstract class BaseShare extends Domain {
	/**
	 * Passed to a login listener's onError when authorize logs out, so a logout can be told apart
	 * from a failed login, which passes null.
	 */
	public static final String ERR_LOGOUT ="logout";
	private static final long serialVersionUID = 1L;
	protected final static int count = 20;
	// 分享至第三方名字
	protected String shareName;
	// 是否选中
	protected boolean isSelected = true;
	// 是否登录
	protected boolean isLogin = false;
	// 对应的图标
	protected int rIconId;
	protected int rUnIconId;
	protected int rStringId;

	// 登录事件
	protected OnShareEventsListener onlogin;
	// 获取好友事件
	protected OnShareEventsListener onGetFriend;

	protected Context context;

	Handler handler=new Handler();
	public BaseShare() {
	}

	/**
	 * isLogin(context) is a subclass override called during construction. It runs before the
	 * subclass's field initializers and constructor body, so it must not rely on them. Any
	 * subclass field it sets must have no initializer, or the initializer will overwrite it.
	 */
	public BaseShare(Context context, int rIconId, int rUnIconId,
			int rStringId) {
		super();
		this.context = context;
		this.isSelected = true;
		this.isLogin = isLogin(context);
		this.rIconId = rIconId;
		this.rStringId = rStringId;
		// rStringId must name a valid string resource. The resulting name is what FacebookShare
		// reports back to its share listeners.
		this.shareName=context.getString(rStringId);;
		this.rUnIconId=rUnIconId;
	}

	// 登陆
	public abstract void authorize(Context context,
			OnShareEventsListener onlogin);

	// 检查是否已经登陆
	protected abstract boolean isLogin(Context context);

	// 获取好友
	public abstract void nextGetFriend(boolean restart,
			OnShareEventsListener onGetFriend);

	/**
	 * 分享内容
	 * 
	 * @param content
	 *            文本内容
	 * @param file
	 *            附件存储路径
	 * @param lat
	 *            纬度
	 * @param lon
	 *            经度
	 * @param listener
	 *            分享结果回调
	 */
	public abstract void update(final String content,
			final String file, final String lat, final String lon,
			final OnShareEventsListener listener);

	/**
	 * 判断网络是否能用
	 * @param context
	 * @return
	 */
	public static boolean hasInternet(Context context){
		// True only when a ConnectivityManager exists and its active network is both connected and
		// available; no active network gives false.
		boolean f=false;
		 ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 if(cm!=null){
			  NetworkInfo a= cm.getActiveNetworkInfo();
			 if(a!=null&&a.isConnected()&&a.isAvailable()){
				 f=true;
			 }
		 }
		 return f;
	}

	public boolean isLoadFriend() {
		return isLoadFriend;
	}

	/**
	 * FacebookShare sets this after parsing a friend list and clears it on logout.
	 */
	protected boolean isLoadFriend = false;

	public int getrUnIconId() {
		return rUnIconId;
	}

	public void setrUnIconId(int rUnIconId) {
		this.rUnIconId = rUnIconId;
	}

	/**
	 * The getters return these live lists rather than copies, so callers and the share object see
	 * the same contents.
	 */
	protected ArrayList<Friend> friendLists = new ArrayList<Friend>();

	protected ArrayList<Friend> selectedFriends = new ArrayList<Friend>();

	/**
	 * Marks whether another page of friends can be fetched; this class changes it only through
	 * setHasnext.
	 */
	protected boolean hasnext = false;
	

	public boolean isHasnext() {
		return hasnext;
	}

	public void setHasnext(boolean hasnext) {
		this.hasnext = hasnext;
	}

	public abstract void shutdown();

	public ArrayList<Friend> getSelectedFriends() {
		return selectedFriends;
	}

	public void setSelectedFriends(ArrayList<Friend> selectedFriends) {
		this.selectedFriends = selectedFriends;
	}

	public int getrStringId() {
		return rStringId;
	}

	public void setrStringId(int rStringId) {
		this.rStringId = rStringId;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getrIconId() {
		return rIconId;
	}

	public void setrIconId(int rIconId) {
		this.rIconId = rIconId;
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public ArrayList<Friend> getFriendLists() {
		return friendLists;
	}

}
