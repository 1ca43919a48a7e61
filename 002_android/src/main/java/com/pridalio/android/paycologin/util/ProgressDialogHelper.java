/*
 * Shares one static dialog across callers. Every show and hide is posted to the UI thread through
 * UiThreadHelper, so only that thread touches the field.
 */
package com.pridalio.android.paycologin.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.cynovio.android.util.UiThreadHelper;

/**
 * One processing dialog at a time; callable from any thread.
 */
public class ProgressDialogHelper {
    private static ProgressDialog dialog;

    public static void showProcessingDialog(final Activity activity) {
        UiThreadHelper.runOnUiThread(() -> {
            // Closes any dialog already up, so a second show does not leave the first one on
            // screen.
            dismiss();
            // A finishing activity cannot show a window, so no dialog is made and the field stays
            // null.
            if (!activity.isFinishing()) {
                dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public static void hideProcessingDialog() {
        UiThreadHelper.runOnUiThread(ProgressDialogHelper::dismiss);
    }

    private static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
