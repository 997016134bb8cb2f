/*
 * Carries a device's disk sizes and disk status through plain accessors. Nothing is computed or
 * cross-checked, so the values are only as consistent as whoever sets them. The fields are
 * package-private, so classes in the domain package can also set them directly.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.DeviceDiskStatus;

/**
 * Plain holder for a device's disk figures. All four values start at 0.0. diskStatus is null for
 * a usable disk.
 */
public class DeviceDiskInfo {

    /**
     * The class does not fix a unit for these sizes; it only stores the doubles it is given.
     */
    double diskSize;
    double routerOptTotalSize;
    double routerOptUsableSize;
    double usableSize;
    DeviceDiskStatus diskStatus;
    public double getDiskSize() {
        return diskSize;
    }
    public double getRouterOptTotalSize() {
        return routerOptTotalSize;
    }
    public double getRouterOptUsableSize() {
        return routerOptUsableSize;
    }
    public double getUsableSize() {
        return usableSize;
    }
    public DeviceDiskStatus getDiskStatus() {
        return diskStatus;
    }
    public void setDiskSize(double diskSize) {
        this.diskSize = diskSize;
    }
    public void setRouterOptTotalSize(double routerOptTotalSize) {
        this.routerOptTotalSize = routerOptTotalSize;
    }
    public void setRouterOptUsableSize(double routerOptUsableSize) {
        this.routerOptUsableSize = routerOptUsableSize;
    }
    public void setUsableSize(double usableSize) {
        this.usableSize = usableSize;
    }
    public void setDiskStatus(DeviceDiskStatus diskStatus) {
        this.diskStatus = diskStatus;
    }
    @Override
    public String toString() {
        // Leaves out routerOptTotalSize and routerOptUsableSize.
        return "DeviceDiskInfo [diskSize=" + diskSize + ", usableSize=" + usableSize + ", diskStatus=" + diskStatus + "]";
    }
    
}
