package com.yb.loc.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.xutils.x;

/**
 * This phone's Wi-Fi service, address and MAC, all read from WifiManager.
 */
public class DeviceUtils {

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getLocalIp() {
        return intToIp(getWifiManager(x.app()).getConnectionInfo().getIpAddress());
    }

    public static String getMacAddress(Context context) {
        return getWifiManager(context).getConnectionInfo().getMacAddress();
    }

    /**
     * WifiManager gives IPv4 addresses as little-endian ints.
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
