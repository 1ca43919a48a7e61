/*
 * Fetches an app's logger settings from the console with one blocking GET and parses the body into
 * a ConsoleSettingsResponse. Setup and transport problems come out as SettingsException; a body
 * that is not JSON, or that lacks a required part, comes out as JSONException.
 */
package com.cynovio.android.logger.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.http.HttpClient;
import com.cynovio.android.http.HttpResponse;
import com.cynovio.android.logger.ApiVersion;
import com.cynovio.android.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Fetches an app's logger settings from the logger console, whose base URL is the system property
 * {@link #URL_PROPERTY}: GET {base}/{version}/appkeys/{appKey}/settings?zone={zone}.
 */
public final class ConsoleSettingsApi {
    public static final String URL_PROPERTY = "cynovio.logger.console.url";

    private ConsoleSettingsApi() {
    }

    @WorkerThread
    @NonNull
    public static ConsoleSettingsResponse fetch(@NonNull ApiVersion apiVersion, @NonNull ServiceZone serviceZone,
                                                @NonNull String appKey) throws SettingsException, JSONException {
        String baseUrl = System.getProperty(URL_PROPERTY);
        if (TextUtil.isEmpty(baseUrl)) {
            throw new SettingsException("The logger console URL is not set: " + URL_PROPERTY);
        }
        // Enum names are lower-cased with Locale.US so the path does not change with the device
        // locale; for example V2, REAL and app key k give {base}/v2/appkeys/k/settings?zone=real.
        String url = baseUrl + "/" + apiVersion.name().toLowerCase(Locale.US) + "/appkeys/" + appKey
                + "/settings?zone=" + serviceZone.name().toLowerCase(Locale.US);
        HttpResponse response;
        try {
            response = HttpClient.request("GET", url, null);
        } catch (IOException e) {
            throw new SettingsException("Failed to fetch the settings", e);
        }
        if (!response.isSuccessful()) {
            // The error body is kept in the message to show why the console refused.
            throw new SettingsException("(" + response.getCode() + ") " + response.getMessage() + "\n" + response.getBody());
        }
        return new ConsoleSettingsResponse(new JSONObject(response.getBody()));
    }
}
