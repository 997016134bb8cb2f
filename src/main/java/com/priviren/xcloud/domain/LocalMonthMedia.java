/*
 * Groups LocalFile entries under one create date, with a checked flag for choosing the whole group
 * and a flag marking the last-week group; getMonth formats the date anew on each call.
 */
package com.priviren.xcloud.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 本地月份媒体：the pictures or videos of one month, or (isLastWeek) those of the last seven
 * days. The month is the create date as "yyyy/MM", e.g. "2014/03"; a group without a date has no
 * month.
 */
public class LocalMonthMedia extends Domain implements Cloneable {

	private static final long serialVersionUID = 1L;

	private Date createDate;
	private List<LocalFile> localFileList;
	private boolean isChecked;
	private boolean isLastWeek;

	public LocalMonthMedia() {
		super();
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getMonth() {
		if (createDate == null) {
			return null;
		}
		// Formats in the phone's default time zone, so an instant near the start of a month can
		// fall in different months on phones set to different zones.
		return new SimpleDateFormat("yyyy/MM").format(createDate);
	}

	public List<LocalFile> getLocalFileList() {
		return localFileList;
	}

	public void setLocalFileList(List<LocalFile> localFileList) {
		this.localFileList = localFileList;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isLastWeek() {
		return isLastWeek;
	}

	public void setLastWeek(boolean isLastWeek) {
		this.isLastWeek = isLastWeek;
	}

	/**
	 * A copy sharing the file list; callers give the copy its own list.
	 */
	@Override
	public LocalMonthMedia clone() {
		try {
			// Object.clone copies references, so both objects share the same createDate object as
			// well as the same list.
			return (LocalMonthMedia) super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
