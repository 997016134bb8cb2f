/*
 * Reads the user's name, email, mobile number and ID from the "UserInfo" object of a successful
 * lookup reply; parse stores them through the setters.
 */
package com.priviren.xcloud.domain.dtconnection;

import org.json.JSONObject;

public class GetXCloudUIDByUserNameResponse extends DTConnectionBaseResponse {

	private String strUserName;
	private String strEmail;
	private String strMobileNum;
	private String UID;

	public String getStrUserName() {
		return strUserName;
	}

	public void setStrUserName(String strUserName) {
		this.strUserName = strUserName;
	}

	public String getStrEmail() {
		return strEmail;
	}

	public void setStrEmail(String strEmail) {
		this.strEmail = strEmail;
	}

	public String getStrMobileNum() {
		return strMobileNum;
	}

	public void setStrMobileNum(String strMobileNum) {
		this.strMobileNum = strMobileNum;
	}

	public String getUID() {
		return UID;
	}

	public void setUID(String uID) {
		UID = uID;
	}

	public static GetXCloudUIDByUserNameResponse parse(String inJson) {
		GetXCloudUIDByUserNameResponse Response = new GetXCloudUIDByUserNameResponse();

		parseBaseResponse(inJson, Response);

		// On failure nothing past the base fields is read, so all four strings stay null.
		if (Response.isSuccess) {

			try {
				JSONObject jsonObject = new JSONObject(inJson);
				
				// Keys are read in order and any failure stops the rest: a missing
				// "UserMobilephone" leaves the name and email set but the mobile number and ID
				// null.
				JSONObject infoObject = jsonObject.getJSONObject("UserInfo");
				Response.setStrUserName(infoObject.getString("UserName"));
				Response.setStrEmail(infoObject.getString("UserEmail"));
				
				Response.setStrMobileNum(infoObject.getString("UserMobilephone"));
				Response.setUID(infoObject.getString("UserID"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return Response;
	}
}
