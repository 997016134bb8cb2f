/*
 * Groups the shared file trees of several PCs, one ShareDevs per PC, together with the name of the
 * user who shared them. Unlike ShareDevs, it does not extend Domain.
 */
package com.priviren.xcloud.domain;

import java.util.ArrayList;

/**
 * 分享到本网络账户的各pc上的文件树列表
 * 
 */
public class ShareDevsResult {

    private ArrayList<ShareDevs> shareDevsList;
    private String shareSrcUserName;

    public ShareDevsResult() {
        super();
        // The list starts empty rather than null, so callers can add entries at once, though the
        // setter may later replace it.
        shareDevsList = new ArrayList<ShareDevs>();
    }

    public ArrayList<ShareDevs> getShareDevsList() {
        return shareDevsList;
    }

    public String getShareSrcUserName() {
        return shareSrcUserName;
    }

    public void setShareDevsList(ArrayList<ShareDevs> shareDevsList) {
        this.shareDevsList = shareDevsList;
    }

    public void setShareSrcUserName(String shareSrcUserName) {
        this.shareSrcUserName = shareSrcUserName;
    }
}
