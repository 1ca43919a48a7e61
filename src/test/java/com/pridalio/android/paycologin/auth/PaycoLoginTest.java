/*
 * Exercises the login library's session manager directly, with no SDK in between, against a login
 * server started for each test. A flow starts with a call on the manager, which starts the auth
 * screen from host, and openScreen builds that screen and waits for its first page. The form is
 * then posted straight to the server by submitForm or post, redirect feeds the answer to the
 * screen's WebViewClient, and deliver hands the screen's result to manager.onActivityResult.
 * Listener outcomes collect in results in arrival order. Later tests drive the screen's page
 * helpers: JS dialogs, title, back, store and intent links, SMS codes and the phone number.
 */
package com.pridalio.android.paycologin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.pridalio.android.paycologin.EnvType;
import com.pridalio.android.paycologin.OnLoginListener;
import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.PaycoLoginExtraResult;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;
import com.pridalio.android.paycologin.stub.LoginServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaycoLoginTest {
    /**
     * The client id used in init and registered with the server; walletReply sends it back unless
     * a test overrides it.
     */
    private static final String CLIENT_ID = "client-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaycoLoginSessionManager manager = new PaycoLoginSessionManager();
    /**
     * Listener outcomes in arrival order: a result, an error, or the string "cancel".
     */
    private final List<Object> results = new ArrayList<>();
    private final OnLoginListener listener = new OnLoginListener() {
        public void onLogin(PaycoLoginExtraResult result) { results.add(result); }
        public void onFail(PaycoLoginError error) { results.add(error); }
        public void onCancel() { results.add("cancel"); }
    };
    private LoginServerStub server;
    private Activity host;
    private PaycoLoginAuthWebViewActivity screen;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new LoginServerStub();
        server.addClient(CLIENT_ID, false, PaycoLoginConfig.getAuthAgreementRedirectUri());
        server.addMember("gamer", "secret");
        // "Test Game" is the name the screen's title falls back to, as screenHelpersAnswerThePage
        // checks.
        PaycoLoginConfig.init(app, "GAME", CLIENT_ID, "Test Game", EnvType.REAL, false);
        // Points the library's endpoints at this test's server, after init has set up the
        // configuration.
        UrlManager.setBaseUrl(server.baseUrl());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void webLoginGivesTheTokenToTheListener() throws Exception {
        manager.login(host, listener);
        // The request code is kept so the screen's result is handed back under the same code.
        int requestCode = openScreen();
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/oauth/login", page.getPath());

        // Posts the form, then gives the redirect to the screen, which finishes once its token
        // request is done.
        redirect(submitForm(page, page.getQueryParameter("state"), "gamer", "secret"));
        deliver(requestCode);

        PaycoLoginExtraResult result = (PaycoLoginExtraResult) results.get(0);
        assertEquals(manager.getAccessToken(), result.getAccessToken());
        assertFalse(result.getAccessToken().isEmpty());
        assertFalse(result.getRefreshToken().isEmpty());
        assertEquals(3600, result.getExpiresIn());
    }

    @Test
    public void failedRedirectsFailAndCloseCancels() throws Exception {
        // Three failed redirects: a wrong password, a state other than the page's, and a code the
        // server never issued; each must end in an error.
        for (int i = 0; i < 3; i++) {
            manager.login(host, listener);
            int requestCode = openScreen();
            Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
            String state = page.getQueryParameter("state");
            redirect(i == 0 ? submitForm(page, state, "gamer", "nope")
                    : i == 1 ? submitForm(page, "other", "gamer", "secret")
                    : PaycoLoginConfig.getAuthRedirectUri() + "?code=unknown&state=" + state);
            deliver(requestCode);
            // Removing each outcome keeps index 0 free for the next case.
            assertTrue("case " + i, results.remove(0) instanceof PaycoLoginError);
        }

        manager.login(host, listener);
        int requestCode = openScreen();
        // A load error on the first page shows a dialog; its positive button closes the screen,
        // which reports a cancel.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no host", shadowOf(webView).getLastLoadedUrl());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        deliver(requestCode);
        assertEquals("cancel", results.remove(0));

        manager.login(host, listener);
        requestCode = openScreen();
        // Child 2 of the title menu closes the screen, which also reports a cancel.
        clickTitleButton(2);
        assertTrue(screen.isFinishing());
        deliver(requestCode);
        assertEquals("cancel", results.remove(0));
        // After only failed and cancelled logins, the manager holds no token.
        assertEquals("", manager.getAccessToken());
    }

    @Test
    public void joinThenProfileAndLogout() throws Exception {
        // join runs like login but opens the join page; the new member exists once the form is
        // posted.
        manager.join(host, listener);
        int requestCode = openScreen();
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/oauth/join", page.getPath());
        redirect(submitForm(page, page.getQueryParameter("state"), "newcomer", "pw"));
        deliver(requestCode);
        String token = ((PaycoLoginExtraResult) results.remove(0)).getAccessToken();
        assertEquals(token, manager.getAccessToken());

        List<Object> answers = new ArrayList<>();
        OnMemberProfileListener profileListener = new OnMemberProfileListener() {
            public void onMemberProfile(java.util.Hashtable<String, Object> profile) { answers.add(profile.get("id")); }
            public void onFail(PaycoLoginError error) { answers.add(error); }
        };
        // The profile is fetched with the fresh token, and the answer arrives on the listener,
        // hence the wait.
        manager.getMemberProfile(CLIENT_ID, token, profileListener);
        await(() -> !answers.isEmpty());
        assertEquals("newcomer", answers.remove(0));

        manager.logout(new OnLogoutListener() {
            public void onLogout() { answers.add("logout"); }
            public void onFail(PaycoLoginError error) { answers.add(error); }
        });
        await(() -> !answers.isEmpty());
        assertEquals("logout", answers.remove(0));
        // Logout also clears the token the manager holds.
        assertEquals("", manager.getAccessToken());

        // The same token no longer gets a profile after logout.
        manager.getMemberProfile(CLIENT_ID, token, profileListener);
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0) instanceof PaycoLoginError);
    }

    @Test
    public void oneTimeCodeLoginGoesThroughTheTermsAgreement() throws Exception {
        // A wallet reply whose clientId differs from the configured one must fail.
        Intent mismatched = walletReply(server.issueOnetimeCode("gamer")).putExtra("clientId", "other");
        manager.login(host, listener);
        // Answers the manager as if the wallet had returned with success, using the request and
        // result codes built from the offsets.
        manager.onActivityResult(host, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode(),
                AuthCallbackResultCodeOffset.ONETIME_SUCCESS.toResultCode(), mismatched);
        await(() -> !results.isEmpty());
        assertTrue(results.remove(0) instanceof PaycoLoginError);

        manager.onActivityResult(host, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode(),
                AuthCallbackResultCodeOffset.ONETIME_SUCCESS.toResultCode(), walletReply(server.issueOnetimeCode("gamer")));
        // With a valid code the library goes on to open the terms-agreement screen instead of
        // finishing the login at once.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        int requestCode = openScreen();
        // The agreement screen has its own request code, which deliver must pass back.
        assertEquals(AuthCallbackRequestCodeOffset.AGREEMENT.toRequestCode(), requestCode);
        Uri terms = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/oauth/terms", terms.getPath());

        // Agreeing posts the page's provision token to the server, and the redirect carries the
        // screen's result.
        redirect(post("/oauth/terms", "provisionToken=" + terms.getQueryParameter("provisionToken")));
        // The screen returns the provision token info, which the manager then turns into a login.
        assertTrue(shadowOf(screen).getResultIntent().getSerializableExtra("provisionTokenInfo") instanceof ProvisionTokenInfo);
        deliver(requestCode);
        await(() -> !results.isEmpty());

        PaycoLoginExtraResult result = (PaycoLoginExtraResult) results.get(0);
        assertEquals(manager.getAccessToken(), result.getAccessToken());
        // This path brings no extra info with the token.
        assertTrue(result.getExtraInfo().isEmpty());
    }

    @Test
    public void screenHelpersAnswerThePage() throws Exception {
        manager.login(host, listener);
        openScreen();

        List<JsResult> answered = new ArrayList<>();
        // Each JsResult reports into answered when it is confirmed or cancelled.
        JsResult alert = new JsResult(answered::add);
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Saved", alert);
        // Confirming the alert sets the result to true and reports once.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        assertEquals(1, answered.size());
        JsResult confirm = new JsResult(answered::add);
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Leave?", confirm);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Titles are trimmed, and the library's own error title is replaced by the app name given
        // to init.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, " Sign in ");
        assertEquals("Sign in", titleText());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, app.getString(R.string.com_pridalio_android_paycologin_webview_error));
        assertEquals("Test Game", titleText());

        // Title button 0 goes back while history exists, without closing the screen.
        shadowOf(webView).setCanGoBack(true);
        clickTitleButton(0);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        // A finished page whose URL carries isBackButton=false clears the history.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl() + "/done?isBackButton=false");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // market and intent links are started from the application context, hence shadowOf(app)
        // here.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.wallet");
        assertEquals("market://details?id=com.example.wallet", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=wallet;package=com.example.wallet;end");
        assertEquals("com.example.wallet", shadowOf(app).getNextStartedActivity().getPackage());

        // A broadcast SMS whose text holds a six-digit code in brackets makes the screen call the
        // page's fillSmsInfo with that code.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("15000000", "[PAYCO] Your code is [123456]")});
        app.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:fillSmsInfo(\"0\", \"123456\");", shadowOf(webView).getLastLoadedUrl());

        // With the permission and a line number, a login-server page asking for the number gets it
        // in international form: 010-1234-5678 becomes +821012345678.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234-5678");
        // A login-server page is loaded first, since only such pages get the number, as the next
        // test shows.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/oauth/login");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PaycoLoginConstants.AUTH_SMS_INFO_BY_PHONE_NUMBER
                + "?" + PaycoLoginConstants.AUTH_SMS_INFO_CALLBACK_KEY + "=setPhone");
        assertEquals("javascript:setPhone(\"0\", \"+821012345678\");", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyLoginServerPagesGetThePhoneNumber() {
        manager.login(host, listener);
        openScreen();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("010-1234-5678");
        // Here the last page is on another host, so the phone request is ignored and that page
        // stays the last loaded URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/page");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PaycoLoginConstants.AUTH_SMS_INFO_BY_PHONE_NUMBER
                + "?" + PaycoLoginConstants.AUTH_SMS_INFO_CALLBACK_KEY + "=fillPhone");
        assertEquals("https://other.example/page", shadowOf(webView).getLastLoadedUrl());
    }

    /** Opens the auth screen the library started and waits for its page; returns the request code. */
    private int openScreen() {
        // Takes the intent off the queue, so each call picks up the screen started since the
        // previous one.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        screen = Robolectric.buildActivity(PaycoLoginAuthWebViewActivity.class, started.intent).setup().get();
        webView = screen.findViewById(R.id.com_pridalio_android_paycologin_auth_webview);
        // The first page load may come after setup, so it is awaited.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return started.requestCode;
    }

    /** The page's part: the WebView is sent to the URL, and any token request it starts is awaited. */
    private void redirect(String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        await(screen::isFinishing);
    }

    /** The host's part: it hands the screen's result to the session manager. */
    private void deliver(int requestCode) {
        // Passes on whatever result the screen set, a cancel included.
        manager.onActivityResult(host, requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void click(int button) {
        // The latest dialog is the one the screen just showed; idling runs the button's handler.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void clickTitleButton(int index) {
        ((android.view.ViewGroup) screen.findViewById(R.id.com_pridalio_android_paycologin_title_menu_view)).getChildAt(index).performClick();
    }

    private String titleText() {
        // Child 1 of the title menu holds the title text.
        return ((TextView) ((android.view.ViewGroup) screen.findViewById(R.id.com_pridalio_android_paycologin_title_menu_view)).getChildAt(1)).getText().toString();
    }

    /** The login or join form as the member submits it; returns where the page sends the WebView. */
    private String submitForm(Uri page, String state, String id, String password) throws Exception {
        // redirect_uri is URL-encoded because it is a URL inside the form; state is a parameter so
        // a test can send a wrong one.
        return post(page.getPath(), "client_id=" + page.getQueryParameter("client_id")
                + "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")
                + "&state=" + state + "&id=" + id + "&password=" + password);
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Redirects are not followed, so the Location header can be returned.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Every form post here must be answered with a redirect.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** What the wallet app sends back with a one-time code. */
    private Intent walletReply(String onetimeCode) {
        // Extras as the wallet sends them; a clientId other than the configured one makes the
        // login fail.
        return new Intent().putExtra("onetimeCode", onetimeCode).putExtra("id", "gamer").putExtra("clientId", CLIENT_ID)
                .putExtra("clientPackageName", app.getPackageName()).putExtra("appName", "Test Game");
    }

    /** A received SMS in the GSM deliver format, text in UCS-2. */
    private static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender's digit count, 8 for "15000000", not its byte length.
        pdu.write(from.length());
        pdu.write(0x81);
        // Packs two digits per byte with the second in the high nibble, so "15" becomes 0x51; an
        // odd last digit is paired with 0xF.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0});
        // UCS-2 here is the UTF-16BE bytes, two per character; the length byte counts bytes, 58
        // for the 29-character message, so the text must stay within 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private static void await(BooleanSupplier condition) {
        // Up to 500 rounds of 20 ms, about 10 seconds, checking after each idle.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
