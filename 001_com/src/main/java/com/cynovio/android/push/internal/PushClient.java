package com.cynovio.android.push.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.http.HttpClient;
import com.cynovio.android.http.HttpResponse;
import com.cynovio.android.push.PushResult;
import com.cynovio.android.push.util.ToStringUtils;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.UiThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the push server and to the messaging service that issues the device token. Requests run
 * one at a time on a worker thread and their results reach the caller on the UI thread.
 * The servers' base URLs are read from the system properties {@link #PUSH_URL_PROPERTY} and
 * {@link #MESSAGING_URL_PROPERTY}.
 */
public final class PushClient {
    public static final String PUSH_URL_PROPERTY = "cynovio.push.url";
    public static final String MESSAGING_URL_PROPERTY = "cynovio.push.messaging.url";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PushClient() {
    }

    /** A request failure that already knows its result. */
    public static class Failure extends Exception {
        @NonNull
        final PushResult result;

        public Failure(@NonNull PushResult result) {
            super(result.getMessage(), result.getCause());
            this.result = result;
        }
    }

    public interface Call<T> {
        T run() throws IOException, JSONException, Failure;
    }

    public interface Reply<T> {
        void onResult(@NonNull PushResult result, @Nullable T value);
    }

    public static void execute(@NonNull Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Runs the call on the worker thread and hands its value, or the failure, to the reply on the
     * UI thread.
     */
    public static <T> void run(@NonNull final Call<T> call, @NonNull final Reply<T> reply) {
        execute(() -> {
            PushResult result = PushResult.newSuccess();
            T value = null;
            try {
                value = call.run();
            } catch (Failure e) {
                result = e.result;
            } catch (IOException | JSONException e) {
                result = new PushResult(PushResult.API_SERVER_ERROR, String.valueOf(e.getMessage()), e);
            }
            final PushResult finalResult = result;
            final T finalValue = value;
            UiThreadHelper.runOnUiThread(() -> reply.onResult(finalResult, finalValue));
        });
    }

    @NonNull
    public static String appPath(@Nullable String appKey) {
        return "/v1/apps/" + appKey;
    }

    /**
     * Sends a request to the push server. A 404 means the token is not registered.
     */
    @NonNull
    public static JSONObject send(@NonNull String method, @NonNull String path, @Nullable JSONObject body)
            throws IOException, JSONException, Failure {
        HttpResponse response = HttpClient.request(method, baseUrl(PUSH_URL_PROPERTY) + path,
                body == null ? null : body.toString());
        if (!response.isSuccessful()) {
            int code = response.getCode() == 404 ? PushResult.TOKEN_NOT_REGISTERED : PushResult.API_SERVER_ERROR;
            throw new Failure(new PushResult(code, ToStringUtils.httpErrorMessage(response), null));
        }
        return new JSONObject(response.getBody());
    }

    /**
     * The device token from the messaging service, asked once and then kept.
     */
    @NonNull
    public static String getDeviceToken(@NonNull Context context, @NonNull String pushType) throws Failure {
        if (!"FCM".equals(pushType)) {
            throw new Failure(new PushResult(PushResult.UNSUPPORTED_PUSH_TYPE, "Unsupported push type: " + pushType, null));
        }
        PushPreferences preferences = PushPreferences.getPreferences(context);
        String token = preferences.getToken();
        if (token != null) {
            return token;
        }
        try {
            String body = new JSONObject().put("app", context.getPackageName()).toString();
            HttpResponse response = HttpClient.request("POST", baseUrl(MESSAGING_URL_PROPERTY) + "/v1/tokens", body);
            if (!response.isSuccessful()) {
                throw new IOException(ToStringUtils.httpErrorMessage(response));
            }
            token = new JSONObject(response.getBody()).getString("token");
        } catch (IOException | JSONException e) {
            throw new Failure(new PushResult(PushResult.PROVIDER_SDK_ERROR, "Failed to get the device token.", e));
        }
        preferences.putToken(token);
        return token;
    }

    /**
     * The device token that registrations use, or a TOKEN_NOT_REGISTERED failure when there is none.
     */
    @NonNull
    public static String getRegisteredToken(@NonNull Context context) throws Failure {
        String token = PushPreferences.getPreferences(context).getToken();
        if (token == null) {
            throw new Failure(new PushResult(PushResult.TOKEN_NOT_REGISTERED, "No token has been registered.", null));
        }
        return token;
    }

    private static String baseUrl(String property) throws IOException {
        String url = System.getProperty(property);
        if (TextUtil.isEmpty(url)) {
            throw new IOException("The server URL is not set: " + property);
        }
        return url;
    }
}
