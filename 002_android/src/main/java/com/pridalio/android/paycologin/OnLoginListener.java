package com.pridalio.android.paycologin;

/**
 * Result of login() or join(); called on the UI thread.
 */
public interface OnLoginListener {
    void onLogin(PaycoLoginExtraResult result);

    void onFail(PaycoLoginError error);

    void onCancel();
}
