package com.pridalio.android.gamebase.k;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

/**
 * The transfer account API: query, issue, renew, and the login with its id and password.
 */
public interface b {
    void a(String userId, String accessToken, a callback);

    void a(String userId, String accessToken, b_2 callback);

    void a(String userId, String accessToken, TransferAccountRenewConfiguration configuration, c callback);

    void a(String id, String password, AuthProviderConfiguration guestConfiguration, AuthProviderCredential guestCredential, d callback);

    /** Query. */
    interface a {
        void a(TransferAccountInfo info);

        void a(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Issue. */
    interface b_2 {
        void a(TransferAccountInfo info);

        void a(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Renew. */
    interface c {
        void a(TransferAccountInfo info);

        void a(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Login with id and password. */
    interface d {
        void a(AuthToken token);

        void a(@Nullable AuthToken token, GamebaseException exception);
    }
}
