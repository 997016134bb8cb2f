/*
 * Gives every data class a row id, a creation time and a last-change time through plain accessors.
 * Because it is Serializable, subclasses such as Device and DownloadFile serialize these fields
 * along with their own.
 */
package com.priviren.xcloud.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the data classes: the row id and the times a record was created and last changed.
 * Records that are not stored keep id 0 and null times.
 */
public class Domain implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private Date createTime;
	private Date lastUpdateTime;

	public Domain() {
		super();
	}

	/**
	 * Both times hold the same Date object, so a new record reads as unchanged; mutating that Date
	 * afterwards changes both times.
	 */
	public Domain(long id, Date createTime) {
		super();
		this.id = id;
		this.createTime = createTime;
		this.lastUpdateTime = createTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
