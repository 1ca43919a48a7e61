/*
 * Declares four calls, each answered through a callback with a token or an exception.
 * addMappingForcibly has two forms: one takes addMapping's configuration and credential plus the
 * forcing key, and the other takes a ticket instead.
 */
package com.pridalio.android.gamebase.i;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

/**
 * The IdP mapping API: add ("addMapping"), add forcibly ("addMappingForcibly") and remove
 * ("removeMapping").
 */
public interface MappingApi {
    void addMapping(String userId, String accessToken, AuthProviderConfiguration configuration, AuthProviderCredential credential, MappingCallback callback);

    void addMappingForcibly(String userId, String accessToken, String forcingMappingKey, AuthProviderConfiguration configuration, AuthProviderCredential credential, MappingCallback callback);

    /**
     * removeMapping names the provider by its code, not by a configuration.
     */
    void removeMapping(String idPCode, String userId, String accessToken, RemoveMappingCallback callback);

    void addMappingForcibly(String userId, String accessToken, ForcingMappingTicket ticket, MappingCallback callback);

    interface MappingCallback {
        void onSuccess(AuthToken token);

        void onFailure(@Nullable AuthToken token, GamebaseException exception);
    }

    /**
     * Has the same methods as MappingCallback but is a separate type, so an instance of one cannot
     * be passed where the other is expected.
     */
    interface RemoveMappingCallback {
        void onSuccess(AuthToken token);

        void onFailure(@Nullable AuthToken token, GamebaseException exception);
    }
}
