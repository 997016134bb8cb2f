/*
 * Describes one PC's shared file tree as seen by this account. It holds the list of shared file
 * entries, the PC's description and id, and the user who shared them. All fields start as null and
 * are filled only through the setters.
 */
package com.priviren.xcloud.domain;

import java.util.ArrayList;

/**
 * 分享到本网络账户的某pc上的文件树
 * 
 */
public class ShareDevs extends Domain {

    private static final long serialVersionUID = 1L;
    /**
     * These fields have package access, so classes in this package can read or change them without
     * the accessors.
     */
    ArrayList<ShareFileInfo> fileInfoList;
    String pcDesc;
    String pcUuid;
    String shareSrcUserName;

    /**
     * Returns the list itself rather than a copy, so changes made by the caller show up here.
     */
    public ArrayList<ShareFileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public String getPcDesc() {
        return pcDesc;
    }

    public String getPcUuid() {
        return pcUuid;
    }

    public String getShareSrcUserName() {
        return shareSrcUserName;
    }

    public void setFileInfoList(ArrayList<ShareFileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public void setPcDesc(String pcDesc) {
        this.pcDesc = pcDesc;
    }

    public void setPcUuid(String pcUuid) {
        this.pcUuid = pcUuid;
    }

    public void setShareSrcUserName(String shareSrcUserName) {
        this.shareSrcUserName = shareSrcUserName;
    }
}
