/*
 * Declares the purchase service contract: setup, product and purchase queries, the purchase flow
 * and disposal. No method returns its result. Query results go to the listener passed with the
 * call, and purchase flow results go to the listener held in the service's configuration.
 */
package com.cynovio.android.iap;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * A store's purchase service. Every result reaches its listener on the UI thread.
 */
public interface IapService {
    /**
     * Affects later purchases and queries: StoreIapService buys for, and lists the purchases of,
     * the id set last.
     */
    void setUserId(@Nullable String userId);

    /**
     * In StoreIapService, every request answers SERVICE_DISCONNECTED until setup has run, and
     * calling setup after dispose connects the service again.
     */
    void startSetup(@NonNull SetupFinishedListener listener);

    void dispose();

    void queryProductDetails(@NonNull Activity activity, @NonNull ProductDetailsResponseListener listener);

    /**
     * The result reaches the configuration's {@link PurchasesUpdatedListener}.
     */
    void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params);

    /**
     * This overload asks only the configured store.
     */
    void queryConsumablePurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener);

    void queryConsumablePurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params, @NonNull PurchasesResponseListener listener);

    /**
     * Activated purchases are the non-consumables plus the subscriptions that have not yet
     * expired.
     */
    void queryActivatedPurchases(@NonNull Activity activity, @NonNull PurchasesResponseListener listener);

    void queryActivatedPurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params, @NonNull PurchasesResponseListener listener);

    /**
     * When includeExpiredSubscriptions is false, only subscriptions still running are listed.
     */
    void querySubscriptionsStatus(@NonNull Activity activity, boolean includeExpiredSubscriptions, @NonNull SubscriptionsStatusResponseListener listener);

    interface PurchasesUpdatedListener {
        void onPurchasesUpdated(@NonNull List<IapPurchaseResult> purchaseResults);
    }

    interface SetupFinishedListener {
        void onSetupFinished(@NonNull IapResult result);
    }

    interface ProductDetailsResponseListener {
        void onProductDetailsResponse(@NonNull IapResult result, @NonNull List<IapProductDetails> productDetailsList);
    }

    interface PurchasesResponseListener {
        void onPurchasesResponse(@NonNull IapResult result, @NonNull List<IapPurchase> purchases);
    }

    interface SubscriptionsStatusResponseListener {
        void onSubscriptionsStatusResponse(@NonNull IapResult result, @NonNull List<IapSubscriptionStatus> subscriptionsStatus);
    }
}
