/*
 * A bean for one user: name and password, login count and last login time, contact details, the
 * account server's user id text, and online and tourist flags that start false.
 */
package com.priviren.xcloud.domain;

import java.util.Date;

/**
 * 用户 对应数据库表：t_user. A tourist is the user of the app before anyone logs in.
 */
public class User extends Domain {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	/** 登录次数 */
	private int loginTimer;
	private Date lastLoginTime;
	private String userEmail;
	private String mobilePhone;
	/** 账户服务器上的用户ID */
	private String userId;
	private boolean isOnline = false;
	private boolean isTourist = false;

	public User() {
		super();
	}

	/**
	 * Contact details, userId and the two flags are left for the setters.
	 */
	public User(String userName, String password, int loginTimer, Date lastLoginTime) {
		super();
		this.userName = userName;
		this.password = password;
		this.loginTimer = loginTimer;
		this.lastLoginTime = lastLoginTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// Stored exactly as passed in; this class does no hashing.
		this.password = password;
	}

	/**
	 * loginTimer and lastLoginTime have no setters, so only the four-argument constructor fills
	 * them; the no-argument form leaves them 0 and null.
	 */
	public int getLoginTimer() {
		return loginTimer;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isTourist() {
		return isTourist;
	}

	public void setTourist(boolean isTourist) {
		this.isTourist = isTourist;
	}

	@Override
	public String toString() {
		// The password is left out.
		return "User [userName=" + userName + ", userId=" + userId + ", isOnline=" + isOnline + ", isTourist="
			+ isTourist + "]";
	}
}
