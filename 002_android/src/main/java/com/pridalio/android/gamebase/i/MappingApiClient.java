/*
 * All mapping requests go through one AuthServer. newRequest builds the shared shape, with userId
 * as a parameter and the provider codes and credential in the payload. send turns the reply into a
 * MappingCallback call. The ticket form of addMappingForcibly builds its request by hand, and
 * removeMapping sends by hand because its callback is a different type.
 */
package com.pridalio.android.gamebase.i;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.AuthServer;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.message.GamebaseRequest;

/**
 * The mapping calls to the game server; each answers the user's token with the new mapping list.
 */
public final class MappingApiClient implements MappingApi {
    private final AuthServer server;

    public MappingApiClient(NetworkManager network, String serverApiVersion, String appId) {
        server = new AuthServer(network, serverApiVersion, appId);
    }

    /**
     * credential.toMap() is called with no null check, so a null credential throws here before
     * anything is sent.
     */
    private GamebaseRequest newRequest(String apiId, String userId, String accessToken,
                                       AuthProviderConfiguration configuration, AuthProviderCredential credential) {
        GamebaseRequest request = server.newRequest(apiId, accessToken);
        request.putParameter("userId", userId);
        request.putPayload("idPCode", configuration.getProviderName());
        request.putPayload("thirdIdPCode", configuration.getThirdIdPCode());
        request.putPayload("credential", credential.toMap());
        return request;
    }

    /**
     * On failure the token passed is always null.
     */
    private void send(GamebaseRequest request, MappingCallback callback) {
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.onSuccess(AuthServer.authToken(response));
            } else {
                callback.onFailure(null, error);
            }
        });
    }

    @Override
    public void addMapping(String userId, String accessToken, AuthProviderConfiguration configuration, AuthProviderCredential credential, MappingCallback callback) {
        // Uses the shared request shape with no extra fields.
        send(newRequest("addMapping", userId, accessToken, configuration, credential), callback);
    }

    @Override
    public void addMappingForcibly(String userId, String accessToken, String forcingMappingKey, AuthProviderConfiguration configuration, AuthProviderCredential credential, MappingCallback callback) {
        GamebaseRequest request = newRequest("addMappingForcibly", userId, accessToken, configuration, credential);
        // The forcing key goes into the same payload after the shared fields.
        request.putPayload("forcingMappingKey", forcingMappingKey);
        send(request, callback);
    }

    @Override
    public void addMappingForcibly(String userId, String accessToken, ForcingMappingTicket ticket, MappingCallback callback) {
        // Built without newRequest: only the ticket's provider code and forcing key are sent, with
        // no third-party code and no credential.
        GamebaseRequest request = server.newRequest("addMappingForcibly", accessToken);
        request.putParameter("userId", userId);
        request.putPayload("idPCode", ticket.idPCode);
        request.putPayload("forcingMappingKey", ticket.forcingMappingKey);
        send(request, callback);
    }

    @Override
    public void removeMapping(String idPCode, String userId, String accessToken, RemoveMappingCallback callback) {
        // The provider code goes in the payload, and userId is a parameter as in the other calls.
        GamebaseRequest request = server.newRequest("removeMapping", accessToken);
        request.putParameter("userId", userId);
        request.putPayload("idPCode", idPCode);
        // Handles the reply the same way as send, written inline because send takes a
        // MappingCallback.
        server.send(request, (response, error) -> {
            if (error == null) {
                callback.onSuccess(AuthServer.authToken(response));
            } else {
                callback.onFailure(null, error);
            }
        });
    }
}
