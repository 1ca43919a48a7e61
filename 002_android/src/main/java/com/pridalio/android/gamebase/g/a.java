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
public final class a implements c {
    private final AuthServer server;

    public a(NetworkManager network, String serverApiVersion, String appId) {
        server = new AuthServer(network, serverApiVersion, appId);
    }

    @Override
    public void a(String providerName, @Nullable String currentAccessToken, String gamebaseAccessToken,
                  @Nullable String subCode, @Nullable Map<String, Object> extraParams, final c.a callback) {
        GamebaseRequest request = server.newRequest("tokenLogin", currentAccessToken);
        request.putPayload("idPCode", providerName);
        request.putPayload("accessToken", gamebaseAccessToken);
        request.putPayload("subCode", subCode);
        request.putPayload("extraParams", extraParams);
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.a(AuthServer.authToken(response));
                return;
            }
            boolean answered = response != null;
            callback.a(null, error, answered, answered && error.getCode() == GamebaseError.INVALID_MEMBER);
        });
    }

    @Override
    public void a(AuthProviderConfiguration configuration, @Nullable AuthProviderCredential credential, final c.b callback) {
        GamebaseRequest request = server.newRequest("idPLogin", null);
        request.putPayload("idPCode", configuration.getProviderName());
        request.putPayload("thirdIdPCode", configuration.getThirdIdPCode());
        request.putPayload("credential", credential == null ? null : credential.toMap());
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.a(AuthServer.authToken(response));
            } else {
                callback.a(null, error);
            }
        });
    }
}
