/*
 * Static helpers: connection checks through ConnectivityManager's active network, an
 * eight-character random code, the /24 prefix of an address and a sample address. The code and the
 * sample address draw on one shared Random.
 */
package com.yb.loc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fkb.take.R;

import java.util.Random;

/**
 * Network state and the random text shown while a scan runs.
 */
public class AppUtils {

    private static final Random RANDOM = new Random();

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing, which both checks treat as not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi must be the active network, not merely connected, so this is false while mobile
        // data is the active connection.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Eight random characters from A-Z and 0-9.
     */
    public static String randomUpperCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Each character is drawn uniformly from the 36 letters and digits.
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    /**
     * The address up to and with its last dot, e.g. "192.168.1." for "192.168.1.23".
     */
    public static String getSubnetPrefix(String ip) {
        // An address with no dot gives empty text, since lastIndexOf returns -1 and -1 + 1 = 0.
        return ip.substring(0, ip.lastIndexOf('.') + 1);
    }

    public static String getRandomAddress(Context context) {
        // Appends a host number from 1 to 254 to the text_addr_pre_sample string.
        return context.getString(R.string.text_addr_pre_sample) + (1 + RANDOM.nextInt(254));
    }
}
