package com.cynovio.android.logger.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.logger.ApiVersion;
import com.cynovio.android.logger.api.ConsoleSettingsApi;
import com.cynovio.android.logger.api.ConsoleSettingsResponse;
import com.cynovio.android.logger.api.SettingsException;
import com.cynovio.android.util.Validate;

import org.json.JSONException;

/**
 * 콘솔에 설정된 Logger SDK 설정 값을 불러와서 가지고 있는 클래스.
 */
public class ConsoleSettings extends BaseSettings {
    private static final String CONSOLE_NAME = "Console";

    public ConsoleSettings() {
        super(CONSOLE_NAME);
    }

    /**
     * 콘솔 설정정보를 가져와서 ConsoleSettings 인스턴스에 세팅한다.
     *
     * @param apiVersion  logger api version
     * @param serviceZone logger service zone
     * @param appKey      application Key
     * @return 설정 정보를 성공적으로 가져왔을 경우
     */
    @WorkerThread
    private boolean fetchSettings(@NonNull ApiVersion apiVersion, @NonNull ServiceZone serviceZone, @NonNull String appKey) {
        // Rejects calls from the UI thread, since the console fetch blocks.
        Validate.runningNotOnUiThread(ConsoleSettings.class.getCanonicalName() +
                "#getSettingsFromConsole() method should be called from the worker thread");

        try {
            final ConsoleSettingsResponse res = ConsoleSettingsApi.fetch(apiVersion, serviceZone, appKey);
            logLevel = res.getLogLevel();
            logDirectory = res.getLogDirectory();
            logFileCount = res.getLogFileCount();
            logSetting = res.getLogSetting();

            final ConsoleSettingsResponse.LogConfig logConfig = res.getLogConfig();
            logEnabled = logConfig.isEnabled();
            logFileEnabled = logConfig.getFileLevel();

            final ConsoleSettingsResponse.CrashConfig crashConfig = res.getCrashConfig();
            crashEnabled = crashConfig.isEnabled();
            crashReportUrl = crashConfig.getReportUrl();

            final ConsoleSettingsResponse.ChannelConfig channelConfig = res.getApiConfig();
            apiEnabled = channelConfig.isEnabled();
            apiUrl = channelConfig.getUrl();

            projectVersion = res.getProjectVersion();
            mllibId = res.getNodeId();
            return true;
        } catch (SettingsException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * First tries to fill the settings from the console.
     * <p> Upon failure, first tries to retrieve the settings from local by calling {@link SettingsStorage#load(Context, String)}.</p>
     * <p>Upon failure, use the default Settings {@code new DefaultSettings()}</p>
     *
     * @param application Application
     * @param apiVersion  Logger API version
     * @param serviceZone Logger service zone
     * @param appKey      Application Key
     */
    @Override
    public void update(@NonNull Context application, @NonNull ApiVersion apiVersion, @NonNull ServiceZone serviceZone, @NonNull String appKey) {
        // On success the fetched values are saved under appKey so a later failed fetch can load
        // them; a failed save is only printed and the fetched values stay in use.
        if (fetchSettings(apiVersion, serviceZone, appKey)) {
            try {
                SettingsStorage.save(application, appKey, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        
        // Fallback order is stored copy first, then defaults; a null result or a JSON error while
        // loading both lead to DefaultSettings.
        LoggerSettings settings = null;
        try {
            settings = SettingsStorage.load(application, appKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (settings == null) {
            settings = new DefaultSettings();
        }

        // Fallback values are copied into this instance, so callers read one object whatever the
        // source.
        applySettings(settings);
    }
}
