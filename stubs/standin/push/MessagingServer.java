package standin.push;

import android.content.Context;
import android.content.Intent;

import com.cynovio.android.push.internal.MessagingReceiver;

import org.json.JSONObject;

import standin.LoopbackServer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push messaging service (the platform service that issues device tokens and
 * delivers data messages to the device). The push module finds it through the system property
 * "cynovio.push.messaging.url" (PushClient.MESSAGING_URL_PROPERTY).
 * <pre>
 * POST /v1/tokens {"app": packageName} -> 200 {"token": "..."}   a new token for the app
 * </pre>
 * {@link #deliver} plays the platform's delivery: it hands a data message for an issued token to
 * the app that holds it, as the broadcast that MessagingReceiver listens for.
 */
public class MessagingServer extends LoopbackServer {
    private final Map<String, String> appOfToken = new HashMap<>();

    @Override
    protected Reply handle(String method, URI uri, String body) throws Exception {
        if (!"POST".equals(method) || !"/v1/tokens".equals(uri.getPath())) {
            return error(404, "Not found");
        }
        String app = new JSONObject(body).getString("app");
        String token = UUID.randomUUID().toString();
        appOfToken.put(token, app);
        return new Reply(200, new JSONObject().put("token", token));
    }

    /**
     * Delivers a data message from the sender to the device holding the token.
     *
     * @return false when the token was never issued here.
     */
    public synchronized boolean deliver(Context context, String token, String sender, Map<String, String> data) {
        String app = appOfToken.get(token);
        if (app == null) {
            return false;
        }
        Intent intent = new Intent(MessagingReceiver.ACTION_RECEIVE).setPackage(app)
                .putExtra(MessagingReceiver.EXTRA_SENDER, sender);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(intent);
        return true;
    }
}
