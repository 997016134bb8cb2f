/*
 * Returns one day's recordings as two lists, continuous file spans and alarm event spans, each
 * entry holding a start and an end in seconds. Both lists start empty, so a failed search still
 * yields lists to iterate.
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.RouterBaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 按天查询录像的响应：录像文件及报警事件，时间均为秒（自1970年起）
 */
public class RouterDragonEyeVideoSearchResponse extends RouterBaseResponse {
	private static final long serialVersionUID = 1L;
	// 查询是否成功
	private boolean isVideoSearchSuccess;
	/**
	 * Recorded spans are kept in the order the filler adds them; nothing here sorts them or merges
	 * overlaps.
	 */
	private List<RouterDragonEyeRecordFileInfo> fileInfoList = new ArrayList<RouterDragonEyeRecordFileInfo>();
	/**
	 * Alarm spans are kept separate from fileInfoList, and nothing here checks that an event lies
	 * inside a recorded span.
	 */
	private List<RouterDragonEyeRecordEventInfo> eventInfoList = new ArrayList<RouterDragonEyeRecordEventInfo>();

	/**
	 * 一段录像
	 */
	public static class RouterDragonEyeRecordFileInfo extends Domain {
		private static final long serialVersionUID = 1L;
		/**
		 * The unit is seconds, not milliseconds: multiply by 1000 before building a
		 * java.util.Date, so 3600 becomes 3600000 ms.
		 */
		private long videoRecordStartTime;
		/**
		 * The default is 0 until set. A span's length in seconds is end minus start, for example
		 * 7260 - 3600 = 3660.
		 */
		private long videoRecordEndTime;

		public long getVideoRecordStartTime() {
			return videoRecordStartTime;
		}

		public void setVideoRecordStartTime(long videoRecordStartTime) {
			this.videoRecordStartTime = videoRecordStartTime;
		}

		public long getVideoRecordEndTime() {
			return videoRecordEndTime;
		}

		public void setVideoRecordEndTime(long videoRecordEndTime) {
			this.videoRecordEndTime = videoRecordEndTime;
		}
	}

	/**
	 * 一次报警事件
	 */
	public static class RouterDragonEyeRecordEventInfo extends Domain {
		private static final long serialVersionUID = 1L;
		/**
		 * Uses the same seconds unit as the file spans, so an event and a file can be compared
		 * directly without conversion.
		 */
		private long eventStartTime;
		private long eventEndTime;

		public long getEventStartTime() {
			return eventStartTime;
		}

		public void setEventStartTime(long eventStartTime) {
			this.eventStartTime = eventStartTime;
		}

		public long getEventEndTime() {
			return eventEndTime;
		}

		public void setEventEndTime(long eventEndTime) {
			this.eventEndTime = eventEndTime;
		}
	}

	public boolean isVideoSearchSuccess() {
		return isVideoSearchSuccess;
	}

	public void setVideoSearchSuccess(boolean isVideoSearchSuccess) {
		this.isVideoSearchSuccess = isVideoSearchSuccess;
	}

	public List<RouterDragonEyeRecordFileInfo> getFileInfoList() {
		return fileInfoList;
	}

	public void setFileInfoList(List<RouterDragonEyeRecordFileInfo> fileInfoList) {
		this.fileInfoList = fileInfoList;
	}

	public List<RouterDragonEyeRecordEventInfo> getEventInfoList() {
		return eventInfoList;
	}

	public void setEventInfoList(List<RouterDragonEyeRecordEventInfo> eventInfoList) {
		this.eventInfoList = eventInfoList;
	}
}
