/*
 * Keeps at most one spinner dialog in a static field. showCustomProgress dismisses any dialog
 * already shown before creating a new one, and dismissCustomProgress closes it and clears the
 * field.
 */
package com.yb.loc.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The one busy spinner shown while a server call runs.
 */
public class CustomProgressDialog extends Dialog {

    private static CustomProgressDialog dialog;

    private CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        // Back cannot close it, so only dismissCustomProgress does.
        setCancelable(false);
    }

    public static void showCustomProgress(Context context) {
        dismissCustomProgress();
        dialog = new CustomProgressDialog(context);
        dialog.show();
    }

    public static void dismissCustomProgress() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
