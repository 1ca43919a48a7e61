package standin.logger;

import org.json.JSONObject;

import standin.LoopbackServer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the logger console's settings endpoint. The logger finds it through the system
 * property "cynovio.logger.console.url" (ConsoleSettingsApi.URL_PROPERTY).
 * <pre>
 * GET /{version}/appkeys/{appKey}/settings?zone= -> the settings set for the app key, or 404
 * </pre>
 * Settings: {logLevel, logDirectory, logFileCount, logSetting, logConfig:{enabled, fileLevel},
 * crashConfig:{enabled, reportUrl}, apiConfig:{enabled, url}, projectVersion, nodeId}.
 */
public class LoggerConsoleServer extends LoopbackServer {
    private final Map<String, JSONObject> settings = new HashMap<>();

    /** What the console's user set for the app key. */
    public synchronized void putSettings(String appKey, JSONObject appSettings) {
        settings.put(appKey, appSettings);
    }

    @Override
    protected Reply handle(String method, URI uri, String body) throws Exception {
        String[] path = uri.getPath().split("/");
        JSONObject appSettings = path.length == 5 && "GET".equals(method) && "appkeys".equals(path[2])
                && "settings".equals(path[4]) ? settings.get(path[3]) : null;
        return appSettings == null ? error(404, "Unknown app key") : new Reply(200, appSettings);
    }
}
