/*
 * Tests the terms feature after a guest login: showing the terms web view, reading the agreement
 * state with queryTerms and saving it with updateTerms. The helpers wrap the asynchronous Gamebase
 * calls in await, so each test reads as straight-line code. allAgreed asks the server again on
 * every call, so it reflects whatever was saved last. Three tests log in first; the last logs out,
 * updates, and only then logs in, then waits for the saved update to show up in a query.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.WebViewTest.openByPage;
import static com.pridalio.android.gamebase.WebViewTest.topPopupWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult;
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent;
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The terms: the terms view on launching's terms URL, query and update, as a game calls them
 * through Gamebase.Terms against the game server stand-in.
 */
public class GamebaseTermsTest extends AuthTestBase {

    private void login() throws InterruptedException {
        // The explicit GamebaseDataCallback<AuthToken> type gives the lambda a type for await.
        // Only the error is checked, so any token counts as a successful login.
        assertNull(await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "guest", null, cb)).error);
    }

    private GamebaseQueryTermsResult query() throws InterruptedException {
        // A failed query fails the test here rather than returning null data, so callers can use
        // the result directly.
        Result<GamebaseQueryTermsResult> result = await(cb -> Gamebase.Terms.queryTerms(activity, cb));
        assertNull(result.error);
        return result.data;
    }

    private boolean allAgreed() {
        try {
            // allMatch on an empty contents list returns true, so a server with no contents would
            // count as all agreed.
            return query().getContents().stream().allMatch(GamebaseQueryTermsResult.Content::getAgreed);
        } catch (InterruptedException e) {
            // Wrapping the checked exception lets allAgreed serve as a plain boolean condition, as
            // in runMainUntil(this::allAgreed).
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an update for terms seq 1, version "1.0", agreeing to contents 11, 12 and 13. The
     * update test then expects every content returned by query to be agreed.
     */
    private static GamebaseUpdateTermsConfiguration agreeToAll() {
        return new GamebaseUpdateTermsConfiguration(1, "1.0", Arrays.asList(new GamebaseTermsContent(11, true),
                new GamebaseTermsContent(12, true), new GamebaseTermsContent(13, true)));
    }

    /** The link the stand-in's terms page offers for "agree": what the page opens. */
    private static String agreeLink() throws Exception {
        // Reads the terms page straight from the launching terms URL through Java's URL stream and
        // decodes it as UTF-8.
        String page = new String(new URL(Gamebase.Launching.getLaunchingInformations().getTermsUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href='(gamebase://termsclose[^']*)'").matcher(page);
        // find must succeed before group(1) is read; otherwise group throws IllegalStateException.
        assertTrue(link.find());
        return link.group(1);
    }

    @Test
    public void termsViewSavesTheAgreementsAndAnswersWithTheContainer() throws Exception {
        login();
        // start returns at once with a Result that is filled in later, so the view can be
        // inspected while it is open.
        Result<GamebaseDataContainer> shown = start(cb -> Gamebase.Terms.showTermsView(activity, null, cb));
        // The popup web view and its first load both appear only after the main looper runs, so
        // the test waits for both.
        runMainUntil(() -> topPopupWebView(activity) != null && shadowOf(topPopupWebView(activity)).getLastLoadedUrl() != null);
        WebView page = topPopupWebView(activity);
        assertEquals(Gamebase.Launching.getLaunchingInformations().getTermsUrl(), shadowOf(page).getLastLoadedUrl());
        assertTrue(Gamebase.Terms.isShowingTermsView());
        // A second showTermsView while the view is showing answers at once with code 6925, and the
        // first view stays open.
        assertEquals(6925, await((GamebaseDataCallback<GamebaseDataContainer> cb) -> Gamebase.Terms.showTermsView(activity, null, cb)).error.getCode());

        // The page opening its agree link is what closes the view and completes the first
        // showTermsView call.
        assertTrue(openByPage(page, agreeLink()));
        runMainUntil(() -> shown.data != null || shown.error != null);
        // The container is parsed from its toString. Push and ad agreement are expected on, and
        // night-time ad agreement off.
        JSONObject container = new JSONObject(shown.data.toString());
        assertTrue(container.getBoolean("isTermsUIOpened"));
        assertEquals("push,ad", container.getString("agreePush"));
        assertTrue(container.getJSONObject("pushConfiguration").getBoolean("adAgreement"));
        assertFalse(container.getJSONObject("pushConfiguration").getBoolean("adAgreementNight"));
        // The view counts as closed only after the main looper has run, so the test waits before
        // checking what the server saved.
        runMainUntil(() -> !Gamebase.Terms.isShowingTermsView());
        assertTrue(allAgreed());
    }

    @Test
    public void updateReachesTheServerAndQueryGivesItBack() throws Exception {
        login();
        GamebaseQueryTermsResult terms = query();
        // The server starts with three contents, and the first is not yet agreed.
        assertEquals(3, terms.getContents().size());
        assertFalse(terms.getContents().get(0).getAgreed());

        // awaitDone yields the callback's exception, so null here means the update succeeded.
        assertNull(awaitDone(cb -> Gamebase.Terms.updateTerms(activity, agreeToAll(), cb)));
        assertTrue(allAgreed());
        // Seq 2 is not registered on the server, so this update fails with
        // UI_TERMS_UNREGISTERED_SEQ.
        GamebaseUpdateTermsConfiguration unknownSeq = new GamebaseUpdateTermsConfiguration(2, "2.0", Arrays.asList(new GamebaseTermsContent(11, true)));
        assertEquals(GamebaseError.UI_TERMS_UNREGISTERED_SEQ, awaitDone(cb -> Gamebase.Terms.updateTerms(activity, unknownSeq, cb)).getCode());
    }

    @Test
    public void secondUpdateWhileOneIsInFlightAnswers6924() throws Exception {
        login();
        // first[0] stays null until the callback runs, then holds a one-element array with the
        // error. This lets a successful null error be told apart from no answer yet.
        GamebaseException[][] first = new GamebaseException[1][];
        // This call is not awaited, so the update is still in flight when the next call is made.
        Gamebase.Terms.updateTerms(activity, agreeToAll(), e -> first[0] = new GamebaseException[]{e});
        // The overlapping update is rejected at once with code 6924; the first one still completes
        // and succeeds.
        assertEquals(6924, awaitDone(cb -> Gamebase.Terms.updateTerms(activity, agreeToAll(), cb)).getCode());
        runMainUntil(() -> first[0] != null);
        assertNull(first[0][0]);
        assertTrue(allAgreed());
    }

    @Test
    public void updateWithoutLoginIsKeptAndSentAtLogin() throws Exception {
        // The logout result is ignored; the test only needs to be logged out.
        awaitDone(cb -> Gamebase.logout(activity, cb));
        // The update reports success even though no one is logged in.
        assertNull(awaitDone(cb -> Gamebase.Terms.updateTerms(activity, agreeToAll(), cb)));

        login();
        // Polls until the kept update has been sent after login and the server reports every
        // content agreed.
        runMainUntil(this::allAgreed);
    }
}
