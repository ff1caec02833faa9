/*
 * Wraps a mutable list of RouterInfo; WiFiScanHandler receives these inside a SparseArray.
 */
package com.yb.loc.core.wifiscan;

import java.util.ArrayList;
import java.util.List;

public class RouterList {
    public List<RouterInfo> mRouterList = new ArrayList<>();
}
