/*
 * Exposes a purchase from the store's billing client as read-only values. It wraps the billing
 * record and reads each value on every call; product values come from the product the purchase
 * holds.
 */
package com.cynovio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A purchase that a user made through a store.
 */
public class IapPurchase {
    @NonNull
    private final StoreBilling.Purchase purchase;

    IapPurchase(@NonNull StoreBilling.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getPurchaseToken() {
        return purchase.token;
    }

    public String getStoreCode() {
        return purchase.storeCode;
    }

    public String getUserId() {
        return purchase.userId;
    }

    /**
     * Product values come through the purchase's own product reference, not from a new lookup in
     * the product list.
     */
    public long getProductSeq() {
        return purchase.product.seq;
    }

    public String getProductId() {
        return purchase.product.id;
    }

    public String getProductType() {
        return purchase.product.type;
    }

    public double getPrice() {
        return purchase.product.price;
    }

    public String getPriceCurrencyCode() {
        return purchase.product.currency;
    }

    /**
     * These return the two payloads passed in IapPurchaseFlowParams when the purchase was made.
     */
    @Nullable
    public String getPayload() {
        return purchase.payload;
    }

    @Nullable
    public String getDeveloperPayload() {
        return purchase.developerPayload;
    }

    public long getPurchaseTime() {
        return purchase.purchaseTime;
    }

    /** When a subscription ends; 0 for other products. */
    public long getExpiryTime() {
        return purchase.expiryTime;
    }
}
