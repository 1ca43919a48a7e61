/*
 * Gives auth screens two ways to end: doPostActions sets a bare result code and finishes, while
 * getUserTokenInfos trades an authorization code for tokens before finishing. The token exchange
 * is an OAuth 2.0 authorization_code grant posted to UrlManager's token URL. Both outcomes return
 * to the UI thread before touching the activity or PaycoLoginInstance.
 */
package com.pridalio.android.paycologin.auth;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.user.Token;
import com.pridalio.android.paycologin.util.StringUtils;

import org.json.JSONObject;

/**
 * Base of the auth screens: finishing with a result, and turning the login page's authorization
 * code into tokens.
 */
public class AuthBaseActivity extends Activity {
    private static final String TAG = AuthBaseActivity.class.getSimpleName();

    /**
     * Sets no result Intent, so the caller receives only the code.
     */
    protected void doPostActions(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Exchanges the code at the token endpoint and stores the tokens with the service's extra info.
     * Finishes with successResultCode and the "refresh_token" extra, or with failResultCode.
     */
    protected void getUserTokenInfos(String code, final String extraInfo, final int failResultCode,
                                     final int successResultCode, AuthActionType type) {
        // type serves only to label this log line.
        Logger.d(TAG, "Token request after " + type);
        HttpExecutor.execute("POST", UrlManager.getAuthTokenUrl(), null, new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(@NonNull final ApiResult<JSONObject> result) {
                runOnUiThread(() -> {
                    Token token = new Token(result.getData());
                    // A reply without an access token is treated as a failure, so nothing is
                    // stored.
                    if (StringUtils.isBlank(token.getAccessToken())) {
                        Logger.e(TAG, "Token response has no access token");
                        doPostActions(failResultCode);
                        return;
                    }
                    // Login data and extra info are stored before finishing, so they are in place
                    // when the result arrives; the refresh token is not stored here and travels
                    // only in the result Intent.
                    PaycoLoginInstance.getInstance().setLoginData(token.getAccessToken(), token.getExpiresIn(), token.getDisplayId());
                    PaycoLoginInstance.getInstance().setExtraInfo(extraInfo);
                    setResult(successResultCode, new Intent().putExtra("refresh_token", token.getRefreshToken()));
                    finish();
                });
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                Logger.e(TAG, "Token request failed: " + exception.getMessage());
                // Failures are logged on the worker thread, then the activity finishes with
                // failResultCode.
                runOnUiThread(() -> doPostActions(failResultCode));
            }
        }, "grant_type", "authorization_code", "code", code, "client_id", PaycoLoginConfig.getClientId(),
                "redirect_uri", PaycoLoginConfig.getAuthRedirectUri());
    }
}
