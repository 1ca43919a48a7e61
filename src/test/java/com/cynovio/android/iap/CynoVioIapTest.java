/*
 * Exercises CynoVioIap, the static entry point to the in-app purchase service, under Robolectric
 * with StoreBilling as the store. setUp adds two products (gem, consumable; pass, auto-renewable),
 * sets user-1 and registers a listener that collects purchase updates. tearDown resets the shared
 * static state so that tests don't leak into one another. Each successful query's list is added to
 * answers in the order its callback runs, and tests read them by index. StoreBilling.paid decides
 * whether a purchase flow succeeds or ends as user-canceled.
 */
package com.cynovio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynovio.android.CynoVioSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CynoVioIapTest {
    /**
     * The Activity is built but never started; the calls below only need it as the activity
     * argument.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<IapPurchaseResult> updates = new ArrayList<>();
    /**
     * A single listener object, so the same instance registered in setUp can be unregistered in
     * tearDown.
     */
    private final IapService.PurchasesUpdatedListener listener = updates::addAll;
    private final IapQueryPurchasesParams allStores = IapQueryPurchasesParams.newBuilder().setQueryAllStores(true).build();
    private final List<List<?>> answers = new ArrayList<>();
    /**
     * Both query listeners go through answer, which fails the test on any non-success result, so
     * the tests only need to check the lists.
     */
    private final IapService.PurchasesResponseListener purchases = (result, list) -> answer(result, list);
    private final IapService.SubscriptionsStatusResponseListener subscriptions = (result, list) -> answer(result, list);

    @Before
    public void setUp() {
        StoreBilling.putProduct(new StoreBilling.Product(1, "gem", IapProductDetails.CONSUMABLE, "Gem", 1.99, "USD", true));
        StoreBilling.putProduct(new StoreBilling.Product(2, "pass", IapProductDetails.AUTO_RENEWABLE, "Pass", 4.99, "USD", true));
        CynoVioSdk.setUserId("user-1");
        CynoVioIap.registerPurchasesUpdatedListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // dispose is private and is reached by reflection. Together with the steps below, it
        // undoes what setUp and the tests changed in static state: the service, the listener, the
        // paid flag and the stored purchases.
        Method dispose = CynoVioIap.class.getDeclaredMethod("dispose");
        dispose.setAccessible(true);
        dispose.invoke(null);
        CynoVioIap.unregisterPurchasesUpdatedListener(listener);
        StoreBilling.paid = false;
        StoreBilling.purchases.clear();
    }

    private void initialize(String storeCode) {
        CynoVioIap.initialize(CynoVioIapConfiguration.newBuilder(RuntimeEnvironment.getApplication())
                .setAppKey("app-key").setStoreCode(storeCode).build());
    }

    private static IapPurchaseFlowParams buy(String productId) {
        return IapPurchaseFlowParams.newBuilder().setProductId(productId).build();
    }

    private void answer(IapResult result, List<?> list) {
        assertTrue(result.toJsonPrettyString(), result.isSuccess());
        answers.add(list);
    }

    /**
     * Without initialize, both a query and a purchase flow throw IllegalStateException instead of
     * answering a listener.
     */
    @Test
    public void callsBeforeInitializeThrow() {
        assertThrows(IllegalStateException.class, () -> CynoVioIap.queryProductDetails(activity, (result, list) -> { }));
        assertThrows(IllegalStateException.class, () -> CynoVioIap.launchPurchaseFlow(activity, buy("gem")));
    }

    @Test
    public void initializeThenStoreProductsComeBack() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        assertTrue(CynoVioIap.isInitialized());

        List<IapProductDetails> details = new ArrayList<>();
        CynoVioIap.queryProductDetails(activity, (result, list) -> {
            assertTrue(result.isSuccess());
            details.addAll(list);
        });

        // get() fails the test if gem is missing. Seq 1, CONSUMABLE and 1.99 are the values setUp
        // put in for gem.
        IapProductDetails gem = details.stream().filter(d -> d.getProductId().equals("gem")).findFirst().get();
        assertEquals(1, gem.getProductSeq());
        assertEquals(IapProductDetails.CONSUMABLE, gem.getProductType());
        assertEquals(1.99, gem.getPrice(), 0);
    }

    /**
     * Trace: the gem flow, started while both listeners are registered, gives each of them one
     * USER_CANCELED result because nothing is paid. After one listener is removed, the flow for an
     * unknown id reaches only setUp's listener, with ITEM_UNAVAILABLE. So removedUpdates holds 1
     * result and updates holds 2.
     */
    @Test
    public void unpaidFlowReachesEveryRegisteredListenerAndNoRemovedOne() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        List<IapPurchaseResult> removedUpdates = new ArrayList<>();
        IapService.PurchasesUpdatedListener removed = removedUpdates::addAll;
        CynoVioIap.registerPurchasesUpdatedListener(removed);

        CynoVioIap.launchPurchaseFlow(activity, buy("gem"));
        // Idles the main looper so the first flow's update is delivered while the removed listener
        // is still registered.
        ShadowLooper.idleMainLooper();
        CynoVioIap.unregisterPurchasesUpdatedListener(removed);
        CynoVioIap.launchPurchaseFlow(activity, buy("not-in-store"));
        ShadowLooper.idleMainLooper();

        assertEquals(1, removedUpdates.size());
        assertEquals(2, updates.size());
        assertEquals(IapResult.USER_CANCELED, updates.get(0).getResult().getCode());
        assertNull(updates.get(0).getPurchase());
        assertEquals(IapResult.ITEM_UNAVAILABLE, updates.get(1).getResult().getCode());
    }

    /**
     * Because neither flow was paid, all six query forms succeed with an empty list: consumable,
     * activated and subscription status, each with its default and wider variant.
     */
    @Test
    public void unpaidUserOwnsNothing() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        CynoVioIap.launchPurchaseFlow(activity, buy("gem"));
        CynoVioIap.launchPurchaseFlow(activity, buy("pass"));

        CynoVioIap.queryConsumablePurchases(activity, purchases);
        CynoVioIap.queryConsumablePurchases(activity, allStores, purchases);
        CynoVioIap.queryActivatedPurchases(activity, purchases);
        CynoVioIap.queryActivatedPurchases(activity, allStores, purchases);
        CynoVioIap.querySubscriptionsStatus(activity, subscriptions);
        CynoVioIap.querySubscriptionsStatus(activity, true, subscriptions);

        assertEquals(6, answers.size());
        for (List<?> answer : answers) {
            assertTrue(answer.isEmpty());
        }
    }

    @Test
    public void userIdChangeBroadcastReachesTheService() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        // Keeps the service itself, so the purchase below goes straight to it rather than through
        // CynoVioIap.
        IapService service = CynoVioIap.getService();

        // The user id change is broadcast, and idling the looper delivers it. So the paid purchase
        // that follows carries user-2 rather than setUp's user-1.
        CynoVioSdk.setUserId("user-2");
        ShadowLooper.idleMainLooper();
        StoreBilling.paid = true;
        service.launchPurchaseFlow(activity, buy("gem"));
        ShadowLooper.idleMainLooper();

        assertEquals("user-2", updates.get(0).getPurchase().getUserId());
    }

    @Test
    public void reinitializeDisposesTheOldService() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        IapService old = CynoVioIap.getService();
        // After a second initialize, the first service is replaced and answers
        // SERVICE_DISCONNECTED to a query instead of a product list.
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);

        assertNotSame(old, CynoVioIap.getService());
        List<IapResult> results = new ArrayList<>();
        old.queryProductDetails(activity, (result, list) -> results.add(result));
        assertEquals(IapResult.SERVICE_DISCONNECTED, results.get(0).getCode());
    }

    @Test
    public void paidPurchasesAreListedByKind() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        StoreBilling.paid = true;

        // Payload and developer payload are expected back unchanged on the purchase in the update.
        CynoVioIap.launchPurchaseFlow(activity, IapPurchaseFlowParams.newBuilder()
                .setProductId("gem").setPayload("{\"p\":1}").setDeveloperPayload("dev").build());
        CynoVioIap.launchPurchaseFlow(activity, buy("pass"));
        // answers indexes 0, 1 and 2 belong to these three queries in this order. Gem is the only
        // consumable, pass is the only activated item, and pass's subscription is ACTIVE.
        CynoVioIap.queryConsumablePurchases(activity, allStores, purchases);
        CynoVioIap.queryActivatedPurchases(activity, allStores, purchases);
        CynoVioIap.querySubscriptionsStatus(activity, subscriptions);
        ShadowLooper.idleMainLooper();

        IapPurchase gem = updates.get(0).getPurchase();
        assertTrue(updates.get(0).getResult().isSuccess());
        assertEquals("{\"p\":1}", gem.getPayload());
        assertEquals("dev", gem.getDeveloperPayload());
        assertEquals(gem.getPurchaseToken(), ((IapPurchase) answers.get(0).get(0)).getPurchaseToken());
        assertEquals(1, answers.get(0).size());
        assertEquals("pass", ((IapPurchase) answers.get(1).get(0)).getProductId());
        assertEquals(1, answers.get(1).size());
        assertEquals(IapSubscriptionStatus.ACTIVE, ((IapSubscriptionStatus) answers.get(2).get(0)).getStatusCode());
    }

    /**
     * Two purchases are put straight into the store: user-1's pass on Google Play, dated in the
     * past, and a gem on ONE_STORE. Trace of answers: 0 is an empty default subscription query, 1
     * is the true overload showing EXPIRED, 2 is activated across all stores and is empty, 3 is
     * the default consumable query and is empty, and 4 is consumable across all stores, holding
     * the ONE_STORE gem.
     */
    @Test
    public void expiredAndOtherStorePurchasesOnlyWhenAsked() {
        initialize(IapStoreCode.GOOGLE_PLAY_STORE);
        // The purchase time is set two subscription periods back so that the pass counts as
        // expired.
        long expired = System.currentTimeMillis() - 2 * StoreBilling.SUBSCRIPTION_PERIOD_MILLIS;
        StoreBilling.purchases.add(new StoreBilling.Purchase(IapStoreCode.GOOGLE_PLAY_STORE, "user-1",
                StoreBilling.getProduct("pass"), null, null, expired));
        StoreBilling.purchases.add(new StoreBilling.Purchase(IapStoreCode.ONE_STORE, "user-1",
                StoreBilling.getProduct("gem"), null, null, System.currentTimeMillis()));

        CynoVioIap.querySubscriptionsStatus(activity, subscriptions);
        CynoVioIap.querySubscriptionsStatus(activity, true, subscriptions);
        CynoVioIap.queryActivatedPurchases(activity, allStores, purchases);
        CynoVioIap.queryConsumablePurchases(activity, purchases);
        CynoVioIap.queryConsumablePurchases(activity, allStores, purchases);

        assertTrue(answers.get(0).isEmpty());
        assertEquals(IapSubscriptionStatus.EXPIRED, ((IapSubscriptionStatus) answers.get(1).get(0)).getStatusCode());
        assertTrue(answers.get(2).isEmpty());
        assertTrue(answers.get(3).isEmpty());
        assertEquals(IapStoreCode.ONE_STORE, ((IapPurchase) answers.get(4).get(0)).getStoreCode());
    }
}
