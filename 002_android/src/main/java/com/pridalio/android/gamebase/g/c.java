package com.pridalio.android.gamebase.g;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

import java.util.Map;

/**
 * The Gamebase login API: token login ("tokenLogin") and IdP login ("idPLogin").
 */
public interface c {
    void a(String providerName, @Nullable String currentAccessToken, String gamebaseAccessToken,
           @Nullable String subCode, @Nullable Map<String, Object> extraParams, a callback);

    void a(AuthProviderConfiguration configuration, @Nullable AuthProviderCredential credential, b callback);

    interface a {
        void a(AuthToken token);

        void a(@Nullable AuthToken token, GamebaseException exception, boolean shouldClearAuthToken, boolean shouldResetLastLoggedInProvider);
    }

    interface b {
        void a(AuthToken token);

        void a(@Nullable AuthToken token, GamebaseException exception);
    }
}
