/*
 * Models one device connected to the router under the new protocol: its addresses, per-band access
 * flags, connection band, names, type code, live and cumulative traffic figures and bandwidth
 * settings. It extends RouterBaseResponse, so each instance also carries the shared response
 * status fields. An instance is filled either through the no-argument constructor and the setters
 * or in one step through the all-arguments constructor. toString prints every own field, then the
 * inherited status and record fields. The nested FrequencyType maps the int codes 0, 1 and 2 to a
 * connection band and back.
 */
package com.priviren.xcloud.domain.router.basic;

import com.priviren.xcloud.domain.router.RouterBaseResponse;

/**
* 新协议下连接的设备
*/
public class RouterConnectDeviceNew extends RouterBaseResponse{
    /**
     * Java serialization rejects a stream whose recorded value differs from this one, so changing
     * it makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    //设备MAC地址
    private String mac;
    //设备IP地址
    private String ip;
    //设备接入网络是否被禁用
    private boolean disabledNet;
    //设备接入路由2.4G是否被禁用
    private boolean disabledConnectRouter24G;
    //设备接入路由5G是否被禁用
    private boolean disabledConnectRouter5G;
    //设备连接频率
    private FrequencyType frequency;
    //设备名称
    private String deviceName;
    //设备别名
    private String nickName;
    //当前设备连接持续时间，单位为秒，0表示设备离线
    private long connectedTime;
    //设备品牌
    private String deviceBrand;
    //1-表示为PC，2-表示为为Pad，3-表示为Phone，0-其他
    private String deviceType;
    
    
    //当前上传速度，单位kbps，int
    private int curUploadRate;
    //当前下载速度，单位kbps，int
    private int curDownloadRate;
    //平均上传速度，单位kbps，int
    private int averageUploadRate;
    //平均下载速度，单位kbps，int
    private int averageDownloadRate;
    //峰值上传速度，单位kbps，int
    private int peakUploadRate;
    //峰值下载速度，单位kbps，int
    private int peakDownloadRate;
    //总上传流量，单位B，number
    private long totalUploadFlow;
    //总下载流量，单位B，number
    private long totalDownloadFlow;
    //优先级等级 -1:禁止访问互联网   0:低优先级   1:高优先级
    private int bandWidthLimitMin;
    //限速值，0：不限制否则单位kbps
    private int bandWidthLimitMax;
    
	public String getMac() {
		return mac;
	}

	/**
	 * Like every setter in this class, it stores the argument as given, with no check on format,
	 * range or null.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isDisabledNet() {
		return disabledNet;
	}

	public void setDisabledNet(boolean disabledNet) {
		this.disabledNet = disabledNet;
	}

	public boolean isDisabledConnectRouter24G() {
		return disabledConnectRouter24G;
	}

	public void setDisabledConnectRouter24G(boolean disabledConnectRouter24G) {
		this.disabledConnectRouter24G = disabledConnectRouter24G;
	}

	public boolean isDisabledConnectRouter5G() {
		return disabledConnectRouter5G;
	}

	public void setDisabledConnectRouter5G(boolean disabledConnectRouter5G) {
		this.disabledConnectRouter5G = disabledConnectRouter5G;
	}

	/**
	 * Null if nothing set it, or if it was set from FrequencyType.getObject with a code outside 0
	 * to 2.
	 */
	public FrequencyType getFrequency() {
		return frequency;
	}

