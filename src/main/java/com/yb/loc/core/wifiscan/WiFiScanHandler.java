/*
 * Handler that passes Wi‑Fi scan messages to a WifiScanResult callback on its looper thread.
 * Message 9 carries a progress string. Message 10 carries a SparseArray of RouterList, which
 * replaces AppState's routers before wifiScanOver is called. A message with a null obj is ignored
 * and triggers no callback.
 */
package com.yb.loc.core.wifiscan;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.yb.loc.core.AppState;

public class WiFiScanHandler extends Handler {

    private WifiScanResult wifiScanResult;

    public WiFiScanHandler(WifiScanResult wifiScanResult) {
        // The no-argument Handler constructor binds to the looper of the constructing thread.
        super();
        this.wifiScanResult = wifiScanResult;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 9:
                if (msg.obj != null) {
                    String progress = (String) msg.obj;
                    if (wifiScanResult != null) {
                        wifiScanResult.wifiScanProgress(progress);
                    }
                }
                break;
            case 10:
                if (msg.obj != null) {
                    //先清空，再赋值
                    AppState.getInstance().clearRouters();
                    SparseArray<RouterList> sparseArray = (SparseArray<RouterList>) msg.obj;
                    // valueAt walks the entries in ascending key order, so routers are added
                    // grouped by key.
                    for (int index = 0; index < sparseArray.size(); index++) {
                        AppState.getInstance().addRouters(sparseArray.valueAt(index).mRouterList);
                    }

                    if (wifiScanResult != null) {
                        wifiScanResult.wifiScanOver();
                    }
                }
                break;
            default:
                break;
        }
    }
}
