/*
 * Holds what the app knows about a connected device. Part of it is stored in t_pc_device, and the
 * class publishes that table's column names. The rest is runtime state: connect status, disk info,
 * the LAN flag and the mount status. Nested enums turn stored or reported values into constants:
 * DeviceType comes from the int the device reports, DeviceOnlineStatus from its stored string. Id
 * and times are inherited from Domain.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.RemoteStorageMountStatus;

import java.util.Date;

/**
 * 和PC端连接的信息 对应数据库表：t_pc_device
 * 
 */
public class Device extends Domain {

    /**
     * Device kinds keyed by the int value the device reports (its OS type). Unknown ints map to
     * UNKONW, as does -1 itself.
     */
    public enum DeviceType {
        UNKONW(-1), IOS(0), MAC(1), WIN(2), LINUX(3), IPHONE(4), ANDROID(5), SYNOLOGY(6), QNAP(7), ASUS(8),
        THECUS(9), XROUTER(10);

        /**
         * Each constant's constructor sets this value.
         */
        private int value = -1;

        private DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants; never returns null.
         */
        public static DeviceType getTypeByValue(int value) {
            // Example: 6 returns SYNOLOGY, while 42 matches no constant and returns UNKONW.
            for (DeviceType deviceType : DeviceType.values()) {
                if (deviceType.getValue() == value) {
                    return deviceType;
                }
            }
            return UNKONW;
        }

        /**
         * WIN and MAC computers.
         */
        public static boolean isPC(int value) {
            DeviceType deviceType = getTypeByValue(value);
            // Every classifier goes through getTypeByValue, so an unknown int is never a PC, NAS
            // or router.
            return deviceType == WIN || deviceType == MAC;
        }

        /**
         * LINUX, SYNOLOGY and QNAP storage boxes.
         */
        public static boolean isNAS(int value) {
            DeviceType deviceType = getTypeByValue(value);
            return deviceType == LINUX || deviceType == SYNOLOGY || deviceType == QNAP;
        }

        /**
         * ASUS, THECUS and XROUTER all count as routers.
         */
        public static boolean isRouter(int value) {
            DeviceType deviceType = getTypeByValue(value);
            return deviceType == ASUS || deviceType == THECUS || deviceType == XROUTER;
        }

        public static boolean isRouter(DeviceType deviceType) {
            // Null counts as not a router.
            return deviceType != null && deviceType.isRouter();
        }

        public boolean isRouter() {
            // value is an int, so this calls the static int overload, not itself.
            return isRouter(value);
        }
    }

    /**
     * How the connected device is reached: on the local network, or over the internet, where
     * transfers are subject to the account's pay status.
     */
    public enum ConnectedNetType {
        LAN, INTERNET
    }

    /**
     * Whether the connection to the device needs authentication.
     */
    public enum DeviceConnectedPermissionType {
        /**
         * 需要验证
         */
        TYPE_AUTHENTICATION,
        /**
         * 不需要验证
         */
        TYPE_NOT_AUTHENTICATION
    }

    /**
     * Held only in memory. PCDeviceSqliteHelper does not store it as a column.
     */
    public enum DeviceConnectStatus {
        DISCONNECT, CONNECTING, CONNECTED, WAITING
    };

    /**
     * Stored in pc_device_status as its string value, "online", "offline" or "booting" (a wake-up
     * has been sent and the device is starting).
     */
    public enum DeviceOnlineStatus {
        ONLINE("online"), OFFLINE("offline"), BOOTING("booting");

        private String value;

