/*
 * On each SCAN_RESULTS_AVAILABLE_ACTION, reads the latest scan results and sends one message 9 per
 * result carrying its SSID. It builds a RouterInfo for each result, groups them by channel into
 * RouterList entries of a SparseArray, and sends that array as a single message 10 after all the
 * 9s. The messages are handled in that order on the handler's thread.
 */
package com.yb.loc.core.wifiscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import java.util.List;

/**
 * Turns each finished Wi-Fi scan into WiFiScanHandler messages: 9 with every SSID, then 10 with
 * the routers grouped by channel.
 */
public class WiFiBroadcastReceiver extends BroadcastReceiver {

    private final WifiManager wifiManager;

    private final WiFiScanHandler handler;

    public WiFiBroadcastReceiver(WifiManager wifiManager, WiFiScanHandler handler) {
        this.wifiManager = wifiManager;
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        SparseArray<RouterList> byChannel = new SparseArray<>();
        for (ScanResult result : results) {
            handler.obtainMessage(9, result.SSID).sendToTarget();
            RouterInfo info = new RouterInfo();
            info.mSsid = result.SSID;
            info.mMac = result.BSSID;
            info.mSecurity = result.capabilities;
            info.mFrequency = result.frequency;
            info.mChannel = channelOf(result.frequency);
            info.level = result.level;
            // Maps dBm linearly onto 0 to 100: -100 gives 0, -70 gives 60, and -50 or above gives
            // 100.
            info.mStrength = Math.max(0, Math.min(100, 2 * (result.level + 100)));
            // Frequencies above 4900 MHz count as 5 GHz.
            info.is5G = result.frequency > 4900;
            RouterList list = byChannel.get(info.mChannel);
            if (list == null) {
                list = new RouterList();
                byChannel.put(info.mChannel, list);
            }
            list.mRouterList.add(info);
        }
        handler.obtainMessage(10, byChannel).sendToTarget();
    }

    private static int channelOf(int frequency) {
        // 2484 MHz is channel 14, off the 5 MHz spacing. Otherwise 2412 gives (2412 - 2407) / 5 =
        // 1, 2437 gives 6, and 5180 gives (5180 - 5000) / 5 = 36.
        if (frequency == 2484) {
            return 14;
        }
        if (frequency < 2484) {
            return (frequency - 2407) / 5;
        }
        return (frequency - 5000) / 5;
    }
}
