/*
 * Opens the library's auth web screen for login, join or the terms agreement. The action type
 * always goes in the intent extras, and the provision token info goes in only for the agreement.
 * Each action uses its own request code from AuthCallbackRequestCodeOffset, so the result can be
 * told apart.
 */
package com.pridalio.android.paycologin.auth;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;

/**
 * Starts the auth web screen for a result, which the host hands to
 * PaycoLoginSessionManager.onActivityResult.
 */
public class PaycoLoginNavigator {

    public static void goWebViewLogin(Activity activity) {
        start(activity, AuthActionType.LOGIN, null, AuthCallbackRequestCodeOffset.LOGIN);
    }

    public static void goWebViewJoin(Activity activity) {
        start(activity, AuthActionType.JOIN, null, AuthCallbackRequestCodeOffset.JOIN);
    }

    public static void goWebViewAgreement(Activity activity, ProvisionTokenInfo provisionTokenInfo) {
        start(activity, AuthActionType.SERVICE_AGREEMENT, provisionTokenInfo, AuthCallbackRequestCodeOffset.AGREEMENT);
    }

    private static void start(final Activity activity, AuthActionType type, ProvisionTokenInfo provisionTokenInfo,
                              final AuthCallbackRequestCodeOffset requestCode) {
        // The intent is built on the calling thread; only the start is posted to the UI thread.
        final Intent intent = new Intent(activity, PaycoLoginAuthWebViewActivity.class);
        intent.putExtra("authActionType", type);
        // Login and join pass null, so they carry no token info.
        if (provisionTokenInfo != null) {
            intent.putExtra("provisionTokenInfo", provisionTokenInfo);
        }
        // The agreement screen is opened from a network callback thread.
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, requestCode.toRequestCode()));
    }
}
