/*
 * Runs one push round trip: after GameHost starts, the push init provider is created and the push
 * library is pointed at the logged-in user, then registration, the three queries, the token record
 * kept by the push server and the delivery of a message are checked in turn. Registration is
 * awaited before querying because the queries read what it stored. The event handler is added
 * before delivery so that the pushReceivedMessage event is caught.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynovio.android.push.StandIns;
import com.pridalio.android.gamebase.GameHost.Result;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions;
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.push.GamebasePushInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Push through Gamebase after initialize and guest login, against the push stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GamebasePushTest {

    @Test
    public void registeredAgreementsReachThePushServerAndAPushBecomesTheEvent() throws Exception {
        Activity activity = GameHost.start();
        // Creating the content provider runs its startup hook the way an installed app would at
        // launch.
        Robolectric.buildContentProvider(GamebasePushInitProvider.class).create();
        // This app key must match the one used below to look up the token record.
        StandIns.initialize(activity, "push-app-key", Gamebase.getUserID());

        Result<Void> registered = new Result<>();
        // The query assertions match the PushConfiguration arguments in order: push enabled, ad
        // agreement, night ad agreement; the first notification option turns foreground display
        // off.
        Gamebase.Push.registerPushWithOptions(activity, new PushConfiguration(true, true, false),
                new GamebaseNotificationOptions(false, true, 1, null), registered);
        assertNull(registered.await().exception);
        Result<PushConfiguration> query = new Result<>();
        Gamebase.Push.queryPush(activity, query);
        Result<GamebasePushTokenInfo> tokenInfo = new Result<>();
        Gamebase.Push.queryTokenInfo(activity, tokenInfo);
        Result<Boolean> allowed = new Result<>();
        Gamebase.Push.queryNotificationAllowed(activity, allowed);

        assertTrue(query.await().data.getPushEnabled());
        assertTrue(query.data.getAdAgreement());
        assertFalse(query.data.getAdAgreementNight());
        String token = tokenInfo.await().data.getToken();
        // The push server keeps one record per app key and token; its userId and agreement must
        // reflect the registration.
        JSONObject record = StandIns.push.getToken("push-app-key", token);
        assertEquals(Gamebase.getUserID(), record.getString("userId"));
        assertTrue(record.getJSONObject("agreement").getBoolean("allowAdvertisements"));
        assertFalse(Gamebase.Push.getNotificationOptions(activity).getForegroundEnabled());
        assertTrue(allowed.await().data);

        List<GamebaseEventMessage> events = new ArrayList<>();
        Gamebase.addEventHandler(events::add);
        // The message sent to the registered token becomes an event whose JSON data holds the body
        // and an extras object with isForeground.
        StandIns.messaging.deliver(activity, token, "sender", Map.of("title", "Hi", "body", "Hello"));
        GameHost.runMainUntil(() -> !events.isEmpty());
        assertEquals("pushReceivedMessage", events.get(0).getCategory());
        JSONObject message = new JSONObject(events.get(0).getData());
        assertEquals("Hello", message.getString("body"));
        assertTrue(message.getJSONObject("extras").has("isForeground"));
    }
}
