/*
 * Runs the account flows a game calls through Gamebase on top of AuthTestBase. It starts calls
 * with start or await, waits for error-only calls with awaitDone, and inspects or edits
 * server.state directly. WeiboOAuthService.signInNextAs sets the uid for the next weibo sign-in.
 * The mappingConflict helper uses this to give another member the same weibo uid and to return the
 * ForcingMappingTicket from the refused mapping. Several tests chain login, logout, initialize and
 * freshInstall to act out restarts and reinstalls. Each failure is checked by its numeric error
 * code.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.standin.WeiboOAuthService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Guest and credential login, token login, logout, withdraw, mappings, transfer account,
 * temporary withdrawal and ban, as a game calls them through Gamebase.
 */
public class GamebaseAuthTest extends AuthTestBase {

    private AuthToken login(String provider) throws InterruptedException {
        // The additional info is null. Any error fails the test here, so callers get a token.
        Result<AuthToken> result = await(cb -> Gamebase.login(activity, provider, null, cb));
        assertNull(result.error);
        return result.data;
    }

    /** A credential that the game got from the Weibo SDK itself. */
    private static Map<String, Object> weiboCredential(String uid) {
        // The uid is set first, so the access token fetched below belongs to that uid.
        WeiboOAuthService.signInNextAs(uid);
        Map<String, Object> credential = new HashMap<>();
        credential.put("provider_name", "weibo");
        credential.put("access_token", ((com.sina.weibo.sdk.auth.Oauth2AccessToken) WeiboOAuthService.authorize()).getAccessToken());
        return credential;
    }

    private void logout() throws InterruptedException {
        // awaitDone returns null on success, so a failed logout fails the test.
        assertNull(awaitDone(cb -> Gamebase.logout(activity, cb)));
    }

