/*
 * Carries the package-internal settings for a purchase service, including the listener that
 * receives purchase flow results. The builder does no checks, so any field that is not set stays
 * null. StoreIapService calls the listener without a null check when a flow ends, so a listener
 * must be set before launchPurchaseFlow is used.
 */
package com.cynovio.android.iap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;

/**
 * The settings that {@link IapServices#newService(IapConfiguration)} builds a service from.
 */
final class IapConfiguration {
    private final String appKey;
    private final String storeCode;
    private final ServiceZone serviceZone;
    /**
     * Receives the results of each purchase flow on the UI thread.
     */
    private final IapService.PurchasesUpdatedListener purchasesUpdatedListener;

    private IapConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.storeCode = builder.storeCode;
        this.serviceZone = builder.serviceZone;
        this.purchasesUpdatedListener = builder.purchasesUpdatedListener;
    }

    String getAppKey() {
        return appKey;
    }

    String getStoreCode() {
        return storeCode;
    }

    ServiceZone getServiceZone() {
        return serviceZone;
    }

    IapService.PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }

    /**
     * @param context unused here: the store's billing stand-in binds to nothing.
     */
    static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    static final class Builder {
        private String appKey;
        private String storeCode;
        private ServiceZone serviceZone;
        private IapService.PurchasesUpdatedListener purchasesUpdatedListener;

        Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        Builder setPurchasesUpdatedListener(@NonNull IapService.PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * Copies the builder's current values, so setter calls made afterwards do not change a
         * built configuration.
         */
        IapConfiguration build() {
            return new IapConfiguration(this);
        }
    }
}
