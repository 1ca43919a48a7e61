package com.pridalio.android.gamebase;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.standin.GameServer;
import com.pridalio.android.gamebase.standin.TwitterOAuthService;
import com.pridalio.android.gamebase.standin.WebLoginService;
import com.pridalio.android.gamebase.standin.WeiboOAuthService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A fresh install of a game that initializes against the game server stand-in, whose launching
 * information lists the guest, weibo, twitter and member IdPs with their sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AuthTestBase {
    protected static GameServer server;
    protected Activity activity;

    /** What a call gave back. */
    protected static final class Result<T> {
        public T data;
        public GamebaseException error;
    }

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new GameServer();
            server.startAndGetUrl();
        }
        server.state.app.getJSONObject("idP")
                .put("weibo", new JSONObject().put("clientId", "weibo-app").put("clientSecret", "weibo-secret")
                        .put("additional", new JSONObject().put("oauthApiUrl", WeiboOAuthService.apiUrl())))
                .put("twitter", new JSONObject().put("clientId", "twitter-key").put("clientSecret", "twitter-secret")
                        .put("additional", new JSONObject().put("oauthApiUrl", TwitterOAuthService.apiUrl())))
                .put("member", new JSONObject().put("additional", new JSONObject().put("url", WebLoginService.loginUrl())
                        .put("title", "Member").put("titleBgColor", "#FF3366CC").put("titleTextColor", "#FFFFFFFF")
                        .put("serviceCallbackUrl", WebLoginService.CALLBACK_URL)));
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
        PreferencesUtil.initialize(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initialize();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        server = null;
    }

    /** What a page's navigation to the URL gives its WebViewClient. */
    protected static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /** The same for a page's load, or (mainFrame false) for one of its images or scripts. */
    protected static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Drops what the SDK stored, as a new install of the game does. */
    protected static void freshInstall() {
        RuntimeEnvironment.getApplication().getSharedPreferences("gamebase.preferences", 0).edit().clear().commit();
        PreferencesUtil.initialize(RuntimeEnvironment.getApplication());
    }

    /** Initializes the SDK, as a game does at each start. */
    protected void initialize() throws InterruptedException {
        Result<Object> result = await(callback -> Gamebase.initialize(activity,
                GamebaseConfiguration.newBuilder("test-game", "1.0.0", "GG").setServerUrl(server.getUrl())
                        .enablePopup(true).enableBanPopup(true).build(),
                (info, e) -> callback.onCallback(info, e)));
        assertNull(result.error);
    }

    protected static void runMainUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Makes the call and waits for its callback. */
    protected static <T> Result<T> await(Consumer<GamebaseDataCallback<T>> call) throws InterruptedException {
        Result<T> result = start(call);
        runMainUntil(() -> result.error != null || result.data != null);
        return result;
    }

    protected static <T> Result<T> start(Consumer<GamebaseDataCallback<T>> call) {
        Result<T> result = new Result<>();
        call.accept((data, e) -> {
            result.data = data;
            result.error = e;
        });
        return result;
    }

    /** Makes a call whose callback gets only an error, and waits for it; null is success. */
    protected static GamebaseException awaitDone(Consumer<GamebaseCallback> call) throws InterruptedException {
        AtomicReference<GamebaseException[]> result = new AtomicReference<>();
        call.accept(e -> result.set(new GamebaseException[]{e}));
        runMainUntil(() -> result.get() != null);
        return result.get()[0];
    }
}
