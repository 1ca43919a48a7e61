/*
 * Sends HTTP requests on a pool of worker threads and returns the response body as a JSON object.
 * execute() queues the work and returns at once. The worker builds the form from name/value pairs,
 * opens the connection, writes the body for non-GET methods, checks the status and parses the
 * answer. It then calls one of the listener's methods on that same worker thread, so callers that
 * touch views must switch to the UI thread themselves.
 */
package com.pridalio.android.paycologin.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.paycologin.http.api.result.ApiResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs JSON requests on a worker thread.
 */
public class HttpExecutor {

    public interface OnResponseListener<T> {
        void onSuccess(@NonNull ApiResult<T> result);

        void onFailure(@NonNull Exception exception);
    }

    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones; daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "login-http");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sends the name/value pairs form-encoded (in the query for GET; null values left out), with the
     * access token as bearer when given. The listener gets the JSON body on the worker thread, or a
     * failure for a network error, a status other than 2xx or a body that is not JSON.
     */
    public static void execute(final String method, final String url, @Nullable final String accessToken,
                               final OnResponseListener<JSONObject> listener, final String... params) {
        EXECUTOR.execute(() -> {
            JSONObject body;
            try {
                body = request(method, url, accessToken, params);
            } catch (IOException | JSONException e) {
                // IO and JSON errors go to onFailure, and the return keeps onSuccess from also
                // running.
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(new ApiResult<>(body));
        });
    }

    private static JSONObject request(String method, String url, String accessToken, String... params)
            throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, so with an odd count the last name has no value and is
        // dropped. For ("clientId", "a b", "x", null) the form is clientId=a+b.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean isGet = "GET".equals(method);
        // For GET the form goes into the query string, as in url?clientId=abc; with no pairs the
        // URL is used unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(isGet && form.length() > 0 ? url + "?" + form : url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (!isGet) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // getInputStream throws for error statuses, so 4xx and 5xx bodies are read from the
            // error stream instead, which may be null.
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + body);
            }
            // An empty body or one that is not a JSON object throws JSONException, which execute()
            // reports as a failure.
            return new JSONObject(body);
        } finally {
            // Runs after success and after any exception alike.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
