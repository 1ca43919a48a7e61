/*
 * Tests Weibo, Twitter and member logins and mappings made through Gamebase.login and addMapping.
 * For Twitter and member, startLogin starts the login without waiting, and screen builds the
 * activity that the adapter started for result. Each test then plays the page by calling the
 * screen's WebViewClient, and finish hands the screen's result back through
 * Gamebase.onActivityResult and waits for the callback. A one-element started array carries the
 * started intent from screen to finish, so its request code reaches onActivityResult. Weibo needs
 * no screen step here: WeiboOAuthService is told beforehand whether the next sign-in succeeds,
 * cancels or fails.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.twitter.TwitterActivity;
import com.pridalio.android.gamebase.standin.TwitterOAuthService;
import com.pridalio.android.gamebase.standin.WebLoginService;
import com.pridalio.android.gamebase.standin.WeiboOAuthService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Weibo, Twitter and member web logins through Gamebase.login. A login screen's page is played
 * by calling its WebViewClient with the URL the page would open.
 */
public class IdPLoginTest extends AuthTestBase {

    private Result<AuthToken> startLogin(String provider) {
        // The login cannot complete until the test plays the login screen, so this must not wait.
        return start(cb -> Gamebase.login(activity, provider, null, cb));
    }

    /** The login screen the adapter started, built from its intent, and its WebView. */
    private <A extends Activity> A screen(Class<A> type, ShadowActivity.IntentForResult[] started) throws InterruptedException {
        // Waits until the adapter has asked for an activity for result; peek leaves that request
        // queued for the next line to take.
        runMainUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Removes the request from the queue and keeps it in started[0], so finish can use its
        // request code.
        started[0] = shadowOf(activity).getNextStartedActivityForResult();
        // Checks that the intent targets the expected screen class before building it.
        assertEquals(type.getName(), started[0].intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its WebView and client
        // exist when the test reads them.
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    private static WebView webView(Activity screen) {
        // The Twitter and member screens are both looked up by the same view id.
        return screen.findViewById(R.id.webview);
    }

    /** Hands the screen's result back, as the game's onActivityResult does. */
    private static void finish(Activity screen, ShadowActivity.IntentForResult started, Result<AuthToken> result) throws InterruptedException {
        // The screen must already have finished itself and set its result before that result is
        // handed on.
        assertTrue(screen.isFinishing());
        Gamebase.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The login callback is delivered on the main looper after onActivityResult, so the test
        // waits for either data or error.
        runMainUntil(() -> result.data != null || result.error != null);
    }

    @Test
    public void weiboLoginMapsWeiboAndLogoutAndWithdrawRevokeItsToken() throws Exception {
        // Makes the next Weibo sign-in succeed as this user.
        WeiboOAuthService.signInNextAs("weibo-user");
        Result<AuthToken> result = await(cb -> Gamebase.login(activity, "weibo", null, cb));

        assertTrue(result.data.getAuthMappingInfoKeyList().contains("weibo"));
        assertEquals("weibo-user", Gamebase.getAuthProviderUserID("weibo"));
        // The login left a valid token at the Weibo service; logout and, later, withdraw must each
        // revoke it.
        assertTrue(WeiboOAuthService.hasValidToken("weibo-user"));
        assertNull(awaitDone(cb -> Gamebase.logout(activity, cb)));
        assertFalse(WeiboOAuthService.hasValidToken("weibo-user"));

        // Logs in again so that withdraw can be checked on a fresh token.
        WeiboOAuthService.signInNextAs("weibo-user");
        await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "weibo", null, cb));
        assertNull(awaitDone(cb -> Gamebase.withdraw(activity, cb)));
        assertFalse(WeiboOAuthService.hasValidToken("weibo-user"));
    }

