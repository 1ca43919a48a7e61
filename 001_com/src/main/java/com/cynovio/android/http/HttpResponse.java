/*
 * Holds the code, reason phrase and optional body of one HTTP response, as HttpClient.request
 * builds them.
 */
package com.cynovio.android.http;

import androidx.annotation.Nullable;

/**
 * The status line and body of an HTTP response.
 */
public class HttpResponse {
    private final int code;
    private final String message;
    @Nullable
    private final String body;

    public HttpResponse(int code, String message, @Nullable String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    /**
     * Only 2xx counts: 204 is successful, while 304 and 404 are not.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
