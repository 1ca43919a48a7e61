package com.cynovio.android.iap;

import androidx.annotation.NonNull;

/**
 * A subscription purchase with its status at the time of the query.
 */
public class IapSubscriptionStatus extends IapPurchase {
    public static final int ACTIVE = 0;
    public static final int EXPIRED = 1;

    private final int statusCode;

    IapSubscriptionStatus(@NonNull StoreBilling.Purchase purchase, long now) {
        super(purchase);
        this.statusCode = purchase.expiryTime > now ? ACTIVE : EXPIRED;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
