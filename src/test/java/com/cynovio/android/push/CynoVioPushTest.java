/*
 * Tests the CynoVioPush API with StandIns, which sets up push for an app key and user. It covers
 * token registration, query and removal; tenant and user tags; re-registration after a user id
 * change; and the answers given before initialize. Each asynchronous call passes a
 * StandIns.Answer's set method as its callback, then awaits that answer and reads its result and
 * value. Each test uses its own app key and user.
 */
package com.cynovio.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.ServiceZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CynoVioPushTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails with the result's text as the message when registration is not successful; otherwise
     * the value is the TokenInfo.
     */
    private TokenInfo register(CynoVioPushAgreement agreement) throws InterruptedException {
        StandIns.Answer answer = new StandIns.Answer();
        CynoVioPush.registerToken(context, agreement, answer::set);
        assertTrue(answer.await().result.toString(), answer.result.isSuccess());
        return (TokenInfo) answer.value;
    }

    @Test
    public void tokenIsRegisteredQueriedAndUnregistered() throws Exception {
        StandIns.initialize(context, "app-1", "user-1");
        assertTrue(CynoVioPush.isInitialized());

        // Notifications and advertisements are allowed, and night advertisements are left unset;
        // the query below reads them back as true, true and false.
        TokenInfo registered = register(CynoVioPushAgreement.newBuilder(true).setAllowAdvertisements(true).build());
        assertEquals("user-1", registered.getUserId());
        // Registration saves the user id in this private preferences file, and the unregister
        // below removes it again.
        SharedPreferences stored = context.getSharedPreferences("com.cynovio.push.preferences", Context.MODE_PRIVATE);
        assertEquals("user-1", stored.getString("userId", null));

        StandIns.Answer query = new StandIns.Answer();
        CynoVioPush.queryTokenInfo(context, query::set);
        TokenInfo held = (TokenInfo) query.await().value;
        assertEquals(registered.getToken(), held.getToken());
        assertTrue(held.getAgreement().allowNotifications());
        assertTrue(held.getAgreement().allowAdvertisements());
        assertFalse(held.getAgreement().allowNightAdvertisements());
        assertEquals("en", held.getLanguage());

        StandIns.Answer unregister = new StandIns.Answer();
        CynoVioPush.unregisterToken(context, unregister::set);
        // Unregister answers with the token it removed. Afterwards, a query answers
        // TOKEN_NOT_REGISTERED instead of a TokenInfo.
        assertEquals(registered.getToken(), unregister.await().value);
        assertNull(stored.getString("userId", null));
        StandIns.Answer after = new StandIns.Answer();
        CynoVioPush.queryTokenInfo(context, after::set);
        assertEquals(PushResult.TOKEN_NOT_REGISTERED, after.await().result.getCode());
    }

    @Test
    public void tenantAndTagsReachTheServer() throws Exception {
        StandIns.initialize(context, "app-2", "user-2");
        // A tenant set before registering is sent with the token and appears as tenantId in the
        // server's record.
        CynoVioPush.setTenant(new CynoVioPushTenant("tenant-1"));
        TokenInfo token = register(null);
        assertEquals("tenant-1", StandIns.push.getToken("app-2", token.getToken()).getString("tenantId"));

        StandIns.Answer set = new StandIns.Answer();
        // Each tag call answers with the full set after its change: {a,b}; adding c gives {a,b,c};
        // removing a leaves {b,c}, which getUserTag confirms; removing all gives an empty set.
        CynoVioPush.setUserTag(new HashSet<>(Arrays.asList("a", "b")), set::set);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), set.await().value);
        StandIns.Answer add = new StandIns.Answer();
        CynoVioPush.addUserTag(Collections.singleton("c"), add::set);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), add.await().value);
        StandIns.Answer remove = new StandIns.Answer();
        CynoVioPush.removeUserTag(Collections.singleton("a"), remove::set);
        remove.await();
        StandIns.Answer get = new StandIns.Answer();
        CynoVioPush.getUserTag(get::set);
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), get.await().value);
        StandIns.Answer removeAll = new StandIns.Answer();
        CynoVioPush.removeAllTags(removeAll::set);
        assertTrue(((Set<?>) removeAll.await().value).isEmpty());
    }

    @Test
    public void userIdChangeReregistersTheToken() throws Exception {
        StandIns.initialize(context, "app-3", "user-3");
        String token = register(CynoVioPushAgreement.newBuilder(true).build()).getToken();

        // The same token is expected to be registered again under user-4 with its earlier
        // agreement, so notifications stay allowed in the server record.
        CynoVioSdk.setUserId("user-4");

        StandIns.await(() -> "user-4".equals(StandIns.push.getToken("app-3", token).optString("userId")));
        JSONObject record = StandIns.push.getToken("app-3", token);
        assertTrue(record.getJSONObject("agreement").getBoolean("allowNotifications"));
    }

    @Test
    public void callsBeforeInitializeAnswerNotInitializedOnUiThread() throws Exception {
        // Clears the static pushInstance by reflection so that this test starts without a push
        // instance, whatever earlier tests did. The initialize that follows leaves push
        // uninitialized, as isInitialized confirms.
        Field instance = CynoVioPush.class.getDeclaredField("pushInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CynoVioPush.initialize("FCM", CynoVioPushConfiguration.newBuilder(context, "").setServiceZone(ServiceZone.REAL).build());
        assertFalse(CynoVioPush.isInitialized());

        StandIns.Answer register = new StandIns.Answer();
        StandIns.Answer query = new StandIns.Answer();
        StandIns.Answer unregister = new StandIns.Answer();
        StandIns.Answer tags = new StandIns.Answer();
        // The calls are made from a worker thread, so finding every answer on the UI thread shows
        // that callbacks are posted there rather than run in place.
        Thread worker = new Thread(() -> {
            CynoVioPush.registerToken(context, register::set);
            CynoVioPush.queryTokenInfo(context, query::set);
            CynoVioPush.unregisterToken(context, unregister::set);
            CynoVioPush.getUserTag(tags::set);
        });
        worker.start();
        worker.join();
        for (StandIns.Answer answer : new StandIns.Answer[]{register, query, unregister, tags}) {
            // Each of the four calls answers NOT_INITIALIZE with no value instead of throwing.
            assertEquals(PushResult.NOT_INITIALIZE, answer.await().result.getCode());
            assertTrue(answer.onUiThread);
            assertNull(answer.value);
        }
    }
}
