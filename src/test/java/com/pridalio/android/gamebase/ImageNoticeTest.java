/*
 * Tests image notices from the server's list, one page at a time, with each page played through
 * its web view client. show calls showImageNotices, builds the GamebaseDimmedActivity that Android
 * was asked to start, and takes the first page that host started for result. pageClosed hands a
 * finished page's result back to the host, and nextPage builds the next page from the host's next
 * started request. The closed field holds a one-element array once the close callback runs, so a
 * close with a null error differs from no close yet; event keeps the last custom scheme passed to
 * the event listener. host and shownPage carry state between these helpers, so show, pageClosed
 * and nextPage must run in that order.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.WebViewTest.openByPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.activity.GamebaseDimmedActivity;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeActivity;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Image notices from the game server stand-in, one page at a time in the dimmed host, as a game
 * shows them through Gamebase.ImageNotice. Each page's part is played by calling its web view's
 * client with the URL the page would open.
 */
public class ImageNoticeTest extends AuthTestBase {
    private final AtomicReference<GamebaseException[]> closed = new AtomicReference<>();
    private final AtomicReference<String> event = new AtomicReference<>();
    private GamebaseDimmedActivity host;
    /**
     * The page request last taken from the host; pageClosed needs its intent to route the page's
     * result back.
     */
    private ShadowActivity.IntentForResult shownPage;

    /** Shows the notices; Android starts the dimmed host, which starts the first page. */
    private ImageNoticeActivity show(ImageNoticeConfiguration configuration) throws InterruptedException {
        // Clears the previous close, so a close from an earlier show is not mistaken for one from
        // this show.
        closed.set(null);
        Gamebase.ImageNotice.showImageNotices(activity, configuration, e -> closed.set(new GamebaseException[]{e}), (scheme, e) -> event.set(scheme));
        runMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || closed.get() != null);
        host = Robolectric.buildActivity(GamebaseDimmedActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        return nextPage();
    }

    private ImageNoticeActivity nextPage() {
        // Takes the next page the host started for result; each page is built from that request's
        // intent.
        shownPage = shadowOf(host).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ImageNoticeActivity.class, shownPage.intent).setup().get();
    }

    private static WebView webViewOf(ImageNoticeActivity page) {
        return page.findViewById(R.id.view_image_notice_webview);
    }

    /** The page starts loading its notice and then opens the URL. */
    private static void open(ImageNoticeActivity page, String url) {
        WebView webView = webViewOf(page);
        // Reports the notice URL as started, as a real page load would, before the page opens the
        // given URL.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        assertTrue(openByPage(webView, url));
    }

    /** The page's result goes back to the dimmed host, which starts the next page if any. */
    private void pageClosed(ImageNoticeActivity page) {
        assertTrue(page.isFinishing());
        // Passing the request's intent lets the host's shadow match this result to the request the
        // host made.
        shadowOf(host).receiveResult(shownPage.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private static String noticeUrl(ImageNoticeActivity page) {
        return shadowOf(webViewOf(page)).getLastLoadedUrl();
    }

    @Test
    public void noticesShowOnePageAtATimeWithTheirClicks() throws InterruptedException {
        // With auto close by custom scheme turned off, a custom-scheme click later leaves the
        // notices open.
        ImageNoticeActivity first = show(ImageNoticeConfiguration.newBuilder().enableAutoCloseByCustomScheme(false).build());
        assertTrue(noticeUrl(first), noticeUrl(first).endsWith("/notice/101"));
        open(first, "gamebase://imagenotice?action=click");
        // A click on the first notice starts a web view page, whose URL extra must point at that
        // notice's event page.
        String eventPage = shadowOf(first).getNextStartedActivityForResult().intent.getStringExtra(WebViewIntentBuilder.URL);
        assertTrue(eventPage, eventPage.endsWith("/event/101"));
        open(first, "gamebase://dismiss");
        pageClosed(first);

        ImageNoticeActivity second = nextPage();
        assertTrue(noticeUrl(second).endsWith("/notice/102"));
        open(second, "gamebase://imagenotice?action=click");
        // The second notice's click sends its custom scheme to the event listener. With auto close
        // off, closed stays null.
        assertEquals("mygame://reward?item=102", event.get());
        assertNull(closed.get());
        open(second, "gamebase://dismiss");
        pageClosed(second);
        // After the last page closes, the host finishes and the close callback receives a null
        // error.
        assertTrue(host.isFinishing());
        assertNull(closed.get()[0]);
    }

    @Test
    public void clickOnALinkThatIsNoIntentLeavesTheNoticeOpen() throws Exception {
        // Changes the server's shared notice list; the finally block restores the click scheme for
        // later tests.
        JSONObject notice = server.state.imageNotices.get(0);
        String scheme = notice.getString("clickScheme");
        // The click scheme becomes an intent: URL, and a click on it must leave the page and the
        // notices open.
        notice.put("clickScheme", URLEncoder.encode("intent:#Intent;x=1;end", "UTF-8"));
        try {
            ImageNoticeActivity first = show(null);
            open(first, "gamebase://imagenotice?action=click");
            assertFalse(first.isFinishing());
            assertNull(closed.get());
        } finally {
            notice.put("clickScheme", scheme);
        }
    }

    @Test
    public void hiddenNoticeIsLeftOutNextTime() throws InterruptedException {
        ImageNoticeActivity first = show(null);
        // Hiding the first notice closes its page; the next show must then start at notice 102.
        open(first, "gamebase://imagenotice?action=nevershowtoday");
        pageClosed(first);
        ImageNoticeActivity second = nextPage();
        open(second, "gamebase://dismiss");
        pageClosed(second);

        ImageNoticeActivity again = show(null);
        assertTrue(noticeUrl(again).endsWith("/notice/102"));
    }

    @Test
    public void customClickClosesTheNoticesWhenAsked() throws InterruptedException {
        // The default configuration closes the notices on a custom-scheme click, so the second
        // page finishes and closed gets a null error.
        ImageNoticeActivity first = show(null);
        open(first, "gamebase://dismiss");
        pageClosed(first);
        ImageNoticeActivity second = nextPage();
        open(second, "gamebase://imagenotice?action=click");
        assertEquals("mygame://reward?item=102", event.get());
        assertNull(closed.get()[0]);
        assertTrue(second.isFinishing());
    }

    @Test
    public void pageThatDoesNotLoadInTimeClosesTheNoticesWith6901() throws InterruptedException {
        // A 300 ms timeout with no page load reported closes the notices with 6901 and finishes
        // the open page.
        ImageNoticeActivity first = show(ImageNoticeConfiguration.newBuilder().setTimeout(300).build());
        runMainUntil(() -> closed.get() != null);
        assertEquals(6901, closed.get()[0].getCode());
        assertTrue(first.isFinishing());
    }

    @Test
    public void closeImageNoticesClosesTheOpenPage() throws InterruptedException {
        ImageNoticeActivity first = show(null);
        // Closing from the game finishes the open page at once, and the close callback receives a
        // null error.
        Gamebase.ImageNotice.closeImageNotices(activity);
        assertTrue(first.isFinishing());
        assertNull(closed.get()[0]);
    }
}
