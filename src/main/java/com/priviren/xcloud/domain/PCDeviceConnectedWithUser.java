/*
 * Holds one link between a user name and a PC device key, for the table named below. Its constants
 * name that table and its two columns, so callers can build queries against it. Both fields start
 * as empty strings rather than null.
 */
package com.priviren.xcloud.domain;

/**
 * 与用户关联的PC设备 对应数据库表：t_pcdevice_with_user
 * 
 */
public class PCDeviceConnectedWithUser extends Domain {

    private static final long serialVersionUID = 1L;
    public static final String TABLE_PCDEVICE_WITH_USER = "t_pcdevice_with_user";
    /**
     * The column names match the two fields userName and pcDeviceKey.
     */
    public static final String USER_NAME = "user_name";
    public static final String PC_DEVICE_KEY = "pc_device_key";

    private String userName = "";
    private String pcDeviceKey = "";

    public PCDeviceConnectedWithUser() {
        super();
    }

    /**
     * Stores the arguments as given, so passing null replaces the empty-string defaults.
     */
    public PCDeviceConnectedWithUser(String userName, String pcDeviceKey) {
        super();
        this.userName = userName;
        this.pcDeviceKey = pcDeviceKey;
    }

    public String getPcDeviceKey() {
        return pcDeviceKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setPcDeviceKey(String pcDeviceKey) {
        this.pcDeviceKey = pcDeviceKey;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