        private DeviceOnlineStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Uses an exact, case-sensitive match. Null or unknown input returns null rather than a
         * default.
         */
        public static DeviceOnlineStatus getObjectByValue(String value) {
            DeviceOnlineStatus result = null;
            DeviceOnlineStatus[] values = DeviceOnlineStatus.values();
            for (DeviceOnlineStatus status : values) {
                // getValue is never null here, so null input compares false instead of throwing.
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
     * Table and column names used by DeviceSqliteHelper in its queries and ContentValues. They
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
    /**
     * A new device counts as offline until a status is set.
     */
    private DeviceOnlineStatus status = DeviceOnlineStatus.OFFLINE;
    private String key = "";
    /**
     * mac, isLanDevice, connectStatus, devDiskInfo, xcloudVersion, isSupportWakeup and
     * remoteStorageMountStatus are not read or written by DeviceSqliteHelper.
     */
    private String mac = "";
    /**
     * The default type is WIN, so a device built without a type counts as a PC.
     */
    private DeviceType deviceType = DeviceType.WIN;
    private DeviceConnectStatus connectStatus = DeviceConnectStatus.DISCONNECT;
    /**
     * These three start as null, unlike the string fields above, which start empty.
     */
    private String identifyCode;
    private boolean isLanDevice = false;
    private DeviceDiskInfo devDiskInfo;
    private String deviceUserName;
    private String devicePassword;
    /** Version of the XCloud software on the device, e.g. 506 */
    private int xcloudVersion;
    private boolean isSupportWakeup = false;
    /**
     * Stays at the initial checking status until a setter replaces it.
     */
    private RemoteStorageMountStatus remoteStorageMountStatus = RemoteStorageMountStatus.STATUS_INIT_AND_CHECKING;

    public Device() {
        super();
    }

    public Device(long id, Date createTime) {
        // Through Domain, lastUpdateTime starts equal to createTime.
        super(id, createTime);
    }

    /**
     * Does not set id, create time, identify code, user name or password. Callers set those
     * separately, as getAll and getByKey do.
     */
    public Device(String name, String ip, int port, DeviceOnlineStatus status, String key, DeviceType deviceType) {
        super();
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.status = status;
        this.key = key;
        this.deviceType = deviceType;
    }

    public DeviceConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public DeviceDiskInfo getDevDiskInfo() {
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

    public DeviceOnlineStatus getStatus() {
        return status;
    }

    public boolean isLanDevice() {
        return isLanDevice;
    }

    /**
     * A device found on the local network is reached there; any other over the internet.
     */
    public ConnectedNetType getConnectedNetType() {
        // Example: a device with setLanDevice(true) reports LAN; one never marked reports
        // INTERNET.
        return isLanDevice ? ConnectedNetType.LAN : ConnectedNetType.INTERNET;
    }

    public int getXcloudVerion() {
        return xcloudVersion;
    }

    public void setXcloudVerion(int xcloudVersion) {
        this.xcloudVersion = xcloudVersion;
    }

    public boolean isSupportWakeup() {
        return isSupportWakeup;
    }

    public void setSupportWakeup(boolean isSupportWakeup) {
        this.isSupportWakeup = isSupportWakeup;
    }

    public RemoteStorageMountStatus getRemoteStorageMountStatus() {
        return remoteStorageMountStatus;
    }

    public void setRemoteStorageMountStatus(RemoteStorageMountStatus remoteStorageMountStatus) {
        this.remoteStorageMountStatus = remoteStorageMountStatus;
    }

    public void setConnectStatus(DeviceConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }

    public void setDevDiskInfo(DeviceDiskInfo devDiskInfo) {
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

    public void setStatus(DeviceOnlineStatus status) {
        this.status = status;
    }

    /**
     * Also leaves out id, the times, xcloudVersion, isSupportWakeup and remoteStorageMountStatus;
     * devDiskInfo prints through its own toString, or as null.
     */
    @Override
    public String toString() {
        // deviceUserName and devicePassword are not included in this text.
        return "Device [name=" + name + ", ip=" + ip + ", port=" + port + ", status=" + status + ", key=" + key
            + ", mac=" + mac + ", pcDeviceType=" + deviceType + ", connectStatus=" + connectStatus + ", identifyCode="
            + identifyCode + ", isLanDevice=" + isLanDevice
            + ", devDiskInfo=" + devDiskInfo + "]";
    }

}
