/*
 * Shows a web page's JavaScript alert or confirm as a dialog and answers the page's JsResult from
 * the button pressed. Both factories build through PaycoLoginAlertDialogBuilder, which makes the
 * dialog non-cancelable, so back or an outside touch cannot close it without a button. Button
 * labels come from AuthLocaleUtils for the given LangType, and the private constructor puts the
 * dialog on screen at once.
 */
package com.pridalio.android.paycologin.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pridalio.android.paycologin.LangType;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;

/**
 * A page's JS alert or confirm shown as a dialog; the button pressed answers the page.
 */
public class JsAlert {
    private final AlertDialog dialog;

    /**
     * Showing the dialog here means every JsAlert a factory returns is already visible; the caller
     * keeps the object only to dismiss it later.
     */
    private JsAlert(AlertDialog dialog) {
        this.dialog = dialog;
        dialog.show();
    }

    /**
     * Alert form: it has a single confirm button, so the dialog can only ever answer the page with
     * result.confirm().
     */
    public static JsAlert showCheckAlert(WebView view, String message, LangType langType, final JsResult result) {
        Context context = view.getContext();
        return new JsAlert(new PaycoLoginAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(text(context, langType, R.string.com_pridalio_android_paycologin_confirm), (d, w) -> result.confirm())
                .create());
    }

    /**
     * Confirm form: confirm answers result.confirm() and cancel answers result.cancel(), which
     * gives the page's confirm() its true or false.
     */
    public static JsAlert showConfirmAlert(WebView view, String message, LangType langType, final JsResult result) {
        Context context = view.getContext();
        return new JsAlert(new PaycoLoginAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(text(context, langType, R.string.com_pridalio_android_paycologin_confirm), (d, w) -> result.confirm())
                .setNegativeButton(text(context, langType, R.string.com_pridalio_android_paycologin_cancel), (d, w) -> result.cancel())
                .create());
    }

    private static String text(Context context, LangType langType, int resId) {
        return AuthLocaleUtils.getStringLocaleLang(context, langType, resId);
    }

    /**
     * Closing here calls neither confirm nor cancel, so the page's JsResult stays unanswered
     * unless the caller answers it separately.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
