/*
 * Logs the user in through the paycologin library's session manager and turns its results into
 * Gamebase callbacks. initialize configures the library globally and keeps clientId as the only
 * checked setting. login keeps the activity, because onActivityResult has none and the library
 * needs it to finish the login. The access token is read live from the session manager instead of
 * being stored here, and logout and withdrawal both succeed whatever the library reports.
 */
package com.pridalio.android.gamebase.auth.payco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.base.validation.ValidationUtil;
import com.pridalio.android.paycologin.EnvType;
import com.pridalio.android.paycologin.OnLoginListener;
import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.PaycoLoginExtraResult;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.auth.PaycoLoginSessionManager;
import com.pridalio.android.paycologin.env.UrlManager;

import java.util.Map;

/**
 * The IdP of the paycologin library: its login screen gives the access token that the Gamebase
 * login takes. IdP settings: clientId, {@code additional.serviceProviderCode} and
 * {@code additional.baseUrl} (the login service).
 */
public class AuthPayco implements AuthProvider {
    private static final String DOMAIN = "com.pridalio.android.gamebase.auth.payco.AuthPayco";

    /**
     * Owns the library session. Login, logout, result handling and getAccessToken all go through
     * this one instance.
     */
    private final PaycoLoginSessionManager sessionManager = new PaycoLoginSessionManager();
    private GamebaseException lastError;
    private String providerName;
    /**
     * Set by login and passed to the library on each activity result. Before the first login it is
     * null.
     */
    private Activity activity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result is passed on, whatever its request code; the library decides which results
        // are its own.
        sessionManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getAdapterVersion() {
        return "2.47.0";
    }

    @Override
    public void initialize(Context applicationContext, AuthProviderConfiguration configuration) {
        providerName = configuration.getProviderName();
        // Only clientId is checked. A missing serviceProviderCode or baseUrl passes null to the
        // library and does not set an error.
        lastError = ValidationUtil.checkNotNull(configuration.getClientId(), "authProviderConfiguration.clientId");
        Map<String, Object> additional = configuration.getAdditionalInfo();
        // The app's display label, read from the package manager, is given to the library as the
        // app name. The environment is fixed to REAL, and the library's debug flag follows
        // Gamebase's debug mode.
        PaycoLoginConfig.init(applicationContext, (String) additional.get("serviceProviderCode"), configuration.getClientId(),
                applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString(),
                EnvType.REAL, Gamebase.isDebugMode());
        // UrlManager is configured statically, so the login service URL applies to the whole
        // library, not to this instance.
        UrlManager.setBaseUrl((String) additional.get("baseUrl"));
    }

    @Override
    public void login(Activity activity, AuthProviderConfiguration configuration, @Nullable LoginCallback<AuthProviderCredential> callback) {
        this.activity = activity;
        sessionManager.login(activity, new OnLoginListener() {
            @Override
            public void onLogin(PaycoLoginExtraResult result) {
                // No auth code is passed. The library's access token alone makes the credential.
                callback.onCompleted(new AuthProviderCredential(providerName, result.getAccessToken(), null), null);
            }

            @Override
            public void onFail(PaycoLoginError error) {
                // Library failures are reported as AUTH_EXTERNAL_LIBRARY_ERROR, with the library's
                // message appended.
                callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, error.getMessage()));
            }

            @Override
            public void onCancel() {
                callback.onCancel(null);
            }
        });
    }

    /**
     * Calls back when the library's logout ends, whether its server took the token back or not.
     */
    @Override
    public void logout(@Nullable Activity activity, @Nullable LogoutCallback callback) {
        sessionManager.logout(new OnLogoutListener() {
            @Override
            public void onLogout() {
                callback.onSuccess();
            }

            @Override
            public void onFail(PaycoLoginError error) {
                // A failed library logout is still reported as success.
                callback.onSuccess();
            }
        });
    }

    @Override
    public void withdraw(Activity activity, @Nullable WithdrawCallback callback) {
        // Withdrawal makes no call of its own. It is a logout whose completion is passed on as the
        // withdrawal's success.
        logout(activity, callback::onSuccess);
    }

    @Nullable
    @Override
    public String getAccessToken() {
        // Comes from the library's session, so it reflects whatever session the library holds
        // rather than a value saved at login.
        return sessionManager.getAccessToken();
    }

    @Nullable
    @Override
    public String getProviderName() {
        return providerName;
    }

    @Nullable
    @Override
    public String getUserId() {
        return null;
    }

    @Nullable
    @Override
    public AuthProviderProfile getProfile() {
        return null;
    }

    @Nullable
    @Override
    public GamebaseException getError() {
        return lastError;
    }
}
