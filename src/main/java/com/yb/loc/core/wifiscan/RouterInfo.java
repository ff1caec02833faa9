/*
 * Plain data holder for one scanned Wi‑Fi access point, with public fields filled by callers.
 */
package com.yb.loc.core.wifiscan;

public class RouterInfo {
    public String mSsid = null;
    public String mMac = null;
    public String mSecurity = null;
    public int mFrequency = 0;
    public int mChannel = 0;
    public int mStrength = 0;
    public boolean is5G;
    public int level;
}
