/*
 * Sends one HTTP request with an optional UTF-8 JSON body and returns the status code, the reason
 * phrase and the body text. request opens the connection, writes the body if there is one, reads
 * the response through read, and disconnects in every case, including when an IOException is
 * thrown.
 */
package com.cynovio.android.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP requests with a JSON body; call it from a worker thread.
 */
public final class HttpClient {
    /**
     * Used for both the connect and each read, so a server that stays silent for more than 10
     * seconds makes the call throw.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private HttpClient() {
    }

    @NonNull
    public static HttpResponse request(@NonNull String method, @NonNull String url, @Nullable String jsonBody)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // With a null body nothing is written, so the request carries no Content-Type.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and up, for example a 404, the body comes from the error stream. That
            // stream can be null, and then the response has no body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, connection.getResponseMessage(), in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Wrapping the stream closes it after the read, also when reading throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after the whole body has been read, so a multibyte
            // character split across two buffer reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
