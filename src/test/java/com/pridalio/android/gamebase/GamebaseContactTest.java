/*
 * Checks the customer-service contact flow after a guest login: the URL that requestContactURL
 * builds, the page that openContact starts for a result, and the opencontact scheme link handled
 * inside the in-game WebView. Each test logs in first so that a user ID exists. Each one ends by
 * fetching the resulting URL through page() and checking that the served text reports a valid
 * ticket, so the ticket carried in the query must be accepted by the server.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.WebViewTest.openByPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;
import com.pridalio.android.gamebase.contact.ContactConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The customer-service page, as a game asks for it through Gamebase.Contact and as a page links
 * to it with gamebase://opencontact, with a short-term ticket from the game server stand-in.
 */
public class GamebaseContactTest extends AuthTestBase {

    /**
     * Guest login through the callback API, blocking until the callback fires; a non-null error
     * fails the test here, so later assertions never run against a missing token.
     */
    private AuthToken login() throws InterruptedException {
        Result<AuthToken> result = await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "guest", null, cb));
        assertNull(result.error);
        return result.data;
    }

    /** What the stand-in's customer-service page shows for the URL. */
    private static String page(String url) throws Exception {
        // Performs a plain GET on the URL and decodes the whole body as UTF-8; a connection
        // failure surfaces as an exception that fails the calling test.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void contactUrlCarriesTheUsersParametersAndTicket() throws Exception {
        AuthToken token = login();
        // The user name and extra parameters must appear form-encoded in the query: the space in
        // "Jin Park" becomes +, giving userName=Jin+Park, and "east 1" gives server=east+1.
        ContactConfiguration configuration = ContactConfiguration.newBuilder().setUserName("Jin Park")
                .setAdditionalParameters(Collections.singletonMap("server", "east 1")).build();
        Result<String> result = await(cb -> Gamebase.Contact.requestContactURL(configuration, cb));

        String url = result.data;
        // The URL is the launching info's CS URL followed directly by a query string, so the
        // parameters are appended to that base.
        assertTrue(url, url.startsWith(Gamebase.Launching.getLaunchingInformations().getCsUrl() + "?"));
        assertTrue(url, url.contains("appId=test-game") && url.contains("userId=" + token.getUserId())
                && url.contains("userName=Jin+Park") && url.contains("server=east+1"));
        assertTrue(page(url).contains("ticket valid"));
    }

    @Test
    public void openContactShowsThePageOnceAndCallsBackWhenClosed() throws Exception {
        login();
        Result<Object> closed = new Result<>();
        // The close callback records its error and sets data, so the wait below can tell that it
        // ran; data stays null until then.
        Gamebase.Contact.openContact(activity, null, e -> { closed.error = e; closed.data = "closed"; });
        // openContact fetches the URL asynchronously before starting the page, so the main looper
        // is pumped until an activity started for a result is recorded.
        runMainUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(page(started.intent.getStringExtra(WebViewIntentBuilder.URL)).contains("ticket valid"));
        // While the first page is still open, a second openContact is refused with code 6913
        // instead of starting another page.
        assertEquals(6913, awaitDone(cb -> Gamebase.Contact.openContact(activity, null, cb)).getCode());

        // Delivering a result under the page's own request code ends the flow and fires the stored
        // close callback.
        Gamebase.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        runMainUntil(() -> closed.data != null);
        assertNull(closed.error);
    }

    @Test
    public void openContactLinkLoadsThePageWithTheTicket() throws Exception {
        login();
        // The recorded intent is replayed into a real GamebaseWebViewActivity so that its WebView
        // and client exist.
        Gamebase.WebView.showWebView(activity, "https://pages.example/help");
        GamebaseWebViewActivity screen = Robolectric.buildActivity(GamebaseWebViewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        WebView webView = screen.findViewById(com.pridalio.android.gamebase.base.R.id.webview);

        assertTrue(openByPage(webView, "gamebase://opencontact?type=loadurl"));
        runMainUntil(() -> shadowOf(webView).getLastLoadedUrl().contains("ticket="));
        assertTrue(page(shadowOf(webView).getLastLoadedUrl()).contains("ticket valid"));
    }
}
