package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.DeviceType;

import java.util.Date;

/**
 * 和PC端连接的信息 对应数据库表：t_pc_device
 * 
 */
public class PCDevice extends Domain {

    /**
     * Held only in memory. PCDeviceSqliteHelper does not store it as a column.
     */
    public enum PCDeviceConnectStatus {
        DISCONNECT, CONNETING, CONNECTED, WAITING
    };

    /**
     * Stored in pc_device_status as its string value, "online" or "offline".
     */
    public enum PCDeviceOnlineStatus {
        ONLINE("online"), OFFLINE("offline");

        private String value;

        private PCDeviceOnlineStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Uses an exact, case-sensitive match. Null or unknown input returns null rather than a
         * default.
         */
        public static PCDeviceOnlineStatus getObjectByValue(String value) {
            PCDeviceOnlineStatus result = null;
            PCDeviceOnlineStatus[] values = PCDeviceOnlineStatus.values();
            for (PCDeviceOnlineStatus status : values) {
                if (status.getValue().equals(value)) {
                    result = status;
                    break;
                }
            }
            return result;
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * Table and column names used by PCDeviceSqliteHelper in its queries and ContentValues. They
     * must match the actual columns of t_pc_device.
     */
    public static final String TABLE_PC_DEVICE = "t_pc_device";
    public static final String ID = "id";
    public static final String PC_DEVICE_NAME = "pc_device_name";
    public static final String PC_DEVICE_IP = "pc_device_ip";
    public static final String PC_DEVICE_PORT = "pc_device_port";
    public static final String PC_DEVICE_STATUS = "pc_device_status";
    public static final String PC_DEVICE_KEY = "pc_device_key";
    public static final String PC_DEVICE_TYPE = "pc_device_type";
    public static final String PC_DEVICE_IDENTIFY_CODE = "pc_device_identify_code";
    public static final String PC_DEVICE_USER_NAME = "pc_device_user_name";
    public static final String PC_DEVICE_PASSWORD = "pc_device_password";

    /**
     * Defaults are empty strings, port 0, OFFLINE, WIN and DISCONNECT. The six-argument
     * constructor overwrites name, ip, port, status, key and type, even with null.
     */
    private String name = "";
    private String ip = "";
    private int port = 0;
    private PCDeviceOnlineStatus status = PCDeviceOnlineStatus.OFFLINE;
    private String key = "";
    /**
     * mac, isLanDevice, connectStatus and devDiskInfo are not read or written by
     * PCDeviceSqliteHelper.
     */
    private String mac = "";
    private DeviceType deviceType = DeviceType.WIN;
    private PCDeviceConnectStatus connectStatus = PCDeviceConnectStatus.DISCONNECT;
    private String identifyCode;
    private boolean isLanDevice = false;
    private DevDiskInfo devDiskInfo;
    private String deviceUserName;
    private String devicePassword;

    public PCDevice() {
        super();
    }

    public PCDevice(long id, Date createTime) {
        super(id, createTime);
    }

    /**
     * Does not set id, create time, identify code, user name or password. Callers set those
     * separately, as getAll and getByKey do.
     */
    public PCDevice(String name, String ip, int port, PCDeviceOnlineStatus status, String key, DeviceType deviceType) {
        super();
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.status = status;
        this.key = key;
        this.deviceType = deviceType;
    }

    public PCDeviceConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public DevDiskInfo getDevDiskInfo() {
        return devDiskInfo;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceUserName() {
        return deviceUserName;
    }

    public String getIdentifyCode() {
        return identifyCode;
    }

    public String getIp() {
        return ip;
    }

    public String getKey() {
        return key;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public PCDeviceOnlineStatus getStatus() {
        return status;
    }

    public boolean isLanDevice() {
        return isLanDevice;
    }

    public void setConnectStatus(PCDeviceConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }

    public void setDevDiskInfo(DevDiskInfo devDiskInfo) {
        this.devDiskInfo = devDiskInfo;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUserName(String deviceUserName) {
        this.deviceUserName = deviceUserName;
    }

    public void setIdentifyCode(String identifyCode) {
        this.identifyCode = identifyCode;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLanDevice(boolean isLanDevice) {
        this.isLanDevice = isLanDevice;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setStatus(PCDeviceOnlineStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // deviceUserName and devicePassword are not included in this text.
        return "PCDevice [name=" + name + ", ip=" + ip + ", port=" + port + ", status=" + status + ", key=" + key
            + ", mac=" + mac + ", pcDeviceType=" + deviceType + ", connectStatus=" + connectStatus + ", identifyCode="
            + identifyCode + ", isLanDevice=" + isLanDevice
            + ", devDiskInfo=" + devDiskInfo + "]";
    }

}
