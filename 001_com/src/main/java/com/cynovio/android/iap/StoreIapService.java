/*
 * Answers purchase requests from the store's billing client and gates each request on the
 * connected flag, which startSetup sets and dispose clears. Each request first collects its data
 * and builds its IapResult with connectionResult, then posts both to the listener on the UI
 * thread, so the listener sees the state as it was at call time. The purchase queries share
 * respond and owned. owned picks the current user's purchases, by default only those made through
 * the configured store, and each query filters them by product type and expiry.
 */
package com.cynovio.android.iap;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.util.UiThreadHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The purchase service over the store's billing client ({@link StoreBilling}). Purchases are made
 * for, and listed of, the user id set last. A disposed service answers every request with
 * {@link IapResult#SERVICE_DISCONNECTED}.
 */
final class StoreIapService implements IapService {
    private static final String TAG = "StoreIapService";

    @NonNull
    private final IapConfiguration configuration;
    /**
     * Volatile, so a change made on any thread is seen by the next request. A null id is passed to
     * the billing client unchanged.
     */
    @Nullable
    private volatile String userId;
    /**
     * False until startSetup runs. While it is false, lists stay empty and results carry
     * SERVICE_DISCONNECTED.
     */
    private volatile boolean connected;

    StoreIapService(@NonNull IapConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Override
    public void startSetup(@NonNull SetupFinishedListener listener) {
        IapLog.d(TAG, "Setup for the app key " + configuration.getAppKey() + " in the store "
                + configuration.getStoreCode() + " (" + configuration.getServiceZone() + ").");
        // Setup cannot fail here: it connects at once and reports SUCCESS.
        connected = true;
        IapResult result = new IapResult(IapResult.SUCCESS, "The service is set up.");
        UiThreadHelper.runOnUiThread(() -> listener.onSetupFinished(result));
    }

    @Override
    public void dispose() {
        connected = false;
    }

    @Override
    public void queryProductDetails(@NonNull Activity activity, @NonNull ProductDetailsResponseListener listener) {
        List<IapProductDetails> details = new ArrayList<>();
        // A disconnected service still answers, with an empty list.
        if (connected) {
            for (StoreBilling.Product product : StoreBilling.getProducts()) {
                details.add(new IapProductDetails(product));
            }
        }
        IapResult result = connectionResult();
        UiThreadHelper.runOnUiThread(() -> listener.onProductDetailsResponse(result, details));
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params) {
        // The product is looked up before the checks, but the lookup is used only when the service
        // is connected.
        StoreBilling.Product product = StoreBilling.getProduct(params.getProductId());
        // Starts as SUCCESS when connected and as SERVICE_DISCONNECTED otherwise; the first branch
        // below keeps that value.
        IapResult result = connectionResult();
        IapPurchase purchase = null;
        if (!connected) {
            IapLog.w(TAG, "Purchase flow on a disposed service.");
        } else if (product == null || !product.active) {
            result = new IapResult(IapResult.ITEM_UNAVAILABLE, "The product " + params.getProductId() + " is not on sale.");
        } else {
            StoreBilling.Purchase paid = StoreBilling.purchase(configuration.getStoreCode(), userId, product,
                    params.getPayload(), params.getDeveloperPayload());
            // A null from the billing client means the user did not pay, and the result then
            // carries no purchase.
            if (paid == null) {
                result = new IapResult(IapResult.USER_CANCELED, "The user left the payment unpaid.");
            } else {
                purchase = new IapPurchase(paid);
            }
        }
        // Each flow yields exactly one result, with a null purchase whenever the flow did not end
        // in a payment.
        List<IapPurchaseResult> results = Collections.singletonList(new IapPurchaseResult(result, purchase));
        // The payment screen closes after this call returns, so the result always comes later.
        UiThreadHelper.runOnUiThreadDelayed(() -> configuration.getPurchasesUpdatedListener().onPurchasesUpdated(results), 0);
    }

    @Override
    public void queryConsumablePurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener) {
        queryConsumablePurchases(activity, IapQueryPurchasesParams.newBuilder().build(), listener);
    }

    @Override
    public void queryConsumablePurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params,
                                         @NonNull PurchasesResponseListener listener) {
        // Consumables are listed whatever their expiry time.
        respond(listener, params, purchase -> IapProductDetails.CONSUMABLE.equals(purchase.product.type));
    }

    @Override
    public void queryActivatedPurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener) {
        queryActivatedPurchases(activity, IapQueryPurchasesParams.newBuilder().build(), listener);
    }

    @Override
    public void queryActivatedPurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params,
                                        @NonNull PurchasesResponseListener listener) {
        // One timestamp serves the whole filter: a subscription expiring at 1000 is listed when
        // now is 999 but not when now is 1000.
        long now = System.currentTimeMillis();
        respond(listener, params, purchase -> IapProductDetails.NON_CONSUMABLE.equals(purchase.product.type)
                || (IapProductDetails.AUTO_RENEWABLE.equals(purchase.product.type) && purchase.expiryTime > now));
    }

    @Override
    public void querySubscriptionsStatus(@NonNull Activity activity, boolean includeExpiredSubscriptions,
                                         @NonNull SubscriptionsStatusResponseListener listener) {
        long now = System.currentTimeMillis();
        List<IapSubscriptionStatus> statuses = new ArrayList<>();
        // Always uses the configured store only; this query has no all-stores option.
        for (StoreBilling.Purchase purchase : owned(false)) {
            if (IapProductDetails.AUTO_RENEWABLE.equals(purchase.product.type)
                    && (includeExpiredSubscriptions || purchase.expiryTime > now)) {
                // The status uses the same now, so when includeExpiredSubscriptions is false every
                // entry is ACTIVE.
                statuses.add(new IapSubscriptionStatus(purchase, now));
            }
        }
        IapResult result = connectionResult();
        UiThreadHelper.runOnUiThread(() -> listener.onSubscriptionsStatusResponse(result, statuses));
    }

    private void respond(@NonNull PurchasesResponseListener listener, @NonNull IapQueryPurchasesParams params,
                         @NonNull Predicate<StoreBilling.Purchase> kind) {
        List<IapPurchase> purchases = new ArrayList<>();
        // With isQueryAllStores true, the current user's purchases from every store are listed,
        // for example both GG and ONESTORE.
        for (StoreBilling.Purchase purchase : owned(params.isQueryAllStores())) {
            if (kind.test(purchase)) {
                purchases.add(new IapPurchase(purchase));
            }
        }
        IapResult result = connectionResult();
        UiThreadHelper.runOnUiThread(() -> listener.onPurchasesResponse(result, purchases));
    }

    /** The current user's purchases, made through the configured store unless all stores are asked. */
    @NonNull
    private List<StoreBilling.Purchase> owned(boolean allStores) {
        List<StoreBilling.Purchase> owned = new ArrayList<>();
        if (!connected) {
            return owned;
        }
        // userId is read at call time. TextUtils.equals treats two null store codes as equal, so
        // when no store is configured, a purchase with no store code matches.
        for (StoreBilling.Purchase purchase : StoreBilling.getPurchases(userId)) {
            if (allStores || TextUtils.equals(purchase.storeCode, configuration.getStoreCode())) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    @NonNull
    private IapResult connectionResult() {
        // Builds a new result on each call; both messages are fixed.
        return connected
                ? new IapResult(IapResult.SUCCESS, "Success.")
                : new IapResult(IapResult.SERVICE_DISCONNECTED, "The service is disposed.");
    }
}
