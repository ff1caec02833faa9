/*
 * Callbacks that WiFiScanHandler calls for scan progress text and for scan completion.
 */
package com.yb.loc.core.wifiscan;

public interface WifiScanResult {
    void wifiScanProgress(String progress);

    void wifiScanOver();
}
