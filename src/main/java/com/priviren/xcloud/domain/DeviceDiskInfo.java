package com.priviren.xcloud.domain;

/**
 * Plain holder for a device's disk figures. All four values start at 0.0.
 */
public class DevDiskInfo {

    double diskSize;
    double routerOptTotalSize;
    double routerOptUsableSize;
    double usableSize;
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
    @Override
    public String toString() {
        // Leaves out routerOptTotalSize and routerOptUsableSize.
        return "DevDiskInfo [diskSize=" + diskSize + ", usableSize=" + usableSize + "]";
    }
    
}
