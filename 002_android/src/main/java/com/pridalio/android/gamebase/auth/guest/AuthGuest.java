/*
 * Signs the user in as a guest without any screen or network step. Login hands back at once a
 * credential made of the configured provider name and the guest access token that
 * AuthProviderManager keeps. Logout and withdrawal succeed immediately, because this class holds
 * no token or session to clear. initialize must run first, or the credential carries a null
 * provider name.
 */
package com.pridalio.android.gamebase.auth.guest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

/**
 * The guest IdP: the installation's device key is its access token; it has no session of its own.
 */
public class AuthGuest implements AuthProvider {
    private String providerName;

    /**
     * Left empty because login never starts an activity, so no result ever belongs to this
     * provider.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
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
    }

    @Override
    public void login(Activity activity, AuthProviderConfiguration configuration, @Nullable LoginCallback<AuthProviderCredential> callback) {
        if (callback != null) {
            // No auth code is given, and no profile is passed to onCompleted.
            callback.onCompleted(new AuthProviderCredential(providerName, com.pridalio.android.gamebase.auth.AuthProviderManager.getGuestAccessToken(), null), null);
        }
    }

    @Override
    public void logout(@Nullable Activity activity, @Nullable LogoutCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void withdraw(Activity activity, @Nullable WithdrawCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Nullable
    @Override
    public String getAccessToken() {
        // Read from AuthProviderManager on each call rather than cached, so it matches the token
        // used at login.
        return com.pridalio.android.gamebase.auth.AuthProviderManager.getGuestAccessToken();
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
        // initialize checks no settings, so there is never an error to report.
        return null;
    }
}