	public void setFrequency(FrequencyType frequency) {
		this.frequency = frequency;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * A fresh instance also returns 0 here, so it reads as offline until a value is set.
	 */
	public long getConnectedTime() {
		return connectedTime;
	}

	public void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	/**
	 * The type code is a String, so the PC code must be matched as the text "1" with equals, not
	 * compared as a number.
	 */
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public int getCurUploadRate() {
		return curUploadRate;
	}

	public void setCurUploadRate(int curUploadRate) {
		this.curUploadRate = curUploadRate;
	}

	public int getCurDownloadRate() {
		return curDownloadRate;
	}

	public void setCurDownloadRate(int curDownloadRate) {
		this.curDownloadRate = curDownloadRate;
	}

	public int getAverageUploadRate() {
		return averageUploadRate;
	}

	public void setAverageUploadRate(int averageUploadRate) {
		this.averageUploadRate = averageUploadRate;
	}

	public int getAverageDownloadRate() {
		return averageDownloadRate;
	}

	public void setAverageDownloadRate(int averageDownloadRate) {
		this.averageDownloadRate = averageDownloadRate;
	}

	public int getPeakUploadRate() {
		return peakUploadRate;
	}

	public void setPeakUploadRate(int peakUploadRate) {
		this.peakUploadRate = peakUploadRate;
	}

	public int getPeakDownloadRate() {
		return peakDownloadRate;
	}

	public void setPeakDownloadRate(int peakDownloadRate) {
		this.peakDownloadRate = peakDownloadRate;
	}

	/**
	 * Byte totals are long because an int tops out at 2,147,483,647 bytes, about 2 GiB, while the
	 * kbps rates fit in int.
	 */
	public long getTotalUploadFlow() {
		return totalUploadFlow;
	}

	public void setTotalUploadFlow(long totalUploadFlow) {
		this.totalUploadFlow = totalUploadFlow;
	}

	public long getTotalDownloadFlow() {
		return totalDownloadFlow;
	}

	public void setTotalDownloadFlow(long totalDownloadFlow) {
		this.totalDownloadFlow = totalDownloadFlow;
	}

	/**
	 * A result of -1 blocks internet access on the priority scale; this value is stored apart from
	 * disabledNet, and nothing in this class keeps the two in agreement.
	 */
	public int getBandWidthLimitMin() {
		return bandWidthLimitMin;
	}

	public void setBandWidthLimitMin(int bandWidthLimitMin) {
		this.bandWidthLimitMin = bandWidthLimitMin;
	}

	/**
	 * 0 means no limit, so code that applies a limit should test for a value above 0 and not treat
	 * 0 as a zero-rate cap.
	 */
	public int getBandWidthLimitMax() {
		return bandWidthLimitMax;
	}

	public void setBandWidthLimitMax(int bandWidthLimitMax) {
		this.bandWidthLimitMax = bandWidthLimitMax;
	}
	
	

	@Override
	public String toString() {
		// Reads isSuccess, responseType and errorMsg directly as inherited fields, but id,
		// createTime and lastUpdateTime through getters; a field added to this class is missing
		// from the output until it is added here.
		return "RouterConnectDeviceNew [mac=" + mac + ", ip=" + ip + ", disabledNet=" + disabledNet
				+ ", disabledConnectRouter24G=" + disabledConnectRouter24G + ", disabledConnectRouter5G="
				+ disabledConnectRouter5G + ", frequency=" + frequency + ", deviceName=" + deviceName + ", nickName="
				+ nickName + ", connectedTime=" + connectedTime + ", deviceBrand=" + deviceBrand + ", deviceType="
				+ deviceType + ", curUploadRate=" + curUploadRate + ", curDownloadRate=" + curDownloadRate
				+ ", averageUploadRate=" + averageUploadRate + ", averageDownloadRate=" + averageDownloadRate
				+ ", peakUploadRate=" + peakUploadRate + ", peakDownloadRate=" + peakDownloadRate + ", totalUploadFlow="
				+ totalUploadFlow + ", totalDownloadFlow=" + totalDownloadFlow + ", bandWidthLimitMin="
				+ bandWidthLimitMin + ", bandWidthLimitMax=" + bandWidthLimitMax + ", isSuccess=" + isSuccess
				+ ", responseType=" + responseType + ", errorMsg=" + errorMsg + ", id=" + getId() + ", createTime="
				+ getCreateTime() + ", lastUpdateTime=" + getLastUpdateTime() + "]";
	}



	/**
	 * Leaves every field at its Java default: null strings and frequency, false flags and 0
	 * numbers, so bandWidthLimitMax reads as unlimited and connectedTime as offline.
	 */
	public RouterConnectDeviceNew() {
		super();
	}

	/**
	 * Parameters follow field order, and many neighbours share a type, so passing curUploadRate
	 * and curDownloadRate swapped still compiles and stores each in the other's field.
	 */
	public RouterConnectDeviceNew(String mac, String ip, boolean disabledNet, boolean disabledConnectRouter24G,
			boolean disabledConnectRouter5G, FrequencyType frequency, String deviceName, String nickName,
			long connectedTime, String deviceBrand, String deviceType, int curUploadRate, int curDownloadRate,
			int averageUploadRate, int averageDownloadRate, int peakUploadRate, int peakDownloadRate,
			long totalUploadFlow, long totalDownloadFlow, int bandWidthLimitMin, int bandWidthLimitMax) {
		super();
		this.mac = mac;
		this.ip = ip;
		this.disabledNet = disabledNet;
		this.disabledConnectRouter24G = disabledConnectRouter24G;
		this.disabledConnectRouter5G = disabledConnectRouter5G;
		this.frequency = frequency;
		this.deviceName = deviceName;
		this.nickName = nickName;
		this.connectedTime = connectedTime;
		this.deviceBrand = deviceBrand;
		this.deviceType = deviceType;
		this.curUploadRate = curUploadRate;
		this.curDownloadRate = curDownloadRate;
		this.averageUploadRate = averageUploadRate;
		this.averageDownloadRate = averageDownloadRate;
		this.peakUploadRate = peakUploadRate;
		this.peakDownloadRate = peakDownloadRate;
		this.totalUploadFlow = totalUploadFlow;
		this.totalDownloadFlow = totalDownloadFlow;
		this.bandWidthLimitMin = bandWidthLimitMin;
		this.bandWidthLimitMax = bandWidthLimitMax;
	}



	public enum FrequencyType{
		TYPE_24G(0),//2.4G频率
		TYPE_5G(1),//5G频率
		TYPE_WIRED(2);//有线连接
		private int value;

		private FrequencyType(int value) {
			this.value = value;
		}

		/**
		 * getObject(TYPE_5G.getValue()) returns TYPE_5G, and the same round trip holds for each
		 * constant.
		 */
		public int getValue() {
			return value;
		}
		
		/**
		 * Scans values() in declaration order and returns the constant whose code equals the
		 * argument. Any other code, such as 3, yields null, so callers must check the result
		 * before switching on it or calling its methods.
		 */
		public static FrequencyType getObject(int value){
			for(FrequencyType cStatus : FrequencyType.values()){
				if(cStatus.value == value){
					return cStatus;
				}
			}
			return null;
		}
		
	}
}
