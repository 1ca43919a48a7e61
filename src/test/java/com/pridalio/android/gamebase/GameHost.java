/*
 * Brings a game to the logged-in state: it starts a GameServer once, creates GamebaseInitProvider
 * and an Activity, initializes Gamebase against the server's URL, and logs in as guest. It asserts
 * that neither step gave an exception. Result serves as both callback types, and runMainUntil
 * drains the main looper until a condition holds or 20 s pass.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.standin.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** A game that has initialized the SDK against the game server stand-in and logged in as guest. */
final class GameHost {
    /**
     * Static and null until the first start, so one server serves all later starts.
     */
    static GameServer server;

    private GameHost() {
    }

    static Activity start() throws Exception {
        if (server == null) {
            server = new GameServer();
            server.startAndGetUrl();
        }
        // The provider is created before initialize is called.
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result<LaunchingInfo> init = new Result<>();
        // init is passed as the callback, so its data and exception fields receive the launching
        // info or the failure.
        Gamebase.initialize(activity, GamebaseConfiguration.newBuilder("test-game", "1.0.0", "GG")
                .setServerUrl(server.getUrl()).build(), init);
        assertNull(init.await().exception);
        Result<AuthToken> login = new Result<>();
        // Logs in with the "guest" provider and null additional info. Success is required before
        // the activity is returned.
        Gamebase.login(activity, "guest", null, login);
        assertNull(login.await().exception);
        return activity;
    }

    static void runMainUntil(BooleanSupplier done) throws InterruptedException {
        // Loops until the condition holds or 20000 ms have passed. The assertion checks the
        // condition once more, so a condition that turns true on the last round still passes.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The answer of a callback. */
    static final class Result<T> implements GamebaseDataCallback<T>, GamebaseCallback {
        /**
         * volatile so that a write from another thread is seen by the polling loop in await.
         */
        volatile boolean done;
        T data;
        GamebaseException exception;

        @Override
        public void onCallback(T data, GamebaseException exception) {
            // data is stored first, then the error-only overload records the exception and sets
            // done, so done is set in one place only.
            this.data = data;
            onCallback(exception);
        }

        @Override
        public void onCallback(GamebaseException exception) {
            this.exception = exception;
            // done is written last, after the data and the exception, because await returns as
            // soon as it sees done.
            done = true;
        }

        Result<T> await() throws InterruptedException {
            runMainUntil(() -> done);
            return this;
        }

        /**
         * Gives 0 when no exception arrived, otherwise the exception's code.
         */
        int code() {
            return exception == null ? 0 : exception.getCode();
        }
    }
}
