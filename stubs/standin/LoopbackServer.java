package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Base of the HTTP stand-ins: a JSON server (JDK com.sun.net.httpserver) on a free loopback port.
 */
public abstract class LoopbackServer {
    private HttpServer server;

    /** A status code and a JSON body. */
    protected static final class Reply {
        final int code;
        final JSONObject body;

        public Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Starts serving and returns the base URL, e.g. "http://127.0.0.1:40123".
     */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::dispatch);
            server.start();
        }
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * Answers one request; the body is "" when the request had none.
     */
    protected abstract Reply handle(String method, URI uri, String body) throws Exception;

    protected static Reply error(int code, String message) throws Exception {
        return new Reply(code, new JSONObject().put("message", message));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            synchronized (this) {
                reply = handle(exchange.getRequestMethod(), exchange.getRequestURI(), body.toString("UTF-8"));
            }
        } catch (Exception e) {
            reply = new Reply(400, new JSONObject());
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
