package com.pridalio.android.gamebase.example;

import android.content.Intent;

import com.pridalio.android.gamebase.GamebaseInitProvider;
import com.pridalio.android.gamebase.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host of the example under Robolectric: starts the game server stand-in, the SDK's init
 * provider as Android would, and the example's screen; then runs the main thread until the
 * example is done. Run with: mvn -o -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
                .putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.startAndGetUrl());
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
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