    /** Another member holds the Weibo account uid; the guest member tries to map it. */
    private ForcingMappingTicket mappingConflict(String uid) throws InterruptedException {
        // Needs a logged-in user, because the logout is asserted to succeed. Logging in with the
        // credential makes another member own this weibo uid.
        logout();
        String otherUserId = await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.loginWithCredential(activity, weiboCredential(uid), cb)).data.getUserId();
        logout();
        // A guest login after logout gives the same user as before;
        // logoutEndsTheSessionAndWithdrawDeletesTheUser expects the same.
        login("guest");
        WeiboOAuthService.signInNextAs(uid);
        // The same uid is set up for the next sign-in, so this mapping hits the account that the
        // other member holds.
        Result<AuthToken> conflict = await(cb -> Gamebase.addMapping(activity, "weibo", null, cb));
        assertEquals(3302, conflict.error.getCode());
        // The ticket is rebuilt from the 3302 error and carries the other member's user id and the
        // key used for the forced mapping.
        ForcingMappingTicket ticket = ForcingMappingTicket.from(conflict.error);
        assertEquals(otherUserId, ticket.mappedUserId);
        return ticket;
    }

    @Test
    public void guestLoginGivesTokenAndAuthStateAndASecondLoginIsRefused() throws Exception {
        AuthToken token = login("guest");

        assertNotNull(token.getUserId());
        assertEquals(token.getUserId(), Gamebase.getUserID());
        assertEquals(token.getAccessToken(), Gamebase.getAccessToken());
        assertEquals("guest", Gamebase.getLastLoggedInProvider());
        assertEquals(Arrays.asList("guest"), Gamebase.getAuthMappingList());
        // The cast sets the type argument of the generic await. A second login while logged in is
        // expected to give code 3201.
        assertEquals(3201, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.login(activity, "guest", null, cb)).error.getCode());
    }

    @Test
    public void loginDuringAnotherLoginGives3010() throws Exception {
        // The first login is started without waiting, so the second one arrives while the first is
        // still in progress.
        Result<AuthToken> first = start(cb -> Gamebase.login(activity, "guest", null, cb));
        Result<AuthToken> second = await(cb -> Gamebase.login(activity, "guest", null, cb));
        // After the second call gives 3010, this waits for the first call's callback, which is
        // expected to log in the user.
        runMainUntil(() -> first.data != null || first.error != null);

        assertEquals(3010, second.error.getCode());
        assertEquals(first.data.getUserId(), Gamebase.getUserID());
    }

    @Test
    public void storedTokenLogsTheSameUserInAfterARestart() throws Exception {
        String userId = login("guest").getUserId();
        // Initializing again acts out a restart. The user is no longer logged in, but the
        // last-provider login below still gets the same user.
        initialize();
        assertNull(Gamebase.getUserID());

        Result<AuthToken> result = await(cb -> Gamebase.loginForLastLoggedInProvider(activity, cb));

        assertEquals(userId, result.data.getUserId());
        logout();
        // After an explicit logout the last-provider login gives code 3102. After freshInstall
        // clears the stored preferences it gives 3103.
        assertEquals(3102, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.loginForLastLoggedInProvider(activity, cb)).error.getCode());
        freshInstall();
        initialize();
        assertEquals(3103, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.loginForLastLoggedInProvider(activity, cb)).error.getCode());
    }

    @Test
    public void credentialLoginAndTicketLoginLogInTheIdPAccountsMember() throws Exception {
        // mappingConflict begins with a logout, so a guest must be logged in first.
        login("guest");
        ForcingMappingTicket ticket = mappingConflict("weibo-ticket");

        // The ticket logs in the member that holds the weibo account, and the last provider
        // becomes weibo.
        Result<AuthToken> result = await(cb -> Gamebase.loginWithTicket(activity, ticket, cb));

        assertEquals(ticket.mappedUserId, result.data.getUserId());
        assertEquals("weibo", Gamebase.getLastLoggedInProvider());
    }

    @Test
    public void logoutEndsTheSessionAndWithdrawDeletesTheUser() throws Exception {
        AuthToken token = login("guest");

        logout();
        assertNull(Gamebase.getUserID());
        // The server's token map no longer holds the old access token.
        assertFalse(server.state.tokens.containsKey(token.getAccessToken()));
        ShadowLooper.idleMainLooper();
        // Idling the looper first lets queued UI work run. The content view must then have no
        // children left.
        assertEquals("views the loading indicators left", 0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(token.getUserId(), login("guest").getUserId());

        // After withdraw, the next guest login must give a new user id.
        assertNull(awaitDone(cb -> Gamebase.withdraw(activity, cb)));
        assertNull(Gamebase.getUserID());
        assertNotEquals(token.getUserId(), login("guest").getUserId());
    }

    @Test
    public void mappingListFollowsAddAndRemove() throws Exception {
        login("guest");
        WeiboOAuthService.signInNextAs("weibo-map");

        // The key list is sorted because its order is not what is checked. sorted sorts the list
        // it is given in place.
        assertEquals(Arrays.asList("guest", "weibo"), sorted(await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.addMapping(activity, "weibo", null, cb)).data.getAuthMappingInfoKeyList()));
        assertEquals(Arrays.asList("guest", "weibo"), sorted(Gamebase.getAuthMappingList()));
        assertNull(awaitDone(cb -> Gamebase.removeMapping(activity, "weibo", cb)));
        assertEquals(Arrays.asList("guest"), Gamebase.getAuthMappingList());
        // After the mapping is removed, the same uid can be mapped again with a credential.
        assertNull(await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.addMappingWithCredential(activity, weiboCredential("weibo-map"), cb)).error);
        assertEquals(Arrays.asList("guest", "weibo"), sorted(Gamebase.getAuthMappingList()));
    }

    private static java.util.List<String> sorted(java.util.List<String> list) {
        // null sorts by natural String order. The list passed in is changed and returned.
        list.sort(null);
        return list;
    }

    /**
     * Gives the three forced-mapping calls one shape, so the loop below can run them in turn.
     */
    private interface ForcedMapping {
        void call(String uid, ForcingMappingTicket ticket, GamebaseDataCallback<AuthToken> callback);
    }

    @Test
    public void forcedMappingMovesTheAccountInEachForm() throws Exception {
        login("guest");
        // LinkedHashMap keeps the insertion order ticket, idp, credential, which fixes the order
        // the forms run in.
        Map<String, ForcedMapping> forms = new LinkedHashMap<>();
        forms.put("ticket", (uid, ticket, cb) -> Gamebase.addMappingForciblyWithTicket(activity, ticket, cb));
        forms.put("idp", (uid, ticket, cb) -> {
            // The IdP form signs in again, so the uid must be set up for the next sign-in first.
            // The ticket supplies only the forcing key.
            WeiboOAuthService.signInNextAs(uid);
            Gamebase.addMappingForcibly(activity, "weibo", ticket.forcingMappingKey, null, cb);
        });
        forms.put("credential", (uid, ticket, cb) -> Gamebase.addMappingForciblyWithCredential(activity, weiboCredential(uid), ticket.forcingMappingKey, cb));
        for (Map.Entry<String, ForcedMapping> form : forms.entrySet()) {
            // Each form uses its own uid, for example "weibo-forced-ticket", so each round's
            // conflict starts from a weibo account nobody has mapped yet.
            String uid = "weibo-forced-" + form.getKey();
            ForcingMappingTicket ticket = mappingConflict(uid);

            Result<AuthToken> result = await(cb -> form.getValue().call(uid, ticket, cb));

            // The form key is the assertion message, so a failure names the form that broke.
            assertNull(form.getKey(), result.error);
            assertTrue(form.getKey(), Gamebase.getAuthMappingList().contains("weibo"));
            // Removing weibo leaves the guest with only its guest mapping before the next form
            // runs.
            assertNull(awaitDone(cb -> Gamebase.removeMapping(activity, "weibo", cb)));
        }
    }

    @Test
    public void mappingTheLastLoggedInIdPAfterAConflictStillCallsBack() throws Exception {
        login("guest");
        mappingConflict("weibo-skip");

        // await returns only if the callback fires. Mapping "guest" after the conflict is expected
        // to give code 3305.
        assertEquals(3305, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.addMapping(activity, "guest", null, cb)).error.getCode());
    }

    @Test
    public void transferAccountLogsTheSameUserInOnAFreshInstall() throws Exception {
        String userId = login("guest").getUserId();
        TransferAccountInfo issued = await((GamebaseDataCallback<TransferAccountInfo> cb) -> Gamebase.issueTransferAccount(cb)).data;
        assertEquals(issued.getId(), await((GamebaseDataCallback<TransferAccountInfo> cb) -> Gamebase.queryTransferAccount(cb)).data.getId());
        // Manual renewal with a null id and a new password keeps the same id, and the password
        // changes.
        TransferAccountInfo renewed = await((GamebaseDataCallback<TransferAccountInfo> cb) -> Gamebase.renewTransferAccount(
                TransferAccountRenewConfiguration.newManualRenewConfiguration(null, "new-password"), cb)).data;
        assertEquals(issued.getId(), renewed.getId());

        freshInstall();
        initialize();
        // After a reinstall the issued password is refused with 3044, because renewal replaced it.
        // The new password logs in the same user.
        assertEquals(3044, await((GamebaseDataCallback<AuthToken> cb) -> Gamebase.transferAccountWithIdPLogin(issued.getId(), issued.getPassword(), cb)).error.getCode());
        Result<AuthToken> result = await(cb -> Gamebase.transferAccountWithIdPLogin(issued.getId(), "new-password", cb));

        assertEquals(userId, result.data.getUserId());
        assertEquals("guest", Gamebase.getLastLoggedInProvider());
    }

    @Test
    public void loginInTheGracePeriodCarriesTheTemporaryWithdrawal() throws Exception {
        login("guest");
        TemporaryWithdrawalInfo info = await((GamebaseDataCallback<TemporaryWithdrawalInfo> cb) -> Gamebase.TemporaryWithdrawal.requestWithdrawal(cb)).data;
        assertTrue(info.getGracePeriodDate() > System.currentTimeMillis());
        // A second withdrawal request while one is pending gives 3602.
        assertEquals(3602, await((GamebaseDataCallback<TemporaryWithdrawalInfo> cb) -> Gamebase.TemporaryWithdrawal.requestWithdrawal(cb)).error.getCode());

        logout();
        // Logging in during the grace period gives back the same grace period date.
        assertEquals(info.getGracePeriodDate(), login("guest").getTemporaryWithdrawalInfo().getGracePeriodDate());
        assertNull(awaitDone(Gamebase.TemporaryWithdrawal::cancelWithdrawal));
        // A second cancel after a successful one gives 3603.
        assertEquals(3603, awaitDone(Gamebase.TemporaryWithdrawal::cancelWithdrawal).getCode());
    }

    @Test
    public void bannedLoginShowsThePopupAndDetailPageThenFails() throws Exception {
        String userId = login("guest").getUserId();
        logout();
        long begin = System.currentTimeMillis();
        // One week in milliseconds: 7 * 24 * 3600000 = 604800000 added to begin.
        long end = begin + 7 * 24 * 3600_000L;
        // The ban is written straight into the server state. The finally block removes it so later
        // tests that share the static server can log in.
        server.state.bans.put(userId, new JSONObject().put("banType", "TEMPORARY").put("beginDate", begin).put("endDate", end)
                .put("message", "Banned for a week.").put("csInfo", "help@example.com"));
        try {
            // Started without waiting, because the callback only arrives after the popup and the
            // detail page have been handled.
            Result<AuthToken> result = start(cb -> Gamebase.login(activity, "guest", null, cb));
            runMainUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            // Pressing the positive button is expected to start the detail page for a result. The
            // intent is read back below.
            popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
            WebViewActivity pageActivity = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
            WebView webView = pageActivity.findViewById(com.pridalio.android.gamebase.base.R.id.webview);
            ShadowWebView shadowWebView = shadowOf(webView);
            // Acts as the page navigating to the gamebase scheme URL. The client is expected to
            // answer by evaluating JavaScript that carries the ban info.
            shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request("gamebase://getBanInfo?callback=showBanInfo"));
            String shown = shadowWebView.getLastEvaluatedJavascript();
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            // The period must appear as begin and end in the default locale's medium date format,
            // joined by " ~ " and quoted.
            assertTrue(shown, shown.contains(userId) && shown.contains("\"" + format.format(begin) + " ~ " + format.format(end) + "\""));
            // No error has arrived yet, because the login ends only when the page is closed.
            assertNull(result.error);

            // Returning the page's result completes the login with error code 7 and leaves the ban
            // info recorded for the user.
            Gamebase.onActivityResult(page.requestCode, android.app.Activity.RESULT_OK, null);
            runMainUntil(() -> result.error != null);
            assertEquals(7, result.error.getCode());
            assertEquals(userId, Gamebase.getBanInfo().userId);
        } finally {
            server.state.bans.remove(userId);
        }
    }

    @Test
    public void heartbeatStopsAfterLogout() throws Exception {
        login("guest");
        // The private heartbeat field is read by reflection. It is expected to be non-null while
        // logged in and null after logout.
        java.lang.reflect.Field heartbeat = SessionManager.class.getDeclaredField("heartbeat");
        heartbeat.setAccessible(true);
        assertNotNull(heartbeat.get(SessionManager.getInstance()));

        logout();
        assertNull(heartbeat.get(SessionManager.getInstance()));
    }
}
