/*
 * Keeps the member's access token, its lifetime, display id and extra info in one private
 * preferences file, and logs out through the member API. Each getter reads the preferences anew,
 * so the single instance holds no state of its own and every caller sees the same values. Writes
 * use apply(), which updates the in-memory copy at once and saves to disk later.
 * PaycoLoginConfig.init() must have run, since the preferences come from its context.
 */
package com.pridalio.android.paycologin.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.cynovio.android.util.UiThreadHelper;
import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.util.StringUtils;

import org.json.JSONObject;

/**
 * The logged-in member's tokens, kept in the app's preferences.
 */
public class PaycoLoginInstance {
    private static final String TAG = PaycoLoginInstance.class.getSimpleName();
    private static final PaycoLoginInstance INSTANCE = new PaycoLoginInstance();

    public static PaycoLoginInstance getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return PaycoLoginConfig.getContext().getSharedPreferences("login_library_tokens", Context.MODE_PRIVATE);
    }

    /**
     * A token of only spaces counts as logged out, as does a missing one.
     */
    public boolean isLogin() {
        return StringUtils.isNotBlank(getAccessToken());
    }

    public String getAccessToken() {
        return preferences().getString("accessToken", null);
    }

    /**
     * 0 when no login has been stored.
     */
    public long getExpiresIn() {
        return preferences().getLong("expiresIn", 0);
    }

    public String getExtraInfo() {
        return preferences().getString("extraInfo", null);
    }

    public void setLoginData(String accessToken, long expiresIn, String displayId) {
        preferences().edit()
                .putString("accessToken", accessToken)
                .putLong("expiresIn", expiresIn)
                .putString("displayId", displayId)
                .apply();
    }

    public void setExtraInfo(String extraInfo) {
        preferences().edit().putString("extraInfo", extraInfo).apply();
    }

    /**
     * Removes every key in the file, the extra info included, not just the tokens.
     */
    public void deleteLoginPreference() {
        preferences().edit().clear().apply();
    }

    /**
     * Forgets the login at once, then revokes the token on the server and reports how that went.
     */
    public void doLogoutByApi(final OnLogoutListener onLogoutListener) {
        // Read first because the next line clears it, and the request still needs it as the
        // bearer.
        final String accessToken = getAccessToken();
        // Cleared before the request, so isLogin() turns false at once even if the server call
        // then fails.
        deleteLoginPreference();

        HttpExecutor.execute("POST", UrlManager.getApiGatewayBaseUrl() + "/member/logout", accessToken,
                new HttpExecutor.OnResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                        // Both outcomes move from the HTTP worker thread to the UI thread before
                        // calling the listener.
                        UiThreadHelper.runOnUiThread(onLogoutListener::onLogout);
                    }

                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Logger.e(TAG, "Logout API call not success:" + exception.getMessage());
                        UiThreadHelper.runOnUiThread(() -> onLogoutListener.onFail(new PaycoLoginError(exception.getMessage())));
                    }
                }, "clientId", PaycoLoginConfig.getClientId());
    }
}
