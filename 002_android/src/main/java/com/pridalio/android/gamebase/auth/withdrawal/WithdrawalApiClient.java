/*
 * Sends three game-server calls through one AuthServer: each builds a request under its API id
 * with the caller's access token, adds the user id, and sends it. The outcome goes to the caller's
 * callback. Only the temporary withdrawal request reads a response body; the other two pass back
 * just the error, and a null error means success.
 */
package com.pridalio.android.gamebase.auth.withdrawal;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.AuthServer;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.message.GamebaseRequest;

/**
 * The withdrawal and temporary withdrawal calls to the game server.
 */
public final class WithdrawalApiClient implements Withdrawable, TemporaryWithdrawable {
    private final AuthServer server;

    public WithdrawalApiClient(NetworkManager network, String serverApiVersion, String appId) {
        server = new AuthServer(network, serverApiVersion, appId);
    }

    /**
     * Shared by all three calls, so every request carries the "userId" parameter alongside the
     * access token given to AuthServer.newRequest.
     */
    private GamebaseRequest newRequest(String apiId, String userId, String accessToken) {
        GamebaseRequest request = server.newRequest(apiId, accessToken);
        request.putParameter("userId", userId);
        return request;
    }

    @Override
    public void withdraw(String userId, String accessToken, GamebaseCallback callback) {
        server.send(newRequest("withdraw", userId, accessToken), (response, error) -> callback.onCallback(error));
    }

    @Override
    public void requestTemporaryWithdrawal(String userId, String accessToken, GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
        // On error the data argument is null, so this callback gets either a parsed result or an
        // error, never both.
        server.send(newRequest("requestTemporaryWithdrawal", userId, accessToken), (response, error) ->
                callback.onCallback(error == null ? AuthServer.read(response, TemporaryWithdrawalInfo.class) : null, error));
    }

    @Override
    public void cancelTemporaryWithdrawal(String userId, String accessToken, GamebaseCallback callback) {
        server.send(newRequest("cancelTemporaryWithdrawal", userId, accessToken), (response, error) -> callback.onCallback(error));
    }
}
