package com.yb.loc.core.devicescan;

/**
 * Called on the main thread while DeviceScanManager sweeps the LAN.
 */
public interface DeviceScanResult {
    void deviceScanResult(DeviceInfo info);

    void deviceScanProgress(String ip, int total);

    void deviceScanOver();
}
