/*
 * Builds auth requests for the game server and sends them through NetworkManager. A transport
 * failure or a server error becomes one GamebaseException, which is handed to the Callback. When
 * the server's answer is an error, its ban and forcingMappingTicket objects are copied onto the
 * exception as JSON string extras. The keys are the ones BanInfo.from and
 * ForcingMappingTicket.from read back. The static read and authToken helpers turn an answer into a
 * value object.
 */
package com.pridalio.android.gamebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.message.GamebaseRequest;
import com.pridalio.android.gamebase.message.ResponseMessage;

import org.json.JSONObject;

/**
 * The auth calls to the game server (product "auth"): the request and the answer's error, which
 * carries the ban or the forcing-mapping ticket of the answer as an extra.
 */
public final class AuthServer {
    public static final String PRODUCT_ID = "auth";

    private final NetworkManager network;
    private final String version;
    private final String appId;

    /**
     * The version and appId given here go into every request that newRequest builds.
     */
    public AuthServer(NetworkManager network, String version, String appId) {
        this.network = network;
        this.version = version;
        this.appId = appId;
    }

    public GamebaseRequest newRequest(String apiId, @Nullable String accessToken) {
        return new GamebaseRequest(PRODUCT_ID, apiId, version, appId, accessToken);
    }

    /**
     * Sends the request; the callback gets the answer on success, else the error (on the main
     * thread).
     */
    public void send(@NonNull GamebaseRequest request, @NonNull Callback callback) {
        network.request(request, (socket, response, exception) -> {
            // A transport exception takes precedence. Only when there is none is the server's
            // error read from the answer, keyed by the request's class name and api id.
            GamebaseException error = exception != null ? exception : response.getError(request.getClass().getName(), request.getApiId());
            if (error == null) {
                callback.onAnswer(response, null);
                return;
            }
            // Extras are copied only when an answer arrived, and each one only when the answer
            // holds that object. An error without either object carries no extras.
            if (response != null) {
                JSONObject json = response.getJson();
                putExtra(error, BanInfo.EXTRA_KEY, json.optJSONObject("ban"));
                putExtra(error, ForcingMappingTicket.EXTRA_KEY, json.optJSONObject("forcingMappingTicket"));
            }
            callback.onAnswer(response, error);
        });
    }

    private static void putExtra(GamebaseException error, String key, @Nullable JSONObject value) {
        if (value != null) {
            error.putExtra(key, value.toString());
        }
    }

    @Nullable
    public static <T> T read(@Nullable ResponseMessage response, Class<T> type) {
        // Parses the whole answer's JSON text into the requested type. A missing answer gives null
        // instead of a parse.
        return response == null ? null : ValueObject.fromJson(response.toString(), type);
    }

    @Nullable
    public static AuthToken authToken(@Nullable ResponseMessage response) {
        return read(response, AuthToken.class);
    }

    public interface Callback {
        void onAnswer(@Nullable ResponseMessage response, @Nullable GamebaseException error);
    }
}
