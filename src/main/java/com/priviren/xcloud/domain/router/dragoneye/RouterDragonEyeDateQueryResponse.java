/*
 * Carries the result of a month-wide recording query: a success flag and recordDate, the per-day
 * string a caller indexes to mark days with footage.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
 * 按月查询录像日期的响应
 */
public class RouterDragonEyeDateQueryResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 查询是否成功
	private boolean isDateQuerySuccess;
	/**
	 * One character per day of the month, '1' where the day has recordings, '0' otherwise; the
	 * first character is day 1.
	 */
	private String recordDate;

	public boolean isDateQuerySuccess() {
		return isDateQuerySuccess;
	}

	public void setDateQuerySuccess(boolean isDateQuerySuccess) {
		this.isDateQuerySuccess = isDateQuerySuccess;
	}

	/**
	 * Day d sits at index d - 1: for "0100", charAt(1) is '1', so day 2 has recordings. The value
	 * is null until set.
	 */
	public String getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(String recordDate) {
		this.recordDate = recordDate;
	}
}
