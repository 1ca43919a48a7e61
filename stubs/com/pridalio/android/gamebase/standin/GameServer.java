package com.pridalio.android.gamebase.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for the game's server: a WebSocket server on a free loopback port that answers the
 * frames the SDK's WebSocketClient sends, with its state in memory ({@link GameServerState}).
 * The SDK reaches it through GamebaseConfiguration's server URL ({@link #getUrl()}).
 * <p>
 * Request frame: {productId, apiId, version, appId, parameters{}, headers{X-TCGB-Transaction-Id,
 * X-TCGB-Access-Token}, payload:"json"}. Answer: {header{transactionId, isSuccessful, resultCode,
 * resultMessage}, ...body}; a failure carries a negative server code. Push: {header{serverPush{type}}, ...}.
 * <p>
 * Message ids (productId/apiId): launching/getLaunching, launching/getLaunchingStatus,
 * session/heartbeat; push type "kickout" (body: title, message); auth/idPLogin, tokenLogin,
 * logout, withdraw, addMapping, addMappingForcibly, removeMapping, queryTransferAccount,
 * issueTransferAccount, renewTransferAccount, transferAccount, requestTemporaryWithdrawal,
 * cancelTemporaryWithdrawal ({@link AuthApis}); tos/queryTerms, tos/updateTerms,
 * imageNotice/getImageNotices, ticket/issueShortTermsTicket ({@link UiApis}). iap/getProducts,
 * getProduct, getProductsByMarketItemId, analytics/setGameUserData, levelUp ({@link IapApis}).
 * Other areas register theirs in {@link #registerAll}.
 */
public class GameServer extends WebSocketServer {

    /** Answers one API; throws {@link Failure} for a server error code. */
    public interface ApiHandler {
        JSONObject handle(Request request) throws Failure, JSONException;
    }

    public static final class Failure extends Exception {
        final int serverCode;
        final JSONObject body;

        public Failure(int serverCode, String message) {
            this(serverCode, message, new JSONObject());
        }

        /** A failure whose answer carries a body (e.g. the ban of a banned member). */
        public Failure(int serverCode, String message, JSONObject body) {
            super(message);
            this.serverCode = serverCode;
            this.body = body;
        }
    }

    public static final class Request {
        public final JSONObject frame;
        public final JSONObject parameters;
        public final JSONObject headers;
        public final JSONObject payload;

        Request(JSONObject frame) throws JSONException {
            this.frame = frame;
            this.parameters = frame.optJSONObject("parameters") != null ? frame.getJSONObject("parameters") : new JSONObject();
            this.headers = frame.optJSONObject("headers") != null ? frame.getJSONObject("headers") : new JSONObject();
            String text = frame.optString("payload", null);
            this.payload = text != null && !text.isEmpty() ? new JSONObject(text) : new JSONObject();
        }

        public String accessToken() {
            return headers.optString("X-TCGB-Access-Token", null);
        }
    }

    public final GameServerState state = new GameServerState();
    private final Map<String, ApiHandler> handlers = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public GameServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        registerAll();
    }

    private void registerAll() {
        CoreApis.register(this);
        AuthApis.register(this);
        IapApis.register(this);
        UiApis.register(this);
    }

    public void register(String productId, String apiId, ApiHandler handler) {
        handlers.put(productId + "/" + apiId, handler);
    }

    /** Starts listening and returns the URL to put in the SDK's configuration. */
    public String startAndGetUrl() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The game server stand-in did not start.");
        }
        return getUrl();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends a server push to every connected client. */
    public void push(String type, JSONObject body) throws JSONException {
        body.put("header", new JSONObject().put("serverPush", new JSONObject().put("type", type)));
        broadcast(body.toString());
        for (WebSocket conn : getConnections()) {
            flush(conn);
        }
    }

    /**
     * Java-WebSocket's selector thread may end a write pass that found nothing to write by setting
     * the connection to read-only just after another thread queued a frame and asked for a write;
     * the frame then stays queued. The write is asked for again until the frame is out.
     */
    private void flush(WebSocket conn) {
        while (conn.isOpen() && !((WebSocketImpl) conn).outQueue.isEmpty()) {
            onWriteDemand(conn);
            LockSupport.parkNanos(1_000_000);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            conn.send(answer(new JSONObject(message)).toString());
            flush(conn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject answer(JSONObject frame) throws JSONException {
        String key = frame.optString("productId") + "/" + frame.optString("apiId");
        JSONObject headers = frame.optJSONObject("headers");
        JSONObject header = new JSONObject()
                .put("transactionId", headers != null ? headers.optString("X-TCGB-Transaction-Id") : null);
        JSONObject body;
        ApiHandler handler = handlers.get(key);
        try {
            if (handler == null) {
                throw new Failure(-4040201, "Unknown API " + key);
            }
            body = handler.handle(new Request(frame));
            header.put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS");
        } catch (Failure f) {
            body = f.body;
            header.put("isSuccessful", false).put("resultCode", f.serverCode).put("resultMessage", f.getMessage());
        }
        return body.put("header", header);
    }
}
