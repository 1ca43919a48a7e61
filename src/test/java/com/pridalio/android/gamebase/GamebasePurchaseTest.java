/*
 * Exercises the purchase API end to end: item lists, buying, ownership queries, the
 * purchase-update broadcast and the uninitialized case. setUp seeds the shared server state and
 * StoreBilling only while the server's product list is empty, then starts GameHost again so that
 * initialize sees the seeded table; later tests reuse that state. Server products and store items
 * share marketItemId values, and the four seeded products differ in whether they are active and
 * whether the store has them, which separates the two list calls. Each call reports into a
 * GameHost.Result that the test reads through await().
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.PaidStore;
import com.cynovio.android.iap.StoreBilling;
import com.pridalio.android.gamebase.GameHost.Result;
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.purchaselistener.ToastIapConsumeListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purchase through Gamebase after initialize and guest login, against the game server's product
 * table and the store stand-in (unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class GamebasePurchaseTest {
    /**
     * An empty configuration, built once and shared by every ownership query.
     */
    private static final PurchasableConfiguration CONFIGURATION = PurchasableConfiguration.newBuilder().build();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Starting first makes GameHost.server available before its state is read.
        activity = GameHost.start();
        // The seeded state outlives a single test, so seeding runs only while the list is empty,
        // and the second start makes the next initialize read the new product table and iapIdMap
        // entry.
        if (GameHost.server.state.products.isEmpty()) {
            GameHost.server.state.app.getJSONObject("iapIdMap").put("GG", "1");
            GameHost.server.state.products.add(product("sword", "item.sword", "Sword", true));
            GameHost.server.state.products.add(product("shield", "item.shield", "Shield", false));
            GameHost.server.state.products.add(product("potion", "item.potion", "Potion", true));
            GameHost.server.state.products.add(product("cape", "item.cape", "Cape", true));
            // Store items carry sequence numbers 1 to 3; item.potion gets no store entry, so
            // potion exists on the server with nothing to buy.
            StoreBilling.putProduct(new StoreBilling.Product(1, "item.sword", IapProductDetails.CONSUMABLE, "sword", 1.5, "USD", true));
            StoreBilling.putProduct(new StoreBilling.Product(2, "item.shield", IapProductDetails.CONSUMABLE, "shield", 2, "USD", true));
            StoreBilling.putProduct(new StoreBilling.Product(3, "item.cape", IapProductDetails.NON_CONSUMABLE, "cape", 3, "USD", true));
            activity = GameHost.start();
        }
    }

    private static JSONObject product(String id, String marketItemId, String name, boolean active) throws Exception {
        return new JSONObject().put("gamebaseProductId", id).put("marketItemId", marketItemId)
                .put("gamebaseProductName", name).put("isActive", active);
    }

    @Test
    public void itemListsJoinServerProductsWithStoreItems() throws Exception {
        Result<List<PurchasableItem>> purchasable = new Result<>();
        // Both list requests are started before either is awaited, so they run at the same time
        // against the same store.
        Gamebase.Purchase.requestItemListPurchasable(activity, purchasable);
        Result<List<PurchasableItem>> console = new Result<>();
        Gamebase.Purchase.requestItemListAtIAPConsole(activity, console);

        // Worked case: the purchasable list keeps sword and cape, which are active on the server
        // and present in the store (two items); the console list also keeps the inactive shield
        // (three); potion appears in neither.
        List<PurchasableItem> items = purchasable.await().data;
        assertEquals(2, items.size());
        assertEquals("sword", items.get(0).getGamebaseProductId());
        assertEquals("Sword", items.get(0).getItemName());
        // The item sequence comes from the store product's first constructor argument, 1 for
        // item.sword.
        assertEquals(1, items.get(0).getItemSeq());
        assertTrue(items.get(0).isActive());
        List<PurchasableItem> all = console.await().data;
        assertEquals(3, all.size());
        assertEquals("shield", all.get(2).getGamebaseProductId());
        assertFalse(all.get(2).isActive());
    }

    @Test
    public void unpaidPurchaseEndsInUserCanceledAndUnknownItemIsNotFound() throws Exception {
        Result<PurchasableReceipt> bought = new Result<>();
        // Without paid mode the store flow does not complete a payment and answers 4002 with no
        // receipt; an ID absent from the server table answers 4006.
        Gamebase.Purchase.requestPurchase(activity, "sword", bought);
        Result<PurchasableReceipt> unknown = new Result<>();
        Gamebase.Purchase.requestPurchase(activity, "nothing", unknown);

        assertEquals(4002, bought.await().code());
        assertNull(bought.data);
        assertEquals(4006, unknown.await().code());
    }

    @Test
    public void secondPurchaseWhileTheStoreFlowRunsAnswers4003() throws Exception {
        Result<PurchasableReceipt> first = new Result<>();
        Result<PurchasableReceipt> second = new Result<>();
        Gamebase.Purchase.requestPurchaseByItemSeq(activity, 1, first);
        Gamebase.Purchase.requestPurchaseByItemSeq(activity, 1, second);
        Thread.sleep(200); // both reach the main thread before it runs either

        // Either request may be the one that runs the store flow, so the codes are sorted before
        // comparing: one ends as the unpaid 4002, the other is refused with 4003.
        int[] codes = {first.await().code(), second.await().code()};
        Arrays.sort(codes);
        assertArrayEquals(new int[]{4002, 4003}, codes);
    }

    @Test
    public void unpaidUserOwnsNothing() throws Exception {
        Result<List<PurchasableReceipt>> notConsumed = new Result<>();
        Gamebase.Purchase.requestItemListOfNotConsumed(activity, CONFIGURATION, notConsumed);
        Result<List<PurchasableReceipt>> activated = new Result<>();
        Gamebase.Purchase.requestActivatedPurchases(activity, CONFIGURATION, activated);
        Result<List<PurchasableSubscriptionStatus>> subscriptions = new Result<>();
        Gamebase.Purchase.requestSubscriptionsStatus(activity, CONFIGURATION, subscriptions);
        Result<PurchasableRetryTransactionResult> retry = new Result<>();
        Gamebase.Purchase.requestRetryTransaction(activity, retry);

        // Each list query must succeed with an empty list rather than an error; the retry only has
        // to finish without an exception.
        for (Result<? extends List<?>> owned : List.of(notConsumed, activated, subscriptions)) {
            assertNull(owned.await().exception);
            assertTrue(owned.data.isEmpty());
        }
        assertNull(retry.await().exception);
    }

    @Test
    public void paidPurchaseIsActivatedWithItsIdsAndNotReportedConsumed() throws Exception {
        List<PurchasableReceipt> consumed = new ArrayList<>();
        // The cast selects the consume-listener overload; the list stays empty only if no consume
        // is reported for the non-consumable cape.
        GamebaseCore.getInstance().getToastIap().addListener((ToastIapConsumeListener) (store, receipt) -> consumed.add(receipt));
        // Paid mode is store-wide state, so the finally block restores unpaid mode for the other
        // tests.
        PaidStore.setPaid(true);
        try {
            Result<PurchasableReceipt> bought = new Result<>();
            // The payload passed with the purchase must come back on the receipt.
            Gamebase.Purchase.requestPurchaseWithPayload(activity, "cape", "dev", bought);
            assertEquals("cape", bought.await().data.getGamebaseProductId());
            assertEquals("dev", bought.data.getPayload());
            Result<List<PurchasableReceipt>> activated = new Result<>();
            Gamebase.Purchase.requestActivatedPurchases(activity, CONFIGURATION, activated);

            // The activated list maps the store item back to both its market ID and its server
            // product ID.
            assertEquals("item.cape", activated.await().data.get(0).getMarketItemId());
            assertEquals("cape", activated.data.get(0).getGamebaseProductId());
            assertTrue(consumed.isEmpty());
        } finally {
            PaidStore.setPaid(false);
        }
    }

    @Test
    public void purchaseUpdateBroadcastBecomesTheEvent() throws Exception {
        List<GamebaseEventMessage> events = new ArrayList<>();
        Gamebase.addEventHandler(events::add);
        // The broadcast is limited to the app's own package, so only this app's receiver gets it.
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(activity.getPackageName());

        activity.sendBroadcast(update);
        GameHost.runMainUntil(() -> !events.isEmpty());
        // With a user logged in, the event data is the JSON array of purchases, empty here; after
        // logout the same broadcast gives empty data instead.
        assertEquals(new GamebaseEventMessage("purchaseUpdated", "[]"), events.get(0));

        // The Result serves only as a callback sink; the wait below watches getUserID instead.
        Gamebase.logout(activity, new Result<>()::onCallback);
        GameHost.runMainUntil(() -> Gamebase.getUserID() == null);
        activity.sendBroadcast(update);
        GameHost.runMainUntil(() -> events.size() == 2);
        assertEquals(new GamebaseEventMessage("purchaseUpdated", ""), events.get(1));
    }

    @Test
    public void notInitializedAnswersError1() throws Exception {
        // Clearing the private toastIap field by reflection leaves the core without its purchase
        // module, and the item list request then answers code 1.
        Field toastIap = GamebaseCore.class.getDeclaredField("toastIap");
        toastIap.setAccessible(true);
        toastIap.set(GamebaseCore.getInstance(), null);

        Result<List<PurchasableItem>> items = new Result<>();
        Gamebase.Purchase.requestItemListPurchasable(activity, items);
        assertEquals(1, items.await().code());
    }
}
