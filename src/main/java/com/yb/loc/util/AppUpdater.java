/*
 * Sends the installed version name to the update call. When the answer has r 0 and a dotted
 * version newer than the installed one, it shows a dialog titled with that version, whose update
 * button opens the answer's url in a viewer. In other cases it toasts that the app is current,
 * unless silent. Parse failures, network errors and cancellations show nothing.
 */
package com.yb.loc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fkb.take.R;
import com.yb.loc.core.RequestCallback;
import com.yb.loc.core.ServerApi;

import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the latest version and offers its download when it is newer.
 */
public class AppUpdater {

    /**
     * Empty text when the package info cannot be read. isNewer then throws on it inside the
     * callback, and nothing is shown.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * silent: say nothing when the app is up to date.
     */
    public static void checkForUpdate(final Activity activity, final boolean silent) {
        final String current = getVersionName(activity);
        Map<String, String> map = new HashMap<>();
        map.put("version", current);
        ServerApi.getInstance(activity).checkUpdate(map, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Read before r is checked, so an answer without version throws and shows
                    // nothing, even when not silent.
                    final String latest = jsonObject.getString("version");
                    // A non-zero r also falls through to the up-to-date toast when not silent.
                    if (jsonObject.getInt("r") == 0 && isNewer(latest, current)) {
                        // url is required only when the version is newer; if it is missing, the
                        // catch below swallows the throw and no dialog appears.
                        final String url = jsonObject.getString("url");
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.text_new_version) + " " + latest)
                                .setMessage(jsonObject.optString("desc"))
                                .setPositiveButton(R.string.text_update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the url with ACTION_VIEW, so whichever app takes
                                        // that link handles the download.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else if (!silent) {
                        ViewUtils.showToast(activity, activity.getString(R.string.text_already_latest));
                    }
                } catch (Exception e) {
                    // empty
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Compares dotted version numbers part by part, e.g. 1.10 is newer than 1.9.
     */
    static boolean isNewer(String latest, String current) {
        // split takes a regex, so the dot is escaped.
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as 0, so 1.2 equals 1.2.0. A non-numeric part such as 1.2-beta
            // throws NumberFormatException to the caller. For 1.10 against 1.9, the first parts
            // are equal and then 10 > 9 gives true.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Equal versions are not newer.
        return false;
    }
}
