/*
 * Starts a PushServer and a MessagingServer once, publishes their URLs as system properties under
 * PushClient's keys, and then initializes push for the given app key and user. await polls a
 * condition while draining the main looper, with a 10-second limit. hasEvent scans the events the
 * push server recorded. Answer captures what a callback delivered, and its own await blocks until
 * that callback has fired.
 */
package com.cynovio.android.push;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.push.internal.PushClient;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.push.MessagingServer;
import standin.push.PushServer;

/** Starts the push stand-ins once, initializes push against them and waits for answers. */
public final class StandIns {
    /**
     * Shared by every caller and null until the first initialize, so this field is also what
     * starts both servers only once.
     */
    public static PushServer push;
    public static MessagingServer messaging;

    public static void initialize(Context context, String appKey, String userId) throws Exception {
        if (push == null) {
            push = new PushServer();
            messaging = new MessagingServer();
            // start() gives the server's URL. Both properties are set before
            // CynoVioPush.initialize below runs.
            System.setProperty(PushClient.PUSH_URL_PROPERTY, push.start());
            System.setProperty(PushClient.MESSAGING_URL_PROPERTY, messaging.start());
        }
        // Each test has a new Application, but the broadcast manager outlives it.
        LocalBroadcastManager.getInstance(context);
        // Set before push is initialized, so the user id is already in place when initialization
        // starts.
        CynoVioSdk.setUserId(userId);
        CynoVioPush.initialize("FCM",
                CynoVioPushConfiguration.newBuilder(context, appKey).setServiceZone(ServiceZone.REAL).build());
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms after entry. The condition is checked first, so an already-true
        // supplier returns without idling or sleeping. The update clause sleeps 5 ms between
        // rounds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            // Fails only once the clock has passed the deadline while done is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the paused main looper, so callbacks posted to the main
            // thread can fire and make done true.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Whether the push server got the analytics event for the receipt. */
    public static boolean hasEvent(String type, String receiptId) {
        // Returns on the first event that matches both the event type and the id inside
        // messageDeliveryReceiptData.
        for (JSONObject event : push.getEvents()) {
            if (type.equals(event.optString("event"))
                    && receiptId.equals(event.optJSONObject("messageDeliveryReceiptData").optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** Records a callback's answer and whether it came on the UI thread. */
    public static final class Answer {
        public PushResult result;
        public Object value;
        public boolean onUiThread;

        /**
         * value and onUiThread are written before result because await polls result != null, so by
         * the time await returns the other two fields are already filled.
         */
        public void set(PushResult result, Object value) {
            this.value = value;
            this.onUiThread = Looper.myLooper() == Looper.getMainLooper();
            this.result = result;
        }

        public Answer await() throws InterruptedException {
            // Blocks until set has been called, or fails after 10 s.
            StandIns.await(() -> result != null);
            return this;
        }
    }
}
