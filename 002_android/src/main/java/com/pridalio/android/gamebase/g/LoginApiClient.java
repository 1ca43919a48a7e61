/*
 * Each call builds a GamebaseRequest through one AuthServer, fills its payload and sends it. On
 * success the response becomes an AuthToken; on failure the callback gets a null token and the
 * error. tokenLogin sends the current access token with the request, while idPLogin sends none.
 */
package com.pridalio.android.gamebase.g;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.AuthServer;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.message.GamebaseRequest;

import java.util.Map;

/**
 * The login calls to the game server. A failed token login tells whether the stored token and the
 * last provider are no longer good.
 */
public final class LoginApiClient implements LoginApi {
    private final AuthServer server;

    public LoginApiClient(NetworkManager network, String serverApiVersion, String appId) {
        // Each client builds its own AuthServer from the network manager, API version and app id.
        server = new AuthServer(network, serverApiVersion, appId);
    }

    @Override
    public void tokenLogin(String providerName, @Nullable String currentAccessToken, String gamebaseAccessToken,
                           @Nullable String subCode, @Nullable Map<String, Object> extraParams, final TokenLoginCallback callback) {
        GamebaseRequest request = server.newRequest("tokenLogin", currentAccessToken);
        request.putPayload("idPCode", providerName);
        request.putPayload("accessToken", gamebaseAccessToken);
        request.putPayload("subCode", subCode);
        request.putPayload("extraParams", extraParams);
        server.send(request, (response, error) -> {
            if (error == null) {
                // The return keeps the failure branch from also running after success.
                callback.onSuccess(AuthServer.authToken(response));
                return;
            }
            // answered records whether a response came with the error. No response gives (false,
            // false). A response with INVALID_MEMBER gives (true, true). A response with any other
            // code gives (true, false).
            boolean answered = response != null;
            callback.onFailure(null, error, answered, answered && error.getCode() == GamebaseError.INVALID_MEMBER);
        });
    }

    @Override
    public void idPLogin(AuthProviderConfiguration configuration, @Nullable AuthProviderCredential credential, final IdPLoginCallback callback) {
        GamebaseRequest request = server.newRequest("idPLogin", null);
        request.putPayload("idPCode", configuration.getProviderName());
        request.putPayload("thirdIdPCode", configuration.getThirdIdPCode());
        // A null credential is sent as a null payload value instead of failing on toMap.
        request.putPayload("credential", credential == null ? null : credential.toMap());
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.onSuccess(AuthServer.authToken(response));
            } else {
                callback.onFailure(null, error);
            }
        });
    }
}
