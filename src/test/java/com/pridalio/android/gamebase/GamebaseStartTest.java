/*
 * Drives the startup path a game meets: activation through GamebaseInitProvider, initialize over a
 * WebSocket to a local GameServer, the popups chosen by the launching status code, the display
 * language, the kickout push and the heartbeat. One GameServer is shared by all tests and created
 * lazily in setUp, which also resets the launching status to 200, runs the init provider again and
 * builds a fresh Activity, so each test sets server.state before calling initialize. Callbacks
 * arrive on the main looper, so every wait goes through runMainUntil. Popup tests click dialog
 * buttons, then answer any started activity through Gamebase.onActivityResult with its request
 * code so that initialize can finish.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.event.GamebaseEventHandler;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.observer.heartbeat.HeartbeatAlertActivity;
import com.pridalio.android.gamebase.serverpush.kickout.KickoutAlertActivity;
import com.pridalio.android.gamebase.message.GamebaseRequest;
import com.pridalio.android.gamebase.standin.GameServer;
import com.pridalio.android.gamebase.websocket.DefaultWebSocket;
import com.pridalio.android.gamebase.websocket.WebSocketClient;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: activation, initialize against the game server stand-in, the launching status
 * popups, the display language and the kickout push, as a game meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class GamebaseStartTest {
    /**
     * Created once for the class and stopped in tearDown; only its state changes between tests.
     */
    private static GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Lazy creation keeps one server for all tests; tearDown nulls the field, so a later run
        // of this class starts a new one.
        if (server == null) {
            server = new GameServer();
            server.startAndGetUrl();
        }
        // Tests that set another status rely on this reset, so a 301 or a 500 does not carry over
        // into the next test.
        server.state.launchingStatusCode = 200;
        // Creating the provider again activates the SDK for each test.
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        server = null;
    }

    private static GamebaseConfiguration.Builder configuration(String serverUrl) {
        // App ID, version and store code stay fixed; only the server URL varies between tests.
        return GamebaseConfiguration.newBuilder("test-game", "1.0.0", "GG").setServerUrl(serverUrl);
    }

    private static void runMainUntil(BooleanSupplier done) throws InterruptedException {
        // Pumps the main looper in 10 ms steps until the condition holds; after 20 seconds the
        // final check fails with "timed out", so a stuck flow fails instead of hanging the run.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts initialize; the reference gets {LaunchingInfo, GamebaseException} when it calls back. */
    private AtomicReference<Object[]> startInitialize(GamebaseConfiguration configuration) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // Both values are stored together, so one non-null check shows the callback has fired even
        // when info or the exception is null.
        Gamebase.initialize(activity, configuration, (info, e) -> result.set(new Object[]{info, e}));
        return result;
    }

    private Object[] initialize(GamebaseConfiguration configuration) throws InterruptedException {
        AtomicReference<Object[]> result = startInitialize(configuration);
        runMainUntil(() -> result.get() != null);
        return result.get();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // isShowing is required as well, so a dialog that exists but is not on screen does not
        // count.
        runMainUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs whatever the button posted to the main thread before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** A navigation that a page starts, as the WebView hands it to its client. */
    private static WebResourceRequest pageRequest(String url) {
        // The client reads only what it needs from this request; the other fields describe a GET
        // in the main frame started by a user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void initializeConnectsAndCallsBackWithLaunchingInfo() throws Exception {
        Object[] result = initialize(configuration(server.getUrl()).build());

        assertNull(result[1]);
        assertEquals(200, ((LaunchingInfo) result[0]).getStatus().getCode());
        assertTrue(Gamebase.isInitialized());
        assertNotNull(Gamebase.Launching.getLaunchingInformations().getIdpInfo().get("guest"));
    }

    @Test
    public void initializeWithoutActivationAnswers32() throws Exception {
        // Setting GamebaseCore's appContext to null by reflection makes initialize find no
        // activation and answer 32; finally puts the old value back because the core instance is
        // shared.
        Field appContext = GamebaseCore.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        Object activated = appContext.get(GamebaseCore.getInstance());
        appContext.set(GamebaseCore.getInstance(), null);
        try {
            Object[] result = initialize(configuration(server.getUrl()).build());
            assertEquals(32, ((GamebaseException) result[1]).getCode());
        } finally {
            appContext.set(GamebaseCore.getInstance(), activated);
        }
    }

    @Test
    public void unreachableServerAnswersSocketError() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the connect is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Object[] result = initialize(configuration("ws://127.0.0.1:" + port).build());

        // The refused connect answers 110 and leaves the SDK uninitialized.
        assertEquals(110, ((GamebaseException) result[1]).getCode());
        assertFalse(Gamebase.isInitialized());

        // The channel answers a request once when its connect fails.
        WebSocketClient client = new WebSocketClient.Builder().setUrl("ws://127.0.0.1:" + port).setSocket(new DefaultWebSocket()).build();
        AtomicInteger answers = new AtomicInteger();
        client.send(new GamebaseRequest("launching", "getLaunching", "v1.0", "app"), (socket, response, error) -> answers.incrementAndGet());
        runMainUntil(() -> answers.get() > 0);
        // The extra half second gives any second answer time to arrive, so the count proves the
        // callback ran exactly once.
        Thread.sleep(500);
        assertEquals(1, answers.get());
    }

    @Test
    public void silentServerTimesOutAfterTheConnectTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // The connection waits in the backlog: the handshake is never answered.
            Object[] result = initialize(configuration("ws://127.0.0.1:" + silent.getLocalPort()).build());
            // The socket stays open but never accepts, so only the connect timeout ends the
            // attempt, answering 101.
            assertEquals(101, ((GamebaseException) result[1]).getCode());
        }
    }

    @Test
    public void secondInitializeFetchesLaunchingAgain() throws Exception {
        initialize(configuration(server.getUrl()).build());
        // Changing the message after the first initialize shows whether the second call reads
        // launching again instead of reusing the first answer.
        server.state.launchingStatusMessage = "second";

        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).build());
        // A second initialize clears the initialized state until its own launching answer arrives.
        assertFalse(Gamebase.isInitialized());
        runMainUntil(() -> result.get() != null);

        assertEquals("second", ((LaunchingInfo) result.get()[0]).getStatus().getMessage());
        assertTrue(Gamebase.isInitialized());
    }

    @Test
    public void displayLanguageFollowsConfigurationAndSetter() throws Exception {
        initialize(configuration(server.getUrl()).setDisplayLanguageCode("ko").build());
        assertEquals("ko", Gamebase.getDisplayLanguageCode());

        // The setter replaces the language that was given at initialize.
        Gamebase.setDisplayLanguageCode("en");
        assertEquals("en", Gamebase.getDisplayLanguageCode());
    }

    @Test
    public void blockedStatusShowsPopupInDisplayLanguageAndCallsBackOnClose() throws Exception {
        // With popups enabled, status 301 shows a dialog first, and the callback must not fire
        // until that dialog is closed.
        server.state.launchingStatusCode = 301;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl())
                .setDisplayLanguageCode("ko").enablePopup(true).build());

        AlertDialog dialog = awaitDialog();
        // The expected label is the one for the "ko" display language set in the configuration.
        assertEquals("닫기", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(result.get());
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        runMainUntil(() -> result.get() != null);
        assertEquals(301, ((LaunchingInfo) result.get()[0]).getStatus().getCode());
    }

    @Test
    public void serviceClosedStatusFinishesTheGameAfterClose() throws Exception {
        // Status 302: after the close, the callback fires and the activity is finishing.
        server.state.launchingStatusCode = 302;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).enablePopup(true).build());

        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        runMainUntil(() -> result.get() != null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateRequiredOpensStoreAndCallsBackWhenItReturns() throws Exception {
        // Status 300: the positive button starts ACTION_VIEW on the app's market URL, and the
        // callback waits for that activity's result, even a cancel.
        server.state.launchingStatusCode = 300;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).enablePopup(true).build());

        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals(server.state.app.getString("marketUrl"), store.intent.getDataString());
        assertNull(result.get());

        Gamebase.onActivityResult(store.requestCode, Activity.RESULT_CANCELED, null);
        runMainUntil(() -> result.get() != null);
        assertEquals(300, ((LaunchingInfo) result.get()[0]).getStatus().getCode());
    }

    @Test
    public void updateRecommendedShowsAgainAfterStoreAndContinuesOnLater() throws Exception {
        // Status 201: returning from the store shows the popup again, and the negative button on
        // that second popup lets initialize complete.
        server.state.launchingStatusCode = 201;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).enablePopup(true).build());

        AlertDialog first = awaitDialog();
        click(first, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        Gamebase.onActivityResult(store.requestCode, Activity.RESULT_CANCELED, null);
        // Waits for a new dialog object, since the first stays the latest dialog until the second
        // appears.
        runMainUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);

        click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        runMainUntil(() -> result.get() != null);
        assertEquals(201, ((LaunchingInfo) result.get()[0]).getStatus().getCode());
    }

    @Test
    public void maintenanceOpensPageThatGetsItsInfoThroughTheScheme() throws Exception {
        // Status 303: the positive button opens WebViewActivity on a bundled asset page.
        server.state.launchingStatusCode = 303;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).enablePopup(true).build());

        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());

        WebViewActivity pageActivity = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
        WebView webView = pageActivity.findViewById(com.pridalio.android.gamebase.base.R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The bundled page the WebView loaded asks for its info with a callback it defines.
        String html = new String(pageActivity.getAssets().open(shadowWebView.getLastLoadedUrl().replace("file:///android_asset/", "")).readAllBytes(), "UTF-8");
        Matcher ask = Pattern.compile("\"(gamebase://getMaintenanceInfo\\?callback=(\\w+))\"").matcher(html);
        assertTrue(ask.find());
        assertTrue(html.contains("function " + ask.group(2) + "("));
        // Handing the link to the client as a page navigation makes it answer by evaluating
        // javascript:NAME(...) with the maintenance info, including the server's message.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, pageRequest(ask.group(1)));
        String script = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("javascript:" + ask.group(2) + "(") && script.contains(server.state.maintenance.getString("message")));

        // RESULT_OK under the page's request code ends the flow with status 303.
        Gamebase.onActivityResult(page.requestCode, Activity.RESULT_OK, null);
        runMainUntil(() -> result.get() != null);
        assertEquals(303, ((LaunchingInfo) result.get()[0]).getStatus().getCode());
    }

    @Test
    public void serverErrorStatusShowsErrorPopup() throws Exception {
        // Status 500 still completes with a LaunchingInfo, once the error popup is closed.
        server.state.launchingStatusCode = 500;
        AtomicReference<Object[]> result = startInitialize(configuration(server.getUrl()).enablePopup(true).build());

        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);

        runMainUntil(() -> result.get() != null);
        assertEquals(500, ((LaunchingInfo) result.get()[0]).getStatus().getCode());
    }

    @Test
    public void kickoutPushShowsAlertAndClosingItTellsTheGame() throws Exception {
        initialize(configuration(server.getUrl()).enablePopup(true).build());
        AtomicReference<GamebaseEventMessage> event = new AtomicReference<>();
        GamebaseEventHandler handler = event::set;
        GamebaseEventHandlerManager.addEventHandler(handler);
        try {
            // The server pushes a kickout over the open connection; the SDK answers by starting
            // KickoutAlertActivity, which the test then builds from the recorded intent.
            server.push("kickout", new JSONObject().put("title", "Bye").put("message", "Kicked out"));
            runMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent alert = shadowOf(activity).getNextStartedActivity();
            assertEquals(KickoutAlertActivity.class.getName(), alert.getComponent().getClassName());

            ActivityController<KickoutAlertActivity> controller = Robolectric.buildActivity(KickoutAlertActivity.class, alert).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Kicked out", shadowOf(dialog).getMessage().toString());
            // No event yet: the game hears nothing while the alert is still open.
            assertNull(event.get());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            // The event is checked only after the full teardown, so it may be sent either on the
            // click or on destroy.
            controller.pause().stop().destroy();

            assertEquals("serverPushKickout", event.get().getCategory());
            assertTrue(event.get().getData().contains("Kicked out"));
        } finally {
            // The handler manager is used statically, so the handler is removed to keep it from
            // catching events in later tests.
            GamebaseEventHandlerManager.removeEventHandler(handler);
        }
    }

    private AuthToken loginAsGuest() throws InterruptedException {
        AtomicReference<AuthToken> token = new AtomicReference<>();
        // A login error leaves the token null and ends in the timeout failure.
        Gamebase.login(activity, "guest", null, (data, e) -> token.set(data));
        runMainUntil(() -> token.get() != null);
        return token.get();
    }

    @Test
    public void heartbeatStartsWithLogin() throws Exception {
        initialize(configuration(server.getUrl()).build());

        String userId = loginAsGuest().getUserId();

        // The server records heartbeats by user ID, so a key for this user shows that login
        // started them.
        runMainUntil(() -> server.state.heartbeats.containsKey(userId));
    }

    @Test
    public void heartbeatOfBannedMemberShowsAlertAndClosingItTellsTheGame() throws Exception {
        initialize(configuration(server.getUrl()).enablePopup(true).build());
        AuthToken token = loginAsGuest();
        // Waiting for the first heartbeat makes sure the session is running before the ban is
        // added.
        runMainUntil(() -> server.state.heartbeats.containsKey(token.getUserId()));
        AtomicReference<GamebaseEventMessage> event = new AtomicReference<>();
        GamebaseEventHandler handler = event::set;
        GamebaseEventHandlerManager.addEventHandler(handler);
        try {
            // Banning on the server and then sending a heartbeat at once makes its reply start
            // HeartbeatAlertActivity without waiting for the next scheduled beat.
            server.state.bans.put(token.getUserId(), new JSONObject().put("banType", "PERMANENT"));
            SessionManager.getInstance().sendHeartbeat(token.getUserId(), token.getAccessToken());
            runMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent alert = shadowOf(activity).getNextStartedActivity();
            assertEquals(HeartbeatAlertActivity.class.getName(), alert.getComponent().getClassName());

            ActivityController<HeartbeatAlertActivity> controller = Robolectric.buildActivity(HeartbeatAlertActivity.class, alert).setup();
            assertNull(event.get());
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            controller.pause().stop().destroy();

            assertEquals("observerHeartbeat", event.get().getCategory());
            // For the banned member, the event's JSON data carries code 7.
            assertTrue(event.get().getData(), event.get().getData().contains("\"code\":7"));
        } finally {
            GamebaseEventHandlerManager.removeEventHandler(handler);
        }
    }
}
