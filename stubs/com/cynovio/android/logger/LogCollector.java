package com.cynovio.android.logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud logger's log collector (a web service that cannot be had here): an HTTP
 * server on a free loopback port that takes the logs {@link CynoVioLogger} POSTs to it and keeps
 * them in memory. The logger reaches it through the collector URL of its configuration
 * ({@link #getUrl()}). A log that is not JSON or lacks its app key ("projectName") or body is
 * refused with 400.
 */
public final class LogCollector {
    private final HttpServer server;
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    private LogCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs", this::collect);
        server.start();
    }

    public static LogCollector start() throws IOException {
        return new LogCollector();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/logs";
    }

    /** The logs taken so far, oldest first. */
    public List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    private void collect(HttpExchange exchange) throws IOException {
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject log = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!log.optString("projectName").isEmpty() && log.has("body")) {
                    logs.add(log);
                    status = 200;
                }
            } catch (JSONException ignored) {
                // not a log: refused below
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
