package com.yb.loc.core.devicescan;

/**
 * A host found by the LAN sweep. mType: 0 camera-like, 2 router, 3 other, 4 printer.
 */
public class DeviceInfo {
    public int mType;
    public String mIp;
    public String mMac;
    public String mManufacturer;
    public String mDeviceName;
}
