/*
 * Implements the transfer account operations as requests to one AuthServer, built from the network
 * manager, the server API version and the app id. Query, issue and renew share a helper that adds
 * the user id, sends the request and reads the answer as TransferAccountInfo. Each of those
 * methods then splits the single (info, error) result into its callback's success or failure. The
 * transfer login does not use the helper, because it has no user id and its answer is read as an
 * auth token.
 */
package com.pridalio.android.gamebase.k;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.AuthServer;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.message.GamebaseRequest;

/**
 * The transfer account calls to the game server.
 */
public final class TransferAccountApiClient implements TransferAccountApi {
    private final AuthServer server;

    public TransferAccountApiClient(NetworkManager network, String serverApiVersion, String appId) {
        server = new AuthServer(network, serverApiVersion, appId);
    }

    /**
     * Common result shape for the three account-information calls: info is read only when the
     * error is null, and on error info is null.
     */
    private interface InfoCallback {
        void onInfo(@Nullable TransferAccountInfo info, @Nullable GamebaseException exception);
    }

    /**
     * Adds the userId query parameter before sending. On success the answer is converted with
     * AuthServer.read; on error no parsing is attempted.
     */
    private void send(GamebaseRequest request, String userId, InfoCallback callback) {
        request.putParameter("userId", userId);
        server.send(request, (response, error) ->
                callback.onInfo(error == null ? AuthServer.read(response, TransferAccountInfo.class) : null, error));
    }

    @Override
    public void queryTransferAccount(String userId, String accessToken, QueryCallback callback) {
        send(server.newRequest("queryTransferAccount", accessToken), userId, (info, e) -> {
            if (e == null) {
                callback.onSuccess(info);
            } else {
                // The failure callbacks of this client never receive info, only the exception.
                callback.onFailure(null, e);
            }
        });
    }

    @Override
    public void issueTransferAccount(String userId, String accessToken, IssueCallback callback) {
        send(server.newRequest("issueTransferAccount", accessToken), userId, (info, e) -> {
            if (e == null) {
                callback.onSuccess(info);
            } else {
                callback.onFailure(null, e);
            }
        });
    }

    @Override
    public void renewTransferAccount(String userId, String accessToken, TransferAccountRenewConfiguration configuration, RenewCallback callback) {
        GamebaseRequest request = server.newRequest("renewTransferAccount", accessToken);
        // The new id and password travel in the payload, while userId is a parameter that send
        // adds.
        request.putPayload("id", configuration.getAccountId());
        request.putPayload("password", configuration.getAccountPassword());
        send(request, userId, (info, e) -> {
            if (e == null) {
                callback.onSuccess(info);
            } else {
                callback.onFailure(null, e);
            }
        });
    }

    @Override
    public void transferAccount(String id, String password, AuthProviderConfiguration guestConfiguration, AuthProviderCredential guestCredential, TransferCallback callback) {
        // No access token is attached: this login is identified by the id and password, plus the
        // guest provider code and credential map below.
        GamebaseRequest request = server.newRequest("transferAccount", null);
        request.putPayload("id", id);
        request.putPayload("password", password);
        request.putPayload("idPCode", guestConfiguration.getProviderName());
        request.putPayload("credential", guestCredential.toMap());
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.onSuccess(AuthServer.authToken(response));
            } else {
                callback.onFailure(null, error);
            }
        });
    }
}
