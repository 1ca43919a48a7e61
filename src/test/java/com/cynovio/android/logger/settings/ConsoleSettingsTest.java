/*
 * Checks that ConsoleSettings fetches logger settings from a LoggerConsoleServer, whose address
 * reaches ConsoleSettingsApi through a system property. It also checks the fallbacks when a fetch
 * yields nothing usable. One server is started per run and kept in a static field, and every test
 * first stores the full WARN settings for logger-app. update runs ConsoleSettings.update on a
 * worker thread and joins it before returning.
 */
package com.cynovio.android.logger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.logger.ApiVersion;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.logger.api.ConsoleSettingsApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.logger.LoggerConsoleServer;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSettingsTest {
    private static LoggerConsoleServer console;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started and published through the property only once, so later tests reuse the same
        // server and address.
        if (console == null) {
            console = new LoggerConsoleServer();
            System.setProperty(ConsoleSettingsApi.URL_PROPERTY, console.start());
        }
        console.putSettings("logger-app", settings());
    }

    /** A whole console answer at WARN with logs enabled. */
    public static JSONObject settings() throws JSONException {
        return new JSONObject("{\"logLevel\":\"WARN\",\"logDirectory\":\"logs\","
                + "\"logFileCount\":3,\"logSetting\":\"CONSOLE\",\"logConfig\":{\"enabled\":true,\"fileLevel\":true},"
                + "\"crashConfig\":{\"enabled\":false,\"reportUrl\":\"https://crash.invalid\"},"
                + "\"apiConfig\":{\"enabled\":true,\"url\":\"https://api.invalid\"},\"projectVersion\":\"7\",\"nodeId\":\"n-1\"}");
    }

    /**
     * The join makes each call blocking: the returned settings already hold the fetched or
     * fallback values.
     */
    private ConsoleSettings update(String appKey) throws InterruptedException {
        ConsoleSettings settings = new ConsoleSettings();
        Thread worker = new Thread(() -> settings.update(context, ApiVersion.V2, ServiceZone.REAL, appKey));
        worker.start();
        worker.join();
        return settings;
    }

    @Test
    public void consoleSettingsAreFetchedAndUsed() throws Exception {
        ConsoleSettings settings = update("logger-app");

        assertEquals(LogLevel.WARN, settings.getLogLevel());
        assertEquals(3, settings.getLogFileCount());
        assertTrue(settings.isLogFileEnabled());
        assertFalse(settings.isCrashEnabled());
        assertEquals("https://api.invalid", settings.getApiUrl());
        // The nodeId from the console answer is the value exposed by getMllibId.
        assertEquals("n-1", settings.getMllibId());
    }

    /**
     * Trace: the first update fetches logger-app's full answer and keeps a copy. The server then
     * replies with only logLevel, which counts as a failed fetch, so the stored copy still gives
     * WARN and the old api URL. An unknown app key has no stored copy, so its values come from
     * DefaultSettings: crash enabled and no api URL.
     */
    @Test
    public void failedFetchFallsBackToTheStoredCopyThenTheDefaults() throws Exception {
        update("logger-app");
        console.putSettings("logger-app", new JSONObject("{\"logLevel\":\"WARN\"}"));

        ConsoleSettings stored = update("logger-app");
        ConsoleSettings defaults = update("unknown-app");

        assertEquals(LogLevel.WARN, stored.getLogLevel());
        assertEquals("https://api.invalid", stored.getApiUrl());
        assertEquals(new DefaultSettings().getLogLevel(), defaults.getLogLevel());
        assertTrue(defaults.isCrashEnabled());
        assertEquals(null, defaults.getApiUrl());
    }
}
