package standin.logger;

import org.json.JSONObject;

import standin.LoopbackServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud logger's log collector. The logger finds it through the system property
 * "cynovio.logger.url" (CynoVioLogger.URL_PROPERTY).
 * <pre>
 * POST /logs {projectName, logType, logLevel, body, transactionID, createTime, ...user fields}
 *   -> 200 and the log kept; 400 without an app key (projectName) or body
 * </pre>
 */
public class LogCollectorServer extends LoopbackServer {
    private final List<JSONObject> logs = new ArrayList<>();

    /** The logs taken so far, oldest first. */
    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    @Override
    protected Reply handle(String method, URI uri, String body) throws Exception {
        JSONObject log = new JSONObject(body);
        if (!"POST".equals(method) || !"/logs".equals(uri.getPath())
                || log.optString("projectName").isEmpty() || !log.has("body")) {
            return error(400, "Not a log");
        }
        logs.add(log);
        return new Reply(200, new JSONObject());
    }
}
