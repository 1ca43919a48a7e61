/*
 * Declares two asynchronous login calls. Each reports through its own callback: a token on
 * success, or a possibly null token and an exception on failure.
 */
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
public interface LoginApi {
    /**
     * currentAccessToken, subCode and extraParams are marked nullable.
     */
    void tokenLogin(String providerName, @Nullable String currentAccessToken, String gamebaseAccessToken,
                    @Nullable String subCode, @Nullable Map<String, Object> extraParams, TokenLoginCallback callback);

    void idPLogin(AuthProviderConfiguration configuration, @Nullable AuthProviderCredential credential, IdPLoginCallback callback);

    interface TokenLoginCallback {
        void onSuccess(AuthToken token);

        /**
         * The two extra flags tell the caller whether to clear the stored token and whether to
         * reset the last logged-in provider.
         */
        void onFailure(@Nullable AuthToken token, GamebaseException exception, boolean shouldClearAuthToken, boolean shouldResetLastLoggedInProvider);
    }

    interface IdPLoginCallback {
        void onSuccess(AuthToken token);

        void onFailure(@Nullable AuthToken token, GamebaseException exception);
    }
}
