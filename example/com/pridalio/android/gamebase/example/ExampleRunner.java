package com.pridalio.android.gamebase.example;

import android.content.Intent;

import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.StoreBilling;
import com.cynovio.android.push.internal.PushClient;
import com.pridalio.android.gamebase.GamebaseInitProvider;
import com.pridalio.android.gamebase.push.GamebasePushInitProvider;
import com.pridalio.android.gamebase.standin.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.push.MessagingServer;
import standin.push.PushServer;

/**
 * The host of the example under Robolectric: starts the stand-ins (game server with one product,
 * store, push services), the providers as Android would, and the example's screen; then runs the main thread until the
 * example is done. Run with: mvn -o -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
                .putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.startAndGetUrl());
        // The game's product in the IAP console and in the store.
        server.state.app.getJSONObject("iapIdMap").put("GG", "1");
        server.state.products.add(new JSONObject().put("gamebaseProductId", "sword")
                .put("marketItemId", "item.sword").put("gamebaseProductName", "Sword").put("isActive", true));
        StoreBilling.putProduct(new StoreBilling.Product(1, "item.sword", IapProductDetails.CONSUMABLE, "sword", 1.5, "USD", true));
        // The push services the device reaches.
        PushServer pushServer = new PushServer();
        MessagingServer messagingServer = new MessagingServer();
        System.setProperty(PushClient.PUSH_URL_PROPERTY, pushServer.start());
        System.setProperty(PushClient.MESSAGING_URL_PROPERTY, messagingServer.start());
        // The providers that Android starts with the app.
        Robolectric.buildContentProvider(ActivityLifecycleTracker.class).create();
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
        Robolectric.buildContentProvider(GamebasePushInitProvider.class).create();
        ExampleGameActivity activity = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!activity.isDone() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        server.stop();
        if (!activity.isDone()) {
            throw new AssertionError("The example did not finish within a minute.");
        }
    }
}
