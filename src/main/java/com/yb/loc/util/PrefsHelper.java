/*
 * Reads and writes boolean flags in the private "hole_prefs" SharedPreferences file. A key that
 * was never saved reads as false, and saves go through apply, so they are written asynchronously.
 */
package com.yb.loc.util;

import android.content.Context;

/**
 * Boolean settings of the app ("agree_privacy", "beep"), false until saved.
 */
public class PrefsHelper {

    private static final String NAME = "hole_prefs";

    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
