/*
 * Drives a login with the login library's IdP end to end through the SDK, against a login server
 * started for each test. startLogin begins Gamebase.login and builds the screen the SDK started
 * for a result. signIn posts the login form straight to the server and feeds the redirect to that
 * screen's WebViewClient. finish then hands the finished screen's result back through
 * Gamebase.onActivityResult. The fields login, started, screen and webView carry state from one
 * helper to the next, so the helpers must run in that order.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.auth.PaycoLoginAuthWebViewActivity;
import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.stub.LoginServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The paycologin IdP through Gamebase.login. The library's screen plays its pages by calling its
 * WebViewClient with the URL a page would open.
 */
public class PaycoIdPLoginTest extends AuthTestBase {
    /**
     * Started before each test and stopped after it; its base URL becomes the IdP's baseUrl in the
     * app settings.
     */
    private LoginServerStub loginServer;
    private Result<AuthToken> login;
    private ShadowActivity.IntentForResult started;
    private PaycoLoginAuthWebViewActivity screen;
    private WebView webView;

    @Before
    public void addIdP() throws Exception {
        loginServer = new LoginServerStub();
        // Registers "game-client", the clientId the IdP entry below hands to the SDK, together
        // with the library's agreement redirect URI.
        loginServer.addClient("game-client", false, PaycoLoginConfig.getAuthAgreementRedirectUri());
        // Only "secret" signs this member in; the second test's "wrong" is what makes the server
        // refuse.
        loginServer.addMember("gamer", "secret");
        // Adds the IdP to the app settings under "payco", the name Gamebase.login is called with,
        // before initialize() runs.
        server.state.app.getJSONObject("idP").put("payco", new JSONObject().put("clientId", "game-client")
                .put("additional", new JSONObject().put("serviceProviderCode", "GAME").put("baseUrl", loginServer.baseUrl())));
        initialize();
    }

    @After
    public void stopLoginServer() {
        loginServer.stop();
    }

    /** Starts the login and builds the screen it opened; returns the page the screen loads. */
    private Uri startLogin() throws InterruptedException {
        login = start(cb -> Gamebase.login(activity, "payco", null, cb));
        // Runs the main looper until the host activity has started some activity for a result.
        runMainUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Taking the intent off the queue keeps a later startLogin in the same test from seeing it
        // again.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaycoLoginAuthWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the screen is built from the
        // same intent and taken through setup to resumed.
        screen = Robolectric.buildActivity(PaycoLoginAuthWebViewActivity.class, started.intent).setup().get();
        webView = screen.findViewById(R.id.com_pridalio_android_paycologin_auth_webview);
        // The screen loads its first page on its own; that URL's path and query carry the
        // parameters the login form needs.
        runMainUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return Uri.parse(shadowOf(webView).getLastLoadedUrl());
    }

    /** The member submits the login page's form; the page then opens where the service redirects. */
    private void signIn(Uri page, String password) throws Exception {
        // Robolectric's WebView fetches nothing, so the form is posted here to the page's path on
        // the login server.
        HttpURLConnection connection = (HttpURLConnection) new URL(loginServer.baseUrl() + page.getPath()).openConnection();
        // Redirects are not followed, so the Location header keeps the target the page would have
        // opened next.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // redirect_uri is URL-encoded because it is itself a URL inside the form; client_id
            // and state go through as read from the page.
            out.write(("client_id=" + page.getQueryParameter("client_id") + "&redirect_uri="
                    + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8") + "&state="
                    + page.getQueryParameter("state") + "&id=gamer&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The redirect reaches the library's WebViewClient as the page's own navigation, which is
        // how the screen learns whether the sign-in worked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        finish();
    }

    /** The game hands the closed screen's result to Gamebase. */
    private void finish() throws InterruptedException {
        // The screen may finish only after more main-looper work, so its result is read once it is
        // finishing.
        runMainUntil(screen::isFinishing);
        // Passes back the request code the screen was started with, so the SDK can match the
        // result to the pending login.
        Gamebase.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Either outcome ends the wait; each test then checks which one arrived.
        runMainUntil(() -> login.data != null || login.error != null);
    }

    @Test
    public void loginThroughTheLibraryScreenMapsTheIdPAndLogoutLogsOutOfTheLibrary() throws Exception {
        Uri page = startLogin();
        assertEquals("/oauth/login", page.getPath());
        signIn(page, "secret");

        // After a successful login the IdP is among the user's mappings, and the library's access
        // token is available through the SDK.
        assertTrue(login.data.getAuthMappingInfoKeyList().contains("payco"));
        assertFalse(Gamebase.getAuthProviderAccessToken("payco").isEmpty());
        // Logout must also clear the library's token; afterwards the SDK reports it as an empty
        // string.
        assertNull(awaitDone(cb -> Gamebase.logout(activity, cb)));
        assertEquals("", Gamebase.getAuthProviderAccessToken("payco"));
    }

    @Test
    public void closeCancelsAndAWrongPasswordFails() throws Exception {
        startLogin();
        ((ViewGroup) screen.findViewById(R.id.com_pridalio_android_paycologin_title_menu_view)).getChildAt(2).performClick();
        // The third child of the title menu was clicked above, closing the screen; the SDK must
        // report that as the user's cancel.
        finish();
        assertEquals(GamebaseError.AUTH_USER_CANCELED, login.error.getCode());

        // A second login in the same test: startLogin replaces screen, webView and login, and the
        // refused password reaches the SDK as an external library error with no user logged in.
        signIn(startLogin(), "wrong");
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, login.error.getCode());
        assertNull(Gamebase.getUserID());
    }
}
