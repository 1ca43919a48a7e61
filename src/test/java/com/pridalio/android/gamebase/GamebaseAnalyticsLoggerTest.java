/*
 * Drives analytics, marketing agreement and logging through Gamebase, and checks what reached the
 * servers. The first test logs in with GameHost and then sends game user data and a level-up. It
 * polls the GameServer state maps keyed by user id, and checks the marketing flag, which reads
 * back at once. The second test points the logger at a LogCollectorServer and a
 * LoggerConsoleServer through system properties. It then checks four things: a log before
 * initialize fails on the listener, the user and custom fields arrive as top-level keys, a console
 * setting with logs disabled blocks them, and a console log level of ERROR lets only ERROR
 * through.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynovio.android.logger.CynoVioLogger;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.logger.api.ConsoleSettingsApi;
import com.cynovio.android.logger.settings.ConsoleSettingsTest;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.standin.GameServerState;
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration;
import com.pridalio.android.gamebase.toastlogger.data.LogEntry;
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.logger.LogCollectorServer;
import standin.logger.LoggerConsoleServer;

/** Analytics, marketing agreement and logger through Gamebase. */
@RunWith(RobolectricTestRunner.class)
public class GamebaseAnalyticsLoggerTest {

    @Test
    public void gameUserDataAndLevelUpReachTheGameServer() throws Exception {
        // GameHost.start leaves a guest logged in, so getUserID below returns the id the server
        // stores data under.
        GameHost.start();
        GameServerState state = GameHost.server.state;
        String userId = Gamebase.getUserID();

        // Per the assertions below, 10 arrives as userLevel and "hero" arrives as characterId.
        Gamebase.Analytics.setGameUserData(new GameUserData(10, "channel-1", "hero", "warrior"));
        // 1234L arrives as levelUpTime of the first level-up stored for the user.
        Gamebase.Analytics.traceLevelUp(new LevelUpData(11, 1234L));
        // Both sends finish asynchronously, so the loop waits until both maps have an entry for
        // the user.
        GameHost.runMainUntil(() -> state.gameUserData.containsKey(userId) && state.levelUps.containsKey(userId));

        assertEquals(10, state.gameUserData.get(userId).getInt("userLevel"));
        assertEquals("hero", state.gameUserData.get(userId).getString("characterId"));
        assertEquals(1234L, state.levelUps.get(userId).get(0).getLong("levelUpTime"));
        // The flag is read back right after each set, with no wait.
        Gamebase.setMarketingAgreed(true);
        assertTrue(Gamebase.isMarketingAgreed());
        Gamebase.setMarketingAgreed(false);
        assertFalse(Gamebase.isMarketingAgreed());
    }

    @Test
    public void logsReachTheCollectorAndTheListener() throws Exception {
        LogCollectorServer collector = new LogCollectorServer();
        // Both server URLs are set as system properties before any Logger.initialize call.
        System.setProperty(CynoVioLogger.URL_PROPERTY, collector.start());
        LoggerConsoleServer console = new LoggerConsoleServer();
        System.setProperty(ConsoleSettingsApi.URL_PROPERTY, console.start());
        // quiet-app-key gets console settings with logConfig enabled set to false.
        console.putSettings("quiet-app-key", ConsoleSettingsTest.settings().put("logConfig", new JSONObject("{\"enabled\":false,\"fileLevel\":false}")));
        // error-app-key gets console settings with logLevel ERROR.
        console.putSettings("error-app-key", ConsoleSettingsTest.settings().put("logLevel", "ERROR"));
        List<LogEntry> sent = new ArrayList<>();
        List<GamebaseException> errors = new ArrayList<>();
        // The listener is set before the first log, so the failure of the log made before
        // initialize reaches errors.
        Gamebase.Logger.setLoggerListener(new LoggerListener() {
            @Override
            public void onSuccess(LogEntry log) {
                sent.add(log);
            }

            @Override
            public void onError(LogEntry log, GamebaseException exception) {
                errors.add(exception);
            }
        });

        Gamebase.Logger.log(LogLevel.INFO, "before initialize");
        // The error is read with no wait, so it has reached the listener by the time log returns.
        assertEquals(6001, errors.get(0).getCode());
        Gamebase.Logger.initialize(RuntimeEnvironment.getApplication(), new LoggerConfiguration("log-app-key"));
        Gamebase.Logger.setUserField("server", "asia");
        // Per the assertions below, the user field "server" and the custom field "boss" both
        // appear as top-level keys of the collected log.
        Gamebase.Logger.logWithFields(LogLevel.WARN, "boss defeated", Map.of("boss", "dragon"));
        GameHost.runMainUntil(() -> !sent.isEmpty());

        JSONObject log = collector.getLogs().get(0);
        assertEquals("log-app-key", log.getString("projectName"));
        assertEquals("WARN", log.getString("logLevel"));
        assertEquals("asia", log.getString("server"));
        assertEquals("dragon", log.getString("boss"));
        assertEquals("boss defeated", sent.get(0).getLogMessage());
        // The listener's level is the toastlogger LogLevel, not the logger LogLevel that was
        // passed to logWithFields.
        assertEquals(com.pridalio.android.gamebase.toastlogger.data.LogLevel.WARN, sent.get(0).getLogLevel());

        Gamebase.Logger.initialize(RuntimeEnvironment.getApplication(), new LoggerConfiguration("quiet-app-key"));
        Gamebase.Logger.log(LogLevel.FATAL, "while the console disables logs");
        // Each initialize switches the app key and so the console settings that apply. The FATAL
        // log above runs under the settings that disable logs.
        Gamebase.Logger.initialize(RuntimeEnvironment.getApplication(), new LoggerConfiguration("error-app-key"));
        Gamebase.Logger.log(LogLevel.WARN, "below the console's level");
        Gamebase.Logger.log(LogLevel.ERROR, "at the console's level");
        // WARN is below ERROR, so the second listener success is expected to be the ERROR log.
        GameHost.runMainUntil(() -> sent.size() > 1);
        assertEquals("at the console's level", sent.get(1).getLogMessage());
        // Two logs in total: the first WARN and the ERROR. Neither the FATAL nor the low WARN
        // reached the collector.
        assertEquals(2, collector.getLogs().size());
    }
}
