package com.pridalio.android.paycologin.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The library's dialogs close only through their buttons, so each button's action always runs.
 */
public class PaycoLoginAlertDialogBuilder extends AlertDialog.Builder {

    public PaycoLoginAlertDialogBuilder(Context context) {
        super(context);
        setCancelable(false);
    }
}
