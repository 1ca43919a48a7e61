/*
 * Declares the four transfer account operations. Each one answers asynchronously through its own
 * callback type instead of returning a value. Query, issue and renew act for a logged-in user and
 * take that user id with its access token. The transfer login instead takes the issued id and
 * password, plus the provider configuration and credential of the current guest login. It yields
 * an auth token rather than account information. Each failure callback carries an exception and a
 * result that may be null.
 */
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
public interface TransferAccountApi {
    void queryTransferAccount(String userId, String accessToken, QueryCallback callback);

    void issueTransferAccount(String userId, String accessToken, IssueCallback callback);

    /**
     * The configuration carries the account id and password for the renewed account.
     */
    void renewTransferAccount(String userId, String accessToken, TransferAccountRenewConfiguration configuration, RenewCallback callback);

    void transferAccount(String id, String password, AuthProviderConfiguration guestConfiguration, AuthProviderCredential guestCredential, TransferCallback callback);

    /** Query. */
    interface QueryCallback {
        void onSuccess(TransferAccountInfo info);

        void onFailure(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Issue. */
    interface IssueCallback {
        void onSuccess(TransferAccountInfo info);

        void onFailure(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Renew. */
    interface RenewCallback {
        void onSuccess(TransferAccountInfo info);

        void onFailure(@Nullable TransferAccountInfo info, GamebaseException exception);
    }

    /** Login with id and password. */
    interface TransferCallback {
        void onSuccess(AuthToken token);

        void onFailure(@Nullable AuthToken token, GamebaseException exception);
    }
}
