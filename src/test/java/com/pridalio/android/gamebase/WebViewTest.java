/*
 * Checks the SDK's web view features from a game's side under Robolectric, with a fresh host
 * activity for each test. Full-screen views are started for a result, built by hand from the
 * started intent, and ended by forwardResult, which passes their result back through
 * Gamebase.onActivityResult. Popups are added to the host's content view and found again with
 * topPopupWebView. Whatever reaches the game's close callback is kept in closed, so a test can
 * tell "not called" apart from "called with null". The later tests cover the alert and input
 * dialogs, the permission request screen and the dimmed host that starts further screens.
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
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.R;
import com.pridalio.android.gamebase.base.activity.GamebaseDimmedActivity;
import com.pridalio.android.gamebase.base.activity.GetPermissionsActivity;
import com.pridalio.android.gamebase.base.ui.ActivityLauncher;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;
import com.pridalio.android.gamebase.base.ui.SimpleInputTextDialog;
import com.pridalio.android.gamebase.base.util.PermissionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The SDK's web views as a game opens them through Gamebase.WebView: full screen and popup, the
 * schemes their pages use, the browser, and the dialogs, permission request and dimmed host that
 * the SDK's screens rest on. A page's part is played by calling the web view's client with the
 * URL the page would open.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The page every shown view loads; the tests contrast it with "not a url", which is refused.
     */
    private static final String URL = "https://pages.example/notice";
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Host activity, built fresh in setUp before each test.
     */
    private Activity activity;
    /** What the close callback got: {error}, or null while not called. */
    private final AtomicReference<GamebaseException[]> closed = new AtomicReference<>();
    /**
     * Wraps the error in an array so that a null error, meaning a normal close, still marks the
     * callback as called.
     */
    private final GamebaseCallback onClose = e -> closed.set(new GamebaseException[]{e});

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void runMainUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds of real time; each round runs the main looper's due tasks and
        // then sleeps 10 ms, so work posted later still gets its turn.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Checks once more so that a condition that never held fails the test instead of returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Shows a full-screen web view as a game does; returns the screen Android starts. */
    private GamebaseWebViewActivity showFullScreen(GamebaseWebViewConfiguration configuration,
                                                   GamebaseDataCallback<String> onEvent, String... schemes) {
        // The schemes list comes from varargs, so a call with no schemes passes an empty list, not
        // null.
        Gamebase.WebView.showWebView(activity, URL, configuration, onClose, java.util.Arrays.asList(schemes), onEvent);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK starts the full-screen view with request code 38290, and forwardResult passes
        // the same number back.
        assertEquals(38290, started.requestCode);
        // Robolectric does not run the started activity itself, so it is built here from the same
        // intent and brought to resumed.
        return Robolectric.buildActivity(GamebaseWebViewActivity.class, started.intent).setup().get();
    }

    /** The game hands the screen's result to the SDK, as it must. */
    private void forwardResult(Activity screen) {
        // Runs pending main-looper work first, because closing the screen may be posted rather
        // than done at once.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        Gamebase.onActivityResult(38290, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static WebView webViewOf(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    /**
     * The client's answer is returned: true means the view handled the URL itself and will not
     * load it.
     */
    static boolean openByPage(WebView webView, String url) {
        // Uses the request-based overload with a main-frame, user-gestured GET, as a link tap on
        // the page would.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new Request(url));
    }

    @Test
    public void fullScreenShowsUrlWithConfiguredBarAndCallsBackOnClose() {
        GamebaseWebViewActivity screen = showFullScreen(GamebaseWebViewConfiguration.newBuilder()
                .setTitleText("Notice").setNavigationBarColor(0xFF112233).setNavigationBarHeight(60).build(), null);

        assertEquals(URL, shadowOf(webViewOf(screen)).getLastLoadedUrl());
        assertEquals("Notice", ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
        View bar = screen.findViewById(R.id.navigation_bar);
        assertEquals(0xFF112233, ((ColorDrawable) bar.getBackground()).getColor());
        // The height is given in dp and stored in pixels, so 60 dp at density 1.5 would come to 90
        // px.
        assertEquals(Math.round(60 * screen.getResources().getDisplayMetrics().density), bar.getLayoutParams().height);
        // Showing the view alone must not call the close callback.
        assertNull(closed.get());

        screen.findViewById(R.id.close_button).performClick();
        forwardResult(screen);
        // Index 0 holds the error; null means the view closed without one.
        assertNull(closed.get()[0]);
    }

    @Test
    public void backGoesBackInHistoryThenEndsAtFirstPage() {
        GamebaseWebViewActivity screen = showFullScreen(null, null);
        // With history, back goes back one page and keeps the screen open; below, without history,
        // back ends the screen.
        shadowOf(webViewOf(screen)).setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, shadowOf(webViewOf(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        shadowOf(webViewOf(screen)).setCanGoBack(false);
        screen.onBackPressed();
        forwardResult(screen);
        assertNull(closed.get()[0]);
    }

    @Test
    public void gameClosesTheViewWithCloseWebView() {
        GamebaseWebViewActivity screen = showFullScreen(null, null);
        // The close comes from the game, through the host activity, not from the screen.
        Gamebase.WebView.closeWebView(activity);
        forwardResult(screen);
        assertNull(closed.get()[0]);
    }

    @Test
    public void newViewBeforeCloseAnswersTheFirstWith7004() {
        GamebaseWebViewActivity first = showFullScreen(null, null);
        AtomicReference<GamebaseException[]> secondClosed = new AtomicReference<>();
        AtomicReference<String> event = new AtomicReference<>();
        // A second full-screen view opened while the first is still up answers the first view's
        // callback right away with error 7004.
        Gamebase.WebView.showWebView(activity, URL + "/2", null, e -> secondClosed.set(new GamebaseException[]{e}),
                Collections.singletonList("mygame://"), (url, e) -> event.set(url));
        assertEquals(7004, closed.get()[0].getCode());
        // The second screen comes from the host's next started intent, since showFullScreen
        // already took the first one.
        GamebaseWebViewActivity second = Robolectric.buildActivity(GamebaseWebViewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

        // The first view's result comes back while the second is open: the second goes on.
        forwardResult(first);
        assertNull(secondClosed.get());
        // A page finishing at a registered game-scheme URL delivers the event; the callback is
        // posted, so the looper is idled before checking.
        shadowOf(webViewOf(second)).getWebViewClient().onPageFinished(webViewOf(second), "mygame://reward");
        ShadowLooper.idleMainLooper();
        assertEquals("mygame://reward", event.get());
        forwardResult(second);
        assertNull(secondClosed.get()[0]);
    }

    @Test
    public void badUrlIsRefusedByWebViewAndBrowser() {
        // An unparsable URL fails at once with 7001 through the close callback, and no screen is
        // started.
        Gamebase.WebView.showWebView(activity, "not a url", null, onClose, null, null);
        assertEquals(7001, closed.get()[0].getCode());

        Gamebase.WebView.openWebBrowser(activity, "not a url");
        // openWebBrowser has no callback; a bad URL simply starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openWebBrowserStartsTheBrowser() {
        Gamebase.WebView.openWebBrowser(activity, URL);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());
    }

    @Test
    public void pageSchemesAreHandledInTheView() {
        // No user: one that an earlier test class logged in is logged out here, with no server.
        Gamebase.logoutWithCredential(activity, Collections.singletonMap("skip_expire_gamebase_token", true), null);
        GamebaseWebViewActivity screen = showFullScreen(null, null);
        WebView webView = webViewOf(screen);

        // getuserid answers by running the page's named callback with the user id, which is the
        // empty string while nobody is logged in.
        assertTrue(openByPage(webView, "gamebase://getuserid?callback=onUser"));
        assertEquals("javascript:onUser(\"\")", shadowOf(webView).getLastEvaluatedJavascript());

        // The link is URI-encoded so its colon and slashes stay inside the one query value.
        assertTrue(openByPage(webView, "gamebase://openbrowser?link=" + Uri.encode(URL)));
        assertEquals(URL, shadowOf(screen).getNextStartedActivity().getDataString());

        // market and intent URLs leave the view and become activity starts from the screen; for an
        // intent URL the package is taken from its package= part.
        assertTrue(openByPage(webView, "market://details?id=com.pridalio.example"));
        assertEquals("market://details?id=com.pridalio.example", shadowOf(screen).getNextStartedActivity().getDataString());

        assertTrue(openByPage(webView, "intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", shadowOf(screen).getNextStartedActivity().getPackage());

        // goback only moves back when there is history, so history is made available first.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(openByPage(webView, "gamebase://goback"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // dismiss closes the screen as a normal close, with a null error.
        assertTrue(openByPage(webView, "gamebase://dismiss"));
        forwardResult(screen);
        assertNull(closed.get()[0]);
    }

    @Test
    public void gameSchemeReachesEventCallbackAndClosesTheView() {
        AtomicReference<String> event = new AtomicReference<>();
        GamebaseWebViewActivity screen = showFullScreen(null, (url, e) -> event.set(url), "MyGame://");
        WebView webView = webViewOf(screen);

        // false lets the view go on to the URL; the event is delivered from onPageFinished
        // instead.
        assertFalse(openByPage(webView, "mygame://reward?id=7"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "mygame://reward?id=7");
        // The event and the close are posted to the main looper.
        ShadowLooper.idleMainLooper();

        assertEquals("mygame://reward?id=7", event.get());
        // The game scheme also closes the view, without an error.
        forwardResult(screen);
        assertNull(closed.get()[0]);
    }

    private WebView topPopupWebView() {
        return topPopupWebView(activity);
    }

    /** The web view of the popup shown last over the activity, or null. */
    static WebView topPopupWebView(Activity activity) {
        // Popups are children of the host's content view, and the last child is drawn on top, so
        // the search runs from the end.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            // Searches each child's whole subtree, so a popup's web view is found at any depth in
            // its layout.
            WebView webView = content.getChildAt(i).findViewById(com.pridalio.android.gamebase.R.id.webview);
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    /** Shows a popup web view and returns its web view once it has loaded the URL. */
    private WebView showPopup(GamebaseWebViewConfiguration.Builder configuration) throws InterruptedException {
        // Remembers the current top popup so that a newly added one can be told apart from one
        // already open.
        WebView before = topPopupWebView();
        // Style 1 shows the view as a popup over the activity instead of starting a screen.
        Gamebase.WebView.showWebView(activity, URL, configuration.setStyle(1).build(), onClose, null, null);
        // The popup is added and loaded later on the main looper, so the wait needs both a new top
        // web view and a loaded URL.
        runMainUntil(() -> topPopupWebView() != before && shadowOf(topPopupWebView()).getLastLoadedUrl() != null);
        return topPopupWebView();
    }

    @Test
    public void popupShowsOverTheActivityAtItsSizeAndCloses() throws InterruptedException {
        // With calc rule 1 the popup's container takes its width from the dp value: 300 dp at
        // density 2 comes to 600 px.
        WebView webView = showPopup(GamebaseWebViewConfiguration.newBuilder()
                .setPopupCalcRule(1).setPopupWidthDp(300).setPopupHeightDp(200));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        View popup = activity.findViewById(com.pridalio.android.gamebase.R.id.layout_webview_popup);
        float density = activity.getResources().getDisplayMetrics().density;
        // The size is applied on a later pass, so it is awaited rather than read at once.
        runMainUntil(() -> ((View) popup.getParent()).getLayoutParams().width == Math.round(300 * density));

        popup.findViewById(com.pridalio.android.gamebase.R.id.close_button).performClick();
        runMainUntil(() -> closed.get() != null);
        assertNull(closed.get()[0]);
        // Closing removes the popup's container from the content view.
        assertNull(popup.getParent().getParent());

        // Resets the record so the second close can be awaited on its own.
        closed.set(null);
        WebView second = showPopup(GamebaseWebViewConfiguration.newBuilder());
        // closeWebView also ends a popup, answering its callback with no error.
        Gamebase.WebView.closeWebView(activity);
        runMainUntil(() -> closed.get() != null);
        assertNull(closed.get()[0]);
        assertNotNull(second);
    }

    @Test
    public void popupLoadErrorEndsItWith7003() throws InterruptedException {
        WebView webView = showPopup(GamebaseWebViewConfiguration.newBuilder().setNavigationBarVisible(false));
        // A main-frame load error ends the popup with 7003; the error's code and text are passed
        // as given.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new Request(URL), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        runMainUntil(() -> closed.get() != null);
        assertEquals(7003, closed.get()[0].getCode());
    }

    @Test
    public void unresponsivePopupEndsWith7003AfterTenSeconds() throws InterruptedException {
        WebView webView = showPopup(GamebaseWebViewConfiguration.newBuilder());
        // The page starts loading and never finishes.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        // Waits in real time for the SDK to give up on the page, so runMainUntil's 20-second limit
        // must exceed the SDK's timeout.
        runMainUntil(() -> closed.get() != null);
        assertEquals(7003, closed.get()[0].getCode());
    }

    @Test
    public void refusingTheSslErrorDialogCancelsTheLoad() throws InterruptedException {
        Robolectric.buildContentProvider(GamebaseInitProvider.class).create();
        WebView webView = showPopup(GamebaseWebViewConfiguration.newBuilder());
        AtomicReference<String> handled = new AtomicReference<>();
        // The handler records which answer the dialog chose; the SSL error itself is passed as
        // null.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() {
                handled.set("proceed");
            }

            public void cancel() {
                handled.set("cancel");
            }
        }, null);
        // The negative button refuses the page, so the handler must be cancelled, not proceeded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", handled.get());
        // Closes the popup so it does not stay over the activity.
        Gamebase.WebView.closeWebView(activity);
    }

    @Test
    public void popupShowWebViewSchemeOpensAnotherPopup() throws InterruptedException {
        WebView first = showPopup(GamebaseWebViewConfiguration.newBuilder());
        // showwebview from a popup puts a second popup on top with the linked URL while the first
        // stays attached.
        assertTrue(openByPage(first, "gamebase://showwebview?link=" + Uri.encode(URL + "/more")));
        runMainUntil(() -> topPopupWebView() != first && (URL + "/more").equals(shadowOf(topPopupWebView()).getLastLoadedUrl()));
        assertTrue(first.isAttachedToWindow());
        // One close per open popup; once both are gone, topPopupWebView returns null.
        Gamebase.WebView.closeWebView(activity);
        Gamebase.WebView.closeWebView(activity);
        runMainUntil(() -> topPopupWebView() == null);
    }

    @Test
    public void dialogsShowTheirTextsAndCallBack() {
        AtomicReference<String> clicked = new AtomicReference<>();
        // Title, message and two labelled buttons, each with its own listener; the test clicks the
        // negative one.
        SimpleAlertDialog.show(activity, "Title", "Message", "Yes", (d, w) -> clicked.set("yes"), "No", (d, w) -> clicked.set("no"), false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's listener runs through the main looper, so it is idled before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("no", clicked.get());

        // The positive listener receives the edit field, so it can read what was typed.
        SimpleInputTextDialog.show(activity, "Name", "Your name?", "OK", (d, edit) -> clicked.set(edit.getText().toString()), "Cancel", null);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Jin");
        // The dialog's custom view is the edit field itself; the text set on it is what the
        // listener reads.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Jin", clicked.get());
    }

    private ActivityController<GetPermissionsActivity> requestPermission(AtomicReference<Object> answer) {
        // Each call starts GetPermissionsActivity for the one permission, and the callback hears
        // either granted or an exception.
        PermissionHelper.requestPermissions(activity, Collections.singletonList(NOTIFICATIONS), new PermissionHelper.Callback() {
            public void onPermissionGranted() {
                answer.set("granted");
            }

            public void onPermissionResult(GamebaseException exception) {
                answer.set(exception);
            }
        });
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Built and resumed, so the screen has already made its system request when it is
        // returned.
        return Robolectric.buildActivity(GetPermissionsActivity.class, request).setup();
    }

    @Test
    public void permissionRequestAnswersGrantedDeniedInterruptedAndClosed() {
        AtomicReference<Object> answer = new AtomicReference<>();
        String[] asked = {NOTIFICATIONS};
        GetPermissionsActivity screen = requestPermission(answer).get();
        // The screen hands the permission to the system request unchanged.
        assertEquals(NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The test feeds back request code 10; the answer arrives through the callback, and the
        // screen closes.
        screen.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", answer.get());
        assertTrue(screen.isFinishing());

        // A denial answers with code 5.
        requestPermission(answer).get().onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(5, ((GamebaseException) answer.get()).getCode());

        answer.set(null);
        // Android passes empty arrays when the request was interrupted; that also answers with
        // code 5.
        requestPermission(answer).get().onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals(5, ((GamebaseException) answer.get()).getCode());

        answer.set(null);
        // Destroying the screen before any answer gives code 31, so the caller still hears back.
        requestPermission(answer).pause().stop().destroy();
        assertEquals(31, ((GamebaseException) answer.get()).getCode());
    }

    @Test
    public void dimmedHostStartsTheNextScreenAndKeepsItAliveWhenAsked() {
        Bundle extras = new Bundle();
        extras.putInt("page", 1);
        // Goes through the dimmed host: 0x80000000 becomes its background color, and 142 is the
        // request code it uses for the next screen.
        ActivityLauncher.startActivity(activity, Activity.class, 0x80000000, extras, 142);
        GamebaseDimmedActivity dimmed = Robolectric.buildActivity(GamebaseDimmedActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View background = dimmed.findViewById(R.id.activity_dimmed_fullscreen);
        assertEquals(0x80000000, ((ColorDrawable) background.getBackground()).getColor());
        // The host starts the target at once and passes the extras on.
        ShadowActivity.IntentForResult first = shadowOf(dimmed).getNextStartedActivityForResult();
        assertEquals(142, first.requestCode);
        assertEquals(1, first.intent.getIntExtra("page", 0));

        // A result that asks to keep the host alive makes it start the target again with the
        // result's extras instead of finishing.
        shadowOf(dimmed).receiveResult(first.intent, Activity.RESULT_OK, new Intent().putExtra("page", 2).putExtra("keepActivityAlive", true));
        ShadowActivity.IntentForResult second = shadowOf(dimmed).getNextStartedActivityForResult();
        assertEquals(2, second.intent.getIntExtra("page", 0));
        assertFalse(dimmed.isFinishing());

        // A result without that flag finishes the host and passes its result code on.
        shadowOf(dimmed).receiveResult(second.intent, Activity.RESULT_OK, new Intent());
        assertTrue(dimmed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dimmed).getResultCode());
    }

    /** A page's request for a URL in the main frame. */
    static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        public Uri getUrl() {
            return url;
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
    }
}
