package com.pridalio.android.gamebase.base.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

/**
 * An IdP adapter. The provider manager creates one for each IdP of the launching information
 * (class {@code com.pridalio.android.gamebase.auth.<name>.Auth<Name>}), initializes it and drives
 * its login, logout and withdrawal.
 */
public interface AuthProvider {
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    boolean isSupported();

    String getAdapterVersion();

    void initialize(Context applicationContext, AuthProviderConfiguration configuration);

    void login(Activity activity, AuthProviderConfiguration configuration, @Nullable LoginCallback<AuthProviderCredential> callback);

    void logout(@Nullable Activity activity, @Nullable LogoutCallback callback);

    void withdraw(Activity activity, @Nullable WithdrawCallback callback);

    @Nullable
    String getAccessToken();

    @Nullable
    String getProviderName();

    @Nullable
    String getUserId();

    @Nullable
    AuthProviderProfile getProfile();

    /**
     * @return the error of initialize, or null when the adapter is ready
     */
    @Nullable
    GamebaseException getError();

    interface LoginCallback<T> {
        void onCompleted(T credential, @Nullable AuthProviderProfile profile);

        void onFailure(GamebaseException exception);

        void onCancel(@Nullable GamebaseException exception);
    }

    interface LogoutCallback {
        void onSuccess();
    }

    interface WithdrawCallback {
        void onSuccess();
    }
}
