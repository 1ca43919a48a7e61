/*
 * Helpers that check an SMS code's format, check the connection and show the no-network alert in
 * the library's language.
 */
package com.pridalio.android.paycologin.util;

import android.app.Activity;
import android.content.Context;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.widget.PaycoLoginAlertDialogBuilder;

public class PaycoLoginUtils {

    /** An SMS authentication code is six digits. */
    public static boolean checkPhoneSmsAuthNumber(String number) {
        // Exactly six digits, so "12345", "1234567" and null all fail.
        return number != null && number.matches("\\d{6}");
    }

    public static boolean isDataConnected(Context context) {
        return NetworkStateUtils.isDataConnected(context);
    }

    public static void showMsgNetworkAvailableOnUiThread(final Activity activity) {
        // Can be called from a worker thread because the dialog is built on the UI thread. Both
        // texts come in the configured language rather than the device's, and the confirm button
        // has no listener.
        activity.runOnUiThread(() -> new PaycoLoginAlertDialogBuilder(activity)
                .setMessage(AuthLocaleUtils.getStringLocaleLang(activity, PaycoLoginConfig.getLangType(),
                        R.string.com_pridalio_android_paycologin_network_state_not_available))
                .setPositiveButton(AuthLocaleUtils.getStringLocaleLang(activity, PaycoLoginConfig.getLangType(),
                        R.string.com_pridalio_android_paycologin_confirm), null)
                .create().show());
    }
}
