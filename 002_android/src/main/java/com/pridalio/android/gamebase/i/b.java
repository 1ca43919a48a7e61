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
public interface b {
    void a(String userId, String accessToken, AuthProviderConfiguration configuration, AuthProviderCredential credential, a callback);

    void a(String userId, String accessToken, String forcingMappingKey, AuthProviderConfiguration configuration, AuthProviderCredential credential, a callback);

    void a(String idPCode, String userId, String accessToken, b_2 callback);

    void a(String userId, String accessToken, ForcingMappingTicket ticket, a callback);

    interface a {
        void a(AuthToken token);

        void a(@Nullable AuthToken token, GamebaseException exception);
    }

    interface b_2 {
        void a(AuthToken token);

        void a(@Nullable AuthToken token, GamebaseException exception);
    }
}
