package com.cynovio.android.logger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.logger.ApiVersion;
import com.cynovio.android.logger.CynoVioLogger;
import com.cynovio.android.logger.CynoVioLoggerListener;
import com.cynovio.android.logger.LogEntry;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.logger.api.ConsoleSettingsApi;
import com.cynovio.android.push.StandIns;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.logger.LogCollectorServer;
import standin.logger.LoggerConsoleServer;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSettingsTest {
    private static LoggerConsoleServer console;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        if (console == null) {
            console = new LoggerConsoleServer();
            System.setProperty(ConsoleSettingsApi.URL_PROPERTY, console.start());
        }
        console.putSettings("logger-app", settings());
    }

    private static JSONObject settings() throws JSONException {
        return new JSONObject("{\"logLevel\":\"WARN\",\"logDirectory\":\"logs\","
            + "\"logFileCount\":3,\"logSetting\":\"CONSOLE\",\"logConfig\":{\"enabled\":true,\"fileLevel\":true},"
            + "\"crashConfig\":{\"enabled\":false,\"reportUrl\":\"https://crash.invalid\"},"
            + "\"apiConfig\":{\"enabled\":true,\"url\":\"https://api.invalid\"},\"projectVersion\":\"7\",\"nodeId\":\"n-1\"}");
    }

    /** The logger is process-wide: later test classes start with none, at the defaults. */
    @After
    public void resetLogger() throws Exception {
        CynoVioLogger.setLoggerListener(null);
        for (Object[] field : new Object[][] {{"appKey", null}, {"settings", new DefaultSettings()}}) {
            Field declared = CynoVioLogger.class.getDeclaredField((String) field[0]);
            declared.setAccessible(true);
            declared.set(null, field[1]);
        }
    }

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
        assertEquals("n-1", settings.getMllibId());
    }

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

    @Test
    public void loggerSendsOnlyWhatTheConsoleEnables() throws Exception {
        LogCollectorServer collector = new LogCollectorServer();
        System.setProperty(CynoVioLogger.URL_PROPERTY, collector.start());
        console.putSettings("quiet-app", settings().put("logConfig", new JSONObject().put("enabled", false).put("fileLevel", false)));
        console.putSettings("error-app", settings().put("logLevel", "ERROR"));
        List<String> sent = new ArrayList<>();
        CynoVioLogger.setLoggerListener(new CynoVioLoggerListener() {
            @Override
            public void onSuccess(@NonNull LogEntry entry) {
                sent.add(entry.getLogMessage());
            }

            @Override
            public void onError(@NonNull LogEntry entry, @NonNull Exception exception) {
            }
        });

        CynoVioLogger.initialize(context, "quiet-app");
        CynoVioLogger.log(LogLevel.FATAL, "while disabled", null);
        CynoVioLogger.initialize(context, "error-app");
        CynoVioLogger.log(LogLevel.WARN, "below the level", null);
        CynoVioLogger.log(LogLevel.ERROR, "at the level", null);
        StandIns.await(() -> !sent.isEmpty());

        assertEquals(List.of("at the level"), sent);
        assertEquals(1, collector.getLogs().size());
    }
}