    @Test
    public void weiboLoginAfterARestartRefreshesTheCachedToken() throws Exception {
        WeiboOAuthService.signInNextAs("weibo-refresh");
        String userId = await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "weibo", null, cb)).data.getUserId();
        // initialize restarts Gamebase. cancelNext then makes any new Weibo sign-in cancel, so
        // getting the same user id back shows the login reused the cached token.
        initialize();
        WeiboOAuthService.cancelNext();

        assertEquals(userId, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "weibo", null, cb)).data.getUserId());
    }

    @Test
    public void weiboCancelAndFailureGiveTheirErrors() throws Exception {
        WeiboOAuthService.cancelNext();
        // A cancelled Weibo sign-in fails the login with code 3001.
        assertEquals(3001, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "weibo", null, cb)).error.getCode());

        WeiboOAuthService.failNext("no network");
        // A failed Weibo sign-in gives code 3999, and after both failed logins no user ID is set.
        assertEquals(3999, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "weibo", null, cb)).error.getCode());
        assertNull(Gamebase.getUserID());
    }

    /** Signs in on the Twitter screen that the login or mapping started. */
    private void signInOnTwitter(Result<AuthToken> result, String screenName) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TwitterActivity screen = screen(TwitterActivity.class, started);
        Uri page = Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl());
        // Clearing the query leaves only the endpoint, which must be the service's oauth/authorize
        // page; the oauth_token is read from the same URL next.
        assertEquals(TwitterOAuthService.apiUrl() + "oauth/authorize", page.buildUpon().clearQuery().build().toString());

        // approve returns the redirect URL for this token and user. Passing it to onPageFinished
        // is how the screen sees the page reach that redirect.
        String redirect = TwitterOAuthService.approve(page.getQueryParameter("oauth_token"), screenName);
        shadowOf(webView(screen)).getWebViewClient().onPageFinished(webView(screen), redirect);
        finish(screen, started[0], result);
    }

    /** Signs in on the member login screen that the login or mapping started. */
    private void signInOnMemberPage(Result<AuthToken> result, String member) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MemberWebViewLoginActivity screen = screen(MemberWebViewLoginActivity.class, started);
        WebView webView = webView(screen);
        // The member screen must first load the service's login URL.
        assertEquals(WebLoginService.loginUrl(), shadowOf(webView).getLastLoadedUrl());

        // true means the screen took over the sign-in callback URL itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(WebLoginService.signIn(member))));
        finish(screen, started[0], result);
    }

    @Test
    public void twitterLoginOpensTheAuthorizePageAndItsVerifierLogsIn() throws Exception {
        Result<AuthToken> result = startLogin("twitter");
        signInOnTwitter(result, "twitter-login");

        assertTrue(result.data.getAuthMappingInfoKeyList().contains("twitter"));
        // The Twitter user ID Gamebase reports must belong to the same user as its Twitter access
        // token.
        assertEquals(TwitterOAuthService.userIdOf(Gamebase.getAuthProviderAccessToken("twitter")), Gamebase.getAuthProviderUserID("twitter"));
        // Maps a member account onto the account that just logged in with Twitter, using the
        // member screen.
        Result<AuthToken> mapping = start(cb -> Gamebase.addMapping(activity, "member", null, cb));
        signInOnMemberPage(mapping, "member-mapping");
        assertNull(mapping.error);
        assertTrue(Gamebase.getAuthMappingList().contains("member"));
    }

    @Test
    public void twitterCloseCancelsAndALoadErrorFails() throws Exception {
        Result<AuthToken> cancelled = startLogin("twitter");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TwitterActivity screen = screen(TwitterActivity.class, started);
        // The close button id comes from the Twitter module's own R class, not this package's.
        screen.findViewById(com.pridalio.android.gamebase.auth.twitter.R.id.close_button).performClick();
        finish(screen, started[0], cancelled);
        assertEquals(3001, cancelled.error.getCode());

        Result<AuthToken> failed = startLogin("twitter");
        // Reuses the started array; screen overwrites started[0] with the new request.
        screen = screen(TwitterActivity.class, started);
        WebView webView = webView(screen);
        // An error for the logo.png request, built with false, is expected to leave the screen
        // open, as the next assert checks.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(TwitterOAuthService.apiUrl() + "logo.png", false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        assertFalse(screen.isFinishing());
        // An error through the older onReceivedError overload, for the URL the screen loaded, ends
        // the screen. The login then fails with 3009.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(webView).getLastLoadedUrl());
        finish(screen, started[0], failed);
        assertEquals(3009, failed.error.getCode());
    }

    @Test
    public void memberWebLoginOpensTheLoginPageAndItsCallbackLogsIn() throws Exception {
        Result<AuthToken> result = startLogin("member");
        signInOnMemberPage(result, "member-login");

        assertTrue(result.data.getAuthMappingInfoKeyList().contains("member"));
        Result<AuthToken> mapping = start(cb -> Gamebase.addMapping(activity, "twitter", null, cb));
        signInOnTwitter(mapping, "twitter-mapping");
        assertNull(mapping.error);
        assertTrue(Gamebase.getAuthMappingList().contains("twitter"));
    }

    @Test
    public void memberWebLoginCloseCancelsAndALoginPageErrorFails() throws Exception {
        Result<AuthToken> cancelled = startLogin("member");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MemberWebViewLoginActivity screen = screen(MemberWebViewLoginActivity.class, started);
        screen.findViewById(R.id.close_button).performClick();
        finish(screen, started[0], cancelled);
        assertEquals(3001, cancelled.error.getCode());

        Result<AuthToken> failed = startLogin("member");
        screen = screen(MemberWebViewLoginActivity.class, started);
        WebView webView = webView(screen);
        // A connection error for the login page itself ends the screen, and the login fails with
        // 3009.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(WebLoginService.loginUrl()), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        finish(screen, started[0], failed);
        assertEquals(3009, failed.error.getCode());
    }

    @Test
    public void memberWebLoginCallbackWithABareFlagLogsInAndOneWithoutAQueryFails() throws Exception {
        Result<AuthToken> flagged = startLogin("member");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MemberWebViewLoginActivity screen = screen(MemberWebViewLoginActivity.class, started);
        WebView webView = webView(screen);
        // Appending "&debug" adds a query parameter with no value; the callback is still handled
        // and the login succeeds.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(WebLoginService.signIn("member-flag") + "&debug")));
        finish(screen, started[0], flagged);
        assertNull(flagged.error);
        assertTrue(Gamebase.getAuthMappingList().contains("member"));

        // Logs out so the next member login starts without a signed-in user.
        assertNull(awaitDone(cb -> Gamebase.logout(activity, cb)));
        Result<AuthToken> failed = startLogin("member");
        screen = screen(MemberWebViewLoginActivity.class, started);
        webView = webView(screen);
        // CALLBACK_URL with no query is still taken over by the screen, but the login then fails
        // with 3009.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(WebLoginService.CALLBACK_URL)));
        finish(screen, started[0], failed);
        assertEquals(3009, failed.error.getCode());
    }
}
