package com.pridalio.android.gamebase.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The base of the sign-in service stand-ins: an HTTP server on a free loopback port, started on
 * first use, with form parsing and answers.
 */
abstract class LoopbackService {
    private HttpServer server;

    /**
     * @return the server's base URL, e.g. http://127.0.0.1:41234
     */
    synchronized String baseUrl() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                try {
                    String query = exchange.getRequestURI().getRawQuery();
                    Map<String, String> params = parseForm(query);
                    try (InputStream body = exchange.getRequestBody()) {
                        params.putAll(parseForm(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                    handle(exchange, exchange.getRequestURI().getPath(), params);
                } catch (RuntimeException e) {
                    respond(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException;

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static void respond(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static String form(String title, String action, String hiddenName, String hiddenValue) {
        return "<html><body><h3>" + title + "</h3><form method='post' action='" + action + "'>"
                + "<input type='hidden' name='" + hiddenName + "' value='" + hiddenValue + "'>"
                + "<input name='user'><button>Sign in</button></form></body></html>";
    }
}
