/*
 * Exercises the three ways a tap on a push notification reaches the app. The first is the content
 * intent opening an activity. The second is the notification service handling a wrapped intent.
 * The third is the action buttons handled by NotificationActionReceiver. Each test builds a
 * message with its own delivery-receipt id. It then waits until the listener set through
 * CynoVioNotification has fired and the push server has recorded an OPENED event for that id. The
 * started activity or the cleared notification shows that the tap also acted.
 */
package com.cynovio.android.push.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.push.CynoVioPushMessageReceiver;
import com.cynovio.android.push.StandIns;
import com.cynovio.android.push.listener.PushAction;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.message.CynoVioRemoteMessage;
import com.cynovio.android.push.notification.action.NotificationActionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CynoVioNotificationTapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance per test, so this list starts empty and size checks such as ==
     * 1 count only the current test's clicks.
     */
    private final List<CynoVioPushMessage> clicked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The servers start only on the first call. Each call initializes push again against the
        // Application of the current test.
        StandIns.initialize(context, "app-6", "user-6");
        // Replaces any listener from an earlier test, so only this instance's list receives
        // clicks.
        CynoVioNotification.setOnClickListener(clicked::add);
    }

    private CynoVioPushMessage message(String receiptId, String richMessage) {
        Map<String, String> data = new HashMap<>();
        data.put("messageDeliveryReceipt", "true");
        // The receipt id is pasted into the JSON text as is, so it must not contain a quote or a
        // backslash. StandIns.hasEvent matches events on this id.
        data.put("messageDeliveryReceiptData", "{\"id\":\"" + receiptId + "\"}");
        data.put("richMessage", richMessage);
        return new CynoVioPushMessage(context, "FCM", "Title", "Body", data);
    }

    @Test
    public void contentIntentCarriesTheMessageToTheLaunchedActivity() throws Exception {
        CynoVioPushMessage message = message("r-6a", "{}");
        // Expected further down as the data string of the activity that the tap starts.
        message.setClickAction("https://example.invalid/shop");
        // An anonymous receiver with an empty onMessageReceived, created only to call
        // getContentIntent.
        CynoVioPushMessageReceiver receiver = new CynoVioPushMessageReceiver() {
            @Override
            public void onMessageReceived(@NonNull Context context, @NonNull CynoVioRemoteMessage message) {
            }
        };
        PendingIntent tap = receiver.getContentIntent(context,
                new CynoVioRemoteMessage(CynoVioNotification.DEFAULT_CHANNEL_ID, message, null), new Intent(context, Activity.class));
        // Reads the Intent stored in the PendingIntent without sending it. The analytics bundle
        // must already be attached at this point.
        Intent launch = shadowOf(tap).getSavedIntent();
        assertNotNull(launch.getBundleExtra("cynovio.push.analytics.data"));

        // The lifecycle tracker provider is set up before the activity is built, so the activity's
        // creation happens with the tracker registered. This is what isForeground is checked
        // against below.
        Robolectric.setupContentProvider(ActivityLifecycleTracker.class);
        // setup() takes the activity through create, start and resume with the tap's intent.
        Robolectric.buildActivity(Activity.class, launch).setup();

        // Both the click listener and the OPENED event are needed, because the two may finish at
        // different times.
        StandIns.await(() -> clicked.size() == 1 && StandIns.hasEvent("OPENED", "r-6a"));
        assertTrue(ActivityLifecycleTracker.isForeground());
        // The click action URL is expected to open as the data of a separately started activity.
        assertEquals("https://example.invalid/shop",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void serviceReportsTheTapThenOpensTheApp() throws Exception {
        CynoVioPushMessage message = message("r-6b", "{}");
        Intent launch = new Intent(context, Activity.class);
        // Wraps an immutable PendingIntent for the launch activity in the notification service's
        // own intent.
        PendingIntent service = CynoVioNotification.getServiceIntent(context, message,
                PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));

        CynoVioNotificationService handler = Robolectric.buildService(CynoVioNotificationService.class).create().get();
        // Calls onHandleIntent directly with the saved intent, instead of delivering it through
        // the system.
        handler.onHandleIntent(shadowOf(service).getSavedIntent());

        StandIns.await(() -> clicked.size() == 1 && StandIns.hasEvent("OPENED", "r-6b"));
        // Only the component is compared, because the launch intent reaches the app through the
        // wrapped PendingIntent.
        assertEquals(launch.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void actionButtonsReportAndAct() throws Exception {
        List<PushAction> actions = new ArrayList<>();
        CynoVioNotification.setOnActionListener(actions::add);
        // The button order in the JSON, REPLY then OPEN_URL, becomes actions[0] and actions[1]
        // below.
        CynoVioNotification.notify(context, CynoVioNotification.DEFAULT_CHANNEL_ID, message("r-6c", "{\"buttons\":["
                + "{\"buttonType\":\"REPLY\",\"name\":\"Answer\",\"hint\":\"Write\"},"
                + "{\"buttonType\":\"OPEN_URL\",\"name\":\"Visit\",\"link\":\"https://example.invalid/sale\"}]}"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification just posted, read back from the shadow NotificationManager.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        Notification.Action reply = notification.actions[0];
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The typed text is stored under the RemoteInput's result key, and addResultsToIntent
        // attaches it to the reply intent.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "On my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replyIntent, typed);
        new NotificationActionReceiver().onReceive(context, replyIntent);
        // The second button is the OPEN_URL one. Its saved intent goes through a fresh receiver.
        new NotificationActionReceiver().onReceive(context, shadowOf(notification.actions[1].actionIntent).getSavedIntent());

        // Counts the OPENED events whose JSON mentions r-6c. Each button press must add one, so
        // the count must reach 2.
        StandIns.await(() -> actions.size() == 2 && StandIns.push.getEvents().stream()
                .filter(e -> e.toString().contains("r-6c") && e.optString("event").equals("OPENED")).count() == 2);
        assertEquals(PushAction.ActionType.REPLY, actions.get(0).getActionType());
        assertEquals("On my way", actions.get(0).getUserText());
        assertEquals(PushAction.ActionType.OPEN_URL, actions.get(1).getActionType());
        assertEquals("https://example.invalid/sale",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Zero notifications remain after the two actions.
        assertEquals(0, shadowOf(manager).size());
    }
}
