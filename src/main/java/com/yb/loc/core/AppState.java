/*
 * Holds the process-wide state behind one lazily made instance. register() posts the device id and
 * stores the returned uid as the token, together with the wp flag, in the app_state preferences;
 * getToken, hasToken and isWpEnabled read them back on every call. The account fields are written
 * only through setters here, and isSupported combines vipLevel, tag and ready into the paid check.
 * The hole list is filled by clearHoles and then addHole or addFakeHoles, and sortHoles orders it;
 * the router list is refilled by clearRouters and addRouters and searched by findRouter. Both
 * lists are returned as the fields themselves, so callers see and change the same objects.
 */
package com.yb.loc.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fkb.take.R;
import com.yb.loc.core.wifiscan.RouterInfo;
import com.yb.loc.model.DeviceItem;
import com.yb.loc.util.StringUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The app's state: the registered uid (token) and "wp" flag, kept in preferences; the account
 * fields that HoleActivity.fetchUserInfo sets; the holes found by a scan and the routers of the
 * last Wi-Fi scan.
 */
public class AppState {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppState instance;

    private String friendUid;
    private String payType;
    private int scanMode;
    /**
     * How many sample items addFakeHoles adds; zero adds none.
     */
    private int scanCount;
    private int vipLevel;
    /** Subscription type (sub_type); empty when there is no subscription. */
    private String tag;
    /** Subscription expiry (sub_expire). */
    private int flag;
    /** Subscription expiry as text (sub_expire_str). */
    private String appName;
    /** Whether the subscription has expired (is_sub_expire): 0 means still running. */
    private int ready = 1;
    private int limit;
    private String bindCode;
    private String binfo;

    /**
     * Kept in insertion order until sortHoles runs. addHole keeps at most one entry per non-empty
     * MAC; items without a MAC and those from addFakeHoles are always appended.
     */
    private final List<DeviceItem> holes = new ArrayList<>();

    /**
     * Never deduplicated, so clearRouters must come before addRouters for each new scan or entries
     * pile up.
     */
    private final List<RouterInfo> routers = new ArrayList<>();

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Looked up through x.app() on each call, so it works only after App.onCreate has run
     * x.Ext.init.
     */
    private SharedPreferences prefs() {
        return x.app().getSharedPreferences("app_state", Context.MODE_PRIVATE);
    }

    /**
     * Prefers ANDROID_ID. When that is null or empty, it falls back to a random UUID that is
     * generated once and saved under device_id, so later calls return the same id.
     */
    private String getDeviceId() {
        String id = Settings.Secure.getString(x.app().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isEmpty(id)) {
            id = prefs().getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs().edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    /**
     * Asks the server for this device's uid and the "wp" flag and stores both before the
     * caller's onSuccess runs.
     */
    public void register(final RequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("device_id", getDeviceId());
        // The inner callback stores the answer first and then forwards each of the four events to
        // the caller unchanged.
        ServerApi.getInstance(x.app()).register(map, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only r equal to 0 stores anything, and a missing r counts as -1. A missing
                    // uid throws, and the catch below then skips the storing but not the caller.
                    if (jsonObject.optInt("r", -1) == 0) {
                        // wp is stored as true only for the integer 1; a missing wp reads as 0, so
                        // false.
                        prefs().edit().putString("token", jsonObject.getString("uid"))
                                .putBoolean("wp", jsonObject.optInt("wp") == 1).apply();
                    }
                } catch (Exception e) {
                    // empty
                }
                // Runs even when parsing failed or r was not 0, so the caller must check the
                // answer itself or call hasToken.
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
    }

    /**
     * True once register has stored a non-empty uid.
     */
    public boolean hasToken() {
        return StringUtils.isNotEmpty(getToken());
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public boolean isWpEnabled() {
        return prefs().getBoolean("wp", false);
    }

    /**
     * The paid check: a VIP account, or a subscription on record that has not expired.
     */
    public boolean isSupported() {
        // Example: vipLevel 0, a non-empty tag and ready 0 give true. ready keeps its start value
        // 1 until setReady runs, so a tag alone does not pass.
        return vipLevel == 1 || (StringUtils.isNotEmpty(tag) && ready == 0);
    }

    public void setFriendUid(String friendUid) {
        this.friendUid = friendUid;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setReady(int ready) {
        this.ready = ready;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setBindCode(String bindCode) {
        this.bindCode = bindCode;
    }

    public void setBinfo(String binfo) {
        this.binfo = binfo;
    }

    public void clearHoles() {
        holes.clear();
    }

    /**
     * An item whose MAC is already listed replaces that entry, so a rescan refreshes rows.
     */
    public void addHole(DeviceItem item) {
        // Items with a null or empty MAC skip the search and are always appended, so they never
        // replace one another.
        if (StringUtils.isNotEmpty(item.getMac())) {
            for (int i = 0; i < holes.size(); i++) {
                if (item.getMac().equals(holes.get(i).getMac())) {
                    // Keeps the old position, so the list order stays stable across rescans until
                    // sortHoles runs.
                    holes.set(i, item);
                    return;
                }
            }
        }
        holes.add(item);
    }

    public List<DeviceItem> getHoles() {
        return holes;
    }

    /**
     * Orders by type, so camera-like items (type 0) come first.
     */
    public void sortHoles() {
        // Collections.sort is stable, so items of equal type keep their insertion order; types
        // compare numerically, with 0 before 2, 3 and 4.
        Collections.sort(holes, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem a, DeviceItem b) {
                return Integer.compare(a.getType(), b.getType());
            }
        });
    }

    /**
     * Counts type 0 entries, including those added by addFakeHoles.
     */
    public int countGoodHoles() {
        int count = 0;
        for (DeviceItem item : holes) {
            if (item.getType() == 0) {
                count++;
            }
        }
        return count;
    }

    public int getHoleCount() {
        return holes.size();
    }

    /**
     * Adds the account's scan count of camera-like sample items at prefix + a host number.
     */
    public void addFakeHoles(String prefix) {
        // nextInt(253) yields 0 to 252, so host numbers run from 2 to 254 and may repeat. These
        // items get no MAC and go straight into the list, so they are never merged.
        Random random = new Random();
        for (int i = 0; i < scanCount; i++) {
            DeviceItem item = new DeviceItem();
            item.setType(0);
            item.setIconRes(R.drawable.icon_hole);
            item.setLabel(x.app().getString(R.string.text_seem_hole_like));
            item.setAddress(prefix + (2 + random.nextInt(253)));
            holes.add(item);
        }
    }

    public void clearRouters() {
        routers.clear();
    }

    public void addRouters(List<RouterInfo> list) {
        routers.addAll(list);
    }

    public List<RouterInfo> getRouters() {
        return routers;
    }

    /**
     * Compares by exact string equality against mMac, so letter case must match. Returns the first
     * match or null; mac must not be null.
     */
    public RouterInfo findRouter(String mac) {
        for (RouterInfo router : routers) {
            if (mac.equals(router.mMac)) {
                return router;
            }
        }
        return null;
    }
}
