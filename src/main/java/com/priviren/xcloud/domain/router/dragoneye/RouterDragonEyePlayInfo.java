/*
 * Bundles the arguments for a camera video call into one object passed as a method parameter: the
 * video and playback types, the stream type, the address and session, the custom record length,
 * pause and resume control, search type, RTP port and a quality switch. Each field is set on its
 * own through its setter. Unset references stay null, except ip, which starts as an empty string;
 * rtpPort and streamControlTime start at 0. Three nested enums carry int codes for the search
 * type, stream control and quality switch. None of them has a lookup from a code back to a
 * constant, so mapping a code back means scanning values().
 */
package com.priviren.xcloud.domain.router.dragoneye;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.type.RouterDargonEyeLivePlayStreamType;
import com.priviren.xcloud.type.RouterDargonEyePlayBackType;
import com.priviren.xcloud.type.RouterDargonEyeVideoType;

/**
 * 用于方法的入参
 */
public class RouterDragonEyePlayInfo extends Domain {
	private static final long serialVersionUID = 1L;
	private RouterDargonEyeVideoType type;
	private RouterDragonEyeRecordConfig recordConfig;
	private RouterDargonEyePlayBackType playBackType;
	private RouterDargonEyeLivePlayStreamType streamType;
	/**
	 * Starts as an empty string rather than null; setIp stores whatever it is given, including
	 * null.
	 */
	private String ip = "";
	// 自定义录像时长
	private String timeParams;
	
	/**暂停，恢复类型*/
	private RouterDragonEyeStreamControlType streamControlType;
	/**倍速回放速度*/
	private long streamControlTime;
	
	private String sessionId;
	private RouterDragonEyeVideoSearchType routerDragonEyeVideoSearchType;
	
	// rtp使用端口,在得到视频的响应中得到
	private int rtpPort;
	// 切换视频类型
	private RouterDragonEyeChangeVideoType changeVideoType;
	
	/**
	 * Fields keep their Java defaults here, apart from the ip initializer above.
	 */
	public RouterDragonEyePlayInfo() {
		super();
	}
	
	public String getTimeParams() {
		return timeParams;
	}
	public void setTimeParams(String timeParams) {
		this.timeParams = timeParams;
	}
	
	public RouterDragonEyeVideoSearchType getRouterDragonEyeVideoSearchType() {
		return routerDragonEyeVideoSearchType;
	}
	
	public void setRouterDragonEyeVideoSearchType(RouterDragonEyeVideoSearchType routerDragonEyeVideoSearchType) {
		this.routerDragonEyeVideoSearchType = routerDragonEyeVideoSearchType;
	}
	
	/**
	 * Codes run from 0 to 3 with ALL first; it is the only enum in this class that uses 0.
	 */
	public enum RouterDragonEyeVideoSearchType{
		/** 全部录像 **/
		ALL(0) 
		/** 计划录像**/
		,PLAN(1)
		/** 手动录像**/
		,MANUAL(2)
		/** 报警录像**/
		,ALARM(3) ;

		private int value;
		
		private RouterDragonEyeVideoSearchType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * 控制流的类型
	 */
	public enum RouterDragonEyeStreamControlType{
		/**暂停*/
		STREAMPAUSE(1)
		/**恢复*/
		,STREAMRENEW(2)
		/**拖拽*/
		,SEREAMDRAG(3)
		;

		/**
		 * Codes start at 1, so an unset int of 0 matches no constant of this enum.
		 */
		private int value;
		private RouterDragonEyeStreamControlType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}

	}
	
	public RouterDragonEyeStreamControlType getStreamControlType() {
		return streamControlType;
	}
	
	public void setStreamControlType(RouterDragonEyeStreamControlType streamControlType) {
		this.streamControlType = streamControlType;
	}

	public long getStreamControlTime() {
		return streamControlTime;
	}
	
	public void setStreamControlTime(long streamControlTime) {
		this.streamControlTime = streamControlTime;
	}

	/**
	 * 切换视频的类型
	 */
	public enum RouterDragonEyeChangeVideoType {
		/** 由清晰变为流畅 **/
		CLEARTOFLUENCY(1)
		/** 流畅变为清晰 **/
		, FLUENCYTOCLEAR(2);


		/**
		 * Codes 1 and 2 give the direction of the quality switch; neither of them is 0.
		 */
		private int value;

		private RouterDragonEyeChangeVideoType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}


	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public RouterDargonEyeLivePlayStreamType getStreamType() {
		return streamType;
	}

	public void setStreamType(RouterDargonEyeLivePlayStreamType streamType) {
		this.streamType = streamType;
	}

	public RouterDargonEyeVideoType getType() {
		return type;
	}

	public void setType(RouterDargonEyeVideoType type) {
		this.type = type;
	}

	/**
	 * The accessors use the name dragonEyeRecordConfig while the field is recordConfig, so bean
	 * introspection exposes the property as dragonEyeRecordConfig.
	 */
	public RouterDragonEyeRecordConfig getDragonEyeRecordConfig() {
		return recordConfig;
	}

	public void setDragonEyeRecordConfig(RouterDragonEyeRecordConfig config) {
		this.recordConfig = config;
	}

	public RouterDargonEyePlayBackType getPlayBackType() {
		return playBackType;
	}

	public void setPlayBackType(RouterDargonEyePlayBackType playBackType) {
		this.playBackType = playBackType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns 0 until setRtpPort has been called.
	 */
	public int getRtpPort() {
		return rtpPort;
	}

	public void setRtpPort(int rtpPort) {
		this.rtpPort = rtpPort;
	}

	public RouterDragonEyeChangeVideoType getChangeVideoType() {
		return changeVideoType;
	}

	public void setChangeVideoType(RouterDragonEyeChangeVideoType ChangeVideoType) {
		this.changeVideoType = ChangeVideoType;
	}

	
	
}
