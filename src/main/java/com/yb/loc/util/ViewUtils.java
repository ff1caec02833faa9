/*
 * Wraps Toast and AlertDialog.Builder so that screens can show short or long messages, and one- or
 * two-button dialogs, with a single call. Both the confirm and the alert paths end in the
 * four-argument showAlertDialog, which bridges DialogInterface clicks to View.OnClickListener
 * callbacks.
 */
package com.yb.loc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

/**
 * Toasts and the app's confirm/alert dialogs. A dialog button runs its listener with a null
 * view and closes the dialog.
 */
public class ViewUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Same as the four-argument showAlertDialog. Passing a null cancel gives an OK-only dialog
     * that back and outside touches cannot dismiss.
     */
    public static void showConfirmDialog(Activity activity, String text, View.OnClickListener ok,
                                         View.OnClickListener cancel) {
        showAlertDialog(activity, text, ok, cancel);
    }

    /**
     * Only the OK button closes this one: back and outside touches are ignored.
     */
    public static void showAlertDialog(Activity activity, String text, View.OnClickListener ok) {
        showAlertDialog(activity, text, ok, null);
    }

    public static void showAlertDialog(Activity activity, String text, final View.OnClickListener ok,
                                       final View.OnClickListener cancel) {
        // ok must not be null, because the positive button calls it unconditionally. Cancelability
        // follows cancel, so a dialog without a cancel listener never closes without a callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(text)
                .setCancelable(cancel != null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Listeners receive null for the view and must not rely on their argument.
                        ok.onClick(null);
                    }
                });
        if (cancel != null) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel.onClick(null);
                }
            });
        }
        builder.show();
    }

    /**
     * The screen's {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
