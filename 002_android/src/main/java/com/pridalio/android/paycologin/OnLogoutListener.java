package com.pridalio.android.paycologin;

/**
 * Result of logout(); called on the UI thread.
 */
public interface OnLogoutListener {
    void onLogout();

    void onFail(PaycoLoginError error);
}
