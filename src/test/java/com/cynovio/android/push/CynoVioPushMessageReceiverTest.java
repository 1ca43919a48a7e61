/*
 * Tests push message delivery under Robolectric. StandIns sets up push for an app and user,
 * registerToken yields a token, and StandIns.messaging delivers a data map to that token. The
 * first test registers an app receiver both at runtime and in the package manager, adds a message
 * listener, and checks that the message reaches both and that the receiver's notify shows a
 * grouped notification with actions. The second test has no app receiver and checks that the
 * message is still shown with the options stored by setDefaultOptions. StandIns.await waits until
 * each asynchronous outcome holds.
 */
package com.cynovio.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.cynovio.android.push.internal.MessagingReceiver;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.message.CynoVioRemoteMessage;
import com.cynovio.android.push.notification.CynoVioNotification;
import com.cynovio.android.push.notification.CynoVioNotificationOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CynoVioPushMessageReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's receiver: shows every message it gets. */
    static class AppReceiver extends CynoVioPushMessageReceiver {
        CynoVioRemoteMessage received;

        @Override
        public void onMessageReceived(@NonNull Context context, @NonNull CynoVioRemoteMessage message) {
            received = message;
            notify(context, message);
        }
    }

    @Test
    public void deliveredMessageIsHeardAndShown() throws Exception {
        StandIns.initialize(context, "app-5", "user-5");
        StandIns.Answer registered = new StandIns.Answer();
        CynoVioPush.registerToken(context, registered::set);
        // await blocks until the callback sets the answer; the token is the address
        // messaging.deliver sends to.
        String token = ((TokenInfo) registered.await().value).getToken();
        AppReceiver app = new AppReceiver();
        IntentFilter filter = new IntentFilter(MessagingReceiver.ACTION_MESSAGE);
        // Registered at runtime so that this instance receives the broadcast, and also declared in
        // the package manager with the same filter, as a manifest receiver would be.
        context.registerReceiver(app, filter, Context.RECEIVER_NOT_EXPORTED);
        ComponentName declared = new ComponentName(context, AppReceiver.class);
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(declared);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(declared, filter);
        // A one-slot array lets the lambda store the message, since a captured local must be
        // effectively final.
        CynoVioPushMessage[] heard = new CynoVioPushMessage[1];
        CynoVioPush.setOnReceiveMessageListener((message, isForeground) -> heard[0] = message);

        Map<String, String> data = new HashMap<>();
        data.put("title", "<b>Sale</b>");
        data.put("body", "Today only");
        // style turns on HTML styling, so the title "<b>Sale</b>" is expected back as plain "Sale"
        // both in the listener and in the notification.
        data.put("style", "{\"useHtmlStyle\":true}");
        // Asks for a delivery receipt with id r-5; the wait below includes a RECEIVED event
        // carrying that id.
        data.put("messageDeliveryReceipt", "true");
        data.put("messageDeliveryReceiptData", "{\"id\":\"r-5\"}");
        // Rich message with group key g1 and two buttons. The reply button is expected to become
        // an action with one RemoteInput, and the group key becomes the notification group.
        data.put("richMessage", "{\"group\":{\"key\":\"g1\"},\"buttons\":["
                + "{\"buttonType\":\"OPEN_URL\",\"name\":\"Visit\",\"link\":\"https://example.invalid\"},"
                + "{\"buttonType\":\"REPLY\",\"name\":\"Answer\",\"hint\":\"Write\"}]}");
        assertTrue(StandIns.messaging.deliver(context, token, "sender-1", data));

        StandIns.await(() -> app.received != null && heard[0] != null && StandIns.hasEvent("RECEIVED", "r-5"));
        assertEquals("Sale", heard[0].getTitle().toString());
        assertEquals("sender-1", app.received.getSender());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CynoVioNotification.DEFAULT_CHANNEL_ID));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("g1", notification.getGroup());
        assertEquals(2, notification.actions.length);
        assertEquals(1, notification.actions[1].getRemoteInputs().length);
    }

    @Test
    public void withNoAppReceiverTheMessageIsShownWithTheStoredOptions() throws Exception {
        StandIns.initialize(context, "app-15", "user-15");
        StandIns.Answer registered = new StandIns.Answer();
        CynoVioPush.registerToken(context, registered::set);
        String token = ((TokenInfo) registered.await().value).getToken();
        // Built from the default options, so only priority and small icon differ; the test expects
        // both on the shown notification.
        CynoVioNotification.setDefaultOptions(context, CynoVioNotificationOptions.newDefaultOptions().buildUpon()
                .setPriority(Notification.PRIORITY_LOW).setSmallIcon(android.R.drawable.star_on).build());

        assertTrue(StandIns.messaging.deliver(context, token, "sender-1", Map.of("title", "Sale", "body", "Today only")));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Waiting for exactly one notification shows that the message was displayed without any
        // app receiver or listener.
        StandIns.await(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(CynoVioNotification.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.PRIORITY_LOW, notification.priority);
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
    }
}
