package com.cynovio.android.iap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.CynoVioSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * NHN Cloud In-app purchase service management class.
 *
 * <ul>
 *     <li>{@link #initialize(CynoVioIapConfiguration)} : The initialization process for using the purchase service.</li>
 *     <li>{@link #launchPurchaseFlow(Activity, IapPurchaseFlowParams)} : Start a purchase process.</li>
 *     <li>{@link #querySubscriptionsStatus(Activity, IapService.SubscriptionsStatusResponseListener)} : Request the subscription status information.</li>
 * </ul>
 */
public class CynoVioIap {
    private static final String TAG = "CynoVioIap";

    @Nullable
    private static IapService service;
    @Nullable
    private static Context context;
    private static boolean initialized;

    @NonNull
    private static final List<IapService.PurchasesUpdatedListener> purchasesUpdatedListeners = new ArrayList<>();
    @NonNull
    private static final IapService.PurchasesUpdatedListener purchasesUpdatedListener = new IapService.PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull List<IapPurchaseResult> purchaseResults) {
            // The lock is held while each listener runs, so a listener that registers or
            // unregisters from inside onPurchasesUpdated changes the list during iteration, and
            // ArrayList then throws ConcurrentModificationException. Listeners must not do this.
            synchronized (purchasesUpdatedListeners) {
                for (IapService.PurchasesUpdatedListener listener : purchasesUpdatedListeners) {
                    listener.onPurchasesUpdated(purchaseResults);
                }
            }
        }
    };
    @NonNull
    private static final BroadcastReceiver userIdChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IapLog.i(TAG, "User id changed.");
            // This is the same monitor as the static synchronized methods, so the update cannot
            // interleave with initialize or dispose replacing the service field.
            synchronized (CynoVioIap.class) {
                if (service != null) {
                    service.setUserId(CynoVioSdk.getUserId());
                }
            }
        }
    };

    /**
     * Performs the initialization to use the In-app purchase.
     *
     * @param configuration A configuration to use In-app purchases.
     */
    @UiThread
    public static synchronized void initialize(@NonNull CynoVioIapConfiguration configuration) {
        IapLog.i(TAG, "Initialize the NHN Cloud In-app purchase service.");
        IapLog.d(TAG, configuration.toString());

        // Calling initialize again replaces the service. The old one is disposed and its receiver
        // unregistered first, so the receiver is never registered twice.
        if (service != null) {
            IapLog.w(TAG, "Service is already valid.");
            dispose();
        }

        // Assigned only after dispose, so dispose unregisters the receiver from the previous
        // context rather than the new one.
        context = configuration.getContext();

        IapConfiguration serviceConfiguration = IapConfiguration.newBuilder(configuration.getContext())
                .setAppKey(configuration.getAppKey())
                .setStoreCode(configuration.getStoreCode())
                .setServiceZone(configuration.getServiceZone())
                .setPurchasesUpdatedListener(purchasesUpdatedListener)
                .build();

        service = IapServices.newService(serviceConfiguration);
        // Seeds the current SDK user id before setup starts. Later changes arrive through
        // userIdChangedReceiver and are also picked up in getService.
        service.setUserId(CynoVioSdk.getUserId());

        IntentFilter filter = new IntentFilter(CynoVioSdk.ACTION_USER_ID_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(userIdChangedReceiver, filter);

        service.startSetup(new IapService.SetupFinishedListener() {
            @Override
            public void onSetupFinished(@NonNull IapResult result) {
                if (result.isSuccess()) {
                    IapLog.d(TAG, "In-app purchase service setup process successful.");
                } else {
                    IapLog.e(TAG, "Failed to setup in-app purchase service: " + result.toJsonPrettyString());
                }
            }
        });

        // Set even if setup later fails, since the setup callback only logs its result. Nothing
        // resets it to false, so this reports that initialize was called, not that the service is
        // usable.
        initialized = true;
    }

    /**
     * Returns whether the initialization to use the In-app purchase is complete.
     *
     * @return Whether the initialization is complete.
     * @see #initialize(CynoVioIapConfiguration)
     */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Dispose the In-app purchase service.
     */
    @UiThread
    private static synchronized void dispose() {
        IapLog.i(TAG, "Dispose the In-app purchase service.");

        // Null only before the first initialize. dispose is reached only when a service exists, so
        // context is set by then.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(userIdChangedReceiver);
        }

        if (service != null) {
            service.dispose();
            // Cleared so getService throws instead of handing out a disposed service.
            service = null;
        }
    }

    /**
     * Register a {@link IapService.PurchasesUpdatedListener}.
     *
     * @param listener The {@link IapService.PurchasesUpdatedListener} to register.
     */
    public static void registerPurchasesUpdatedListener(@NonNull IapService.PurchasesUpdatedListener listener) {
        // Uses the list's own lock rather than the class monitor, so registering does not wait on
        // service calls. The list allows duplicates, so a listener added twice is notified twice.
        synchronized (purchasesUpdatedListeners) {
            purchasesUpdatedListeners.add(listener);
        }
    }

    /**
     * Unregister a {@link IapService.PurchasesUpdatedListener}.
     *
     * @param listener The {@link IapService.PurchasesUpdatedListener} to unregister.
     */
    public static void unregisterPurchasesUpdatedListener(@NonNull IapService.PurchasesUpdatedListener listener) {
        synchronized (purchasesUpdatedListeners) {
            // Removes one occurrence only. A listener that was added twice stays registered once.
            purchasesUpdatedListeners.remove(listener);
        }
    }

    /**
     * Query the product information of the store.
     *
     * @param activity The activity that called the method.
     * @param listener An implementation of {@link IapService.ProductDetailsResponseListener} to receive response.
     */
    public static synchronized void queryProductDetails(@NonNull Activity activity, @NonNull IapService.ProductDetailsResponseListener listener) {
        // Holds the class monitor only while the request is handed to the service. The response
        // arrives through the listener.
        getService().queryProductDetails(activity, listener);
    }

    /**
     * Starts a product purchase flow.
     *
     * @param activity The activity that called the method.
     * @param params   A {@link IapPurchaseFlowParams} to be paid.
     */
    public static synchronized void launchPurchaseFlow(@NonNull Activity activity, @NonNull IapPurchaseFlowParams params) {
        getService().launchPurchaseFlow(activity, params);
    }

    /**
     * Request consumable purchase data.
     *
     * @param activity The activity that called the method.
     * @param listener An implementation of {@link IapService.PurchasesResponseListener} to receive response.
     * @see #queryConsumablePurchases(Activity, IapQueryPurchasesParams, IapService.PurchasesResponseListener)
     * @deprecated Use {@link #queryConsumablePurchases(Activity, IapQueryPurchasesParams, IapService.PurchasesResponseListener)} instead.
     */
    @Deprecated
    public static synchronized void queryConsumablePurchases(@NonNull Activity activity, @NonNull IapService.PurchasesResponseListener listener) {
        getService().queryConsumablePurchases(activity, listener);
    }

    /**
     * Request consumable purchase data.
     *
     * @param activity The activity that called the method.
     * @param params   A {@link IapQueryPurchasesParams} to specify params.
     * @param listener An implementation of {@link IapService.PurchasesResponseListener} to receive response.
     */
    public static synchronized void queryConsumablePurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params, @NonNull IapService.PurchasesResponseListener listener) {
        getService().queryConsumablePurchases(activity, params, listener);
    }

    /**
     * Request activated purchase information.
     *
     * @param activity The activity that called the method.
     * @param listener An implementation of {@link IapService.PurchasesResponseListener} to receive response.
     * @see #queryActivatedPurchases(Activity, IapQueryPurchasesParams, IapService.PurchasesResponseListener)
     * @deprecated Use {@link #queryActivatedPurchases(Activity, IapQueryPurchasesParams, IapService.PurchasesResponseListener)} instead.
     */
    @Deprecated
    public static synchronized void queryActivatedPurchases(@NonNull Activity activity, @NonNull IapService.PurchasesResponseListener listener) {
        getService().queryActivatedPurchases(activity, listener);
    }

    /**
     * Request activated purchase information.
     *
     * @param activity The activity that called the method.
     * @param params   A {@link IapQueryPurchasesParams} to specify params.
     * @param listener An implementation of {@link IapService.PurchasesResponseListener} to receive response.
     */
    public static synchronized void queryActivatedPurchases(@NonNull Activity activity, @NonNull IapQueryPurchasesParams params, @NonNull IapService.PurchasesResponseListener listener) {
        getService().queryActivatedPurchases(activity, params, listener);
    }

    /**
     * Request subscription status information, excluding expired subscriptions.
     *
     * @param activity The activity that called api.
     * @param listener An implementation of {@link IapService.SubscriptionsStatusResponseListener} to receive response.
     */
    public static synchronized void querySubscriptionsStatus(@NonNull Activity activity, @NonNull IapService.SubscriptionsStatusResponseListener listener) {
        // Defaults to excluding expired subscriptions.
        querySubscriptionsStatus(activity, false, listener);
    }

    /**
     * Request subscription status information.
     *
     * @param activity                    The activity that called api.
     * @param includeExpiredSubscriptions Whether to include expired subscriptions.
     * @param listener                    An implementation of {@link IapService.SubscriptionsStatusResponseListener} to receive response.
     */
    public static synchronized void querySubscriptionsStatus(@NonNull Activity activity, boolean includeExpiredSubscriptions, @NonNull IapService.SubscriptionsStatusResponseListener listener) {
        getService().querySubscriptionsStatus(activity, includeExpiredSubscriptions, listener);
    }

    /**
     * Returns a valid service object.
     * The service object is only available when {@link #initialize(CynoVioIapConfiguration)} is completed.
     *
     * @return A valid service.
     */
    static synchronized IapService getService() {
        if (service != null) {
            // Refreshes the user id on every request, so each call carries the SDK's current user
            // even if no change broadcast was delivered.
            service.setUserId(CynoVioSdk.getUserId());
            return service;
        }

        // Every public query and purchase method goes through here, so any of them called before
        // initialize throws IllegalStateException synchronously instead of reporting through its
        // listener.
        throw new IllegalStateException("The service is not valid. You must activate the service by calling CynoVioIap.startSetup().");
    }
}
