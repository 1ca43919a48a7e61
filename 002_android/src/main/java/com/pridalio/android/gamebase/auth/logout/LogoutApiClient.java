/*
 * Sends the Gamebase logout request for a user, authorised by that user's access token, through
 * AuthServer.
 */
package com.pridalio.android.gamebase.auth.logout;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.AuthServer;
import com.pridalio.android.gamebase.message.GamebaseRequest;

/**
 * The logout call to the game server.
 */
public final class LogoutApiClient implements Logoutable {
    private final AuthServer server;

    public LogoutApiClient(NetworkManager network, String serverApiVersion, String appId) {
        server = new AuthServer(network, serverApiVersion, appId);
    }

    @Override
    public void logout(String userId, String accessToken, GamebaseCallback callback) {
        GamebaseRequest request = server.newRequest("logout", accessToken);
        request.putParameter("userId", userId);
        // The answer body is discarded. The callback gets only the error, which is null on
        // success.
        server.send(request, (response, error) -> callback.onCallback(error));
    }
}
