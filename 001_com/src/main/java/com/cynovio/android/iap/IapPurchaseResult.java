package com.cynovio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * How a purchase flow ended, with the purchase when it was paid.
 */
public class IapPurchaseResult {
    @NonNull
    private final IapResult result;
    @Nullable
    private final IapPurchase purchase;

    IapPurchaseResult(@NonNull IapResult result, @Nullable IapPurchase purchase) {
        this.result = result;
        this.purchase = purchase;
    }

    @NonNull
    public IapResult getResult() {
        return result;
    }

    @Nullable
    public IapPurchase getPurchase() {
        return purchase;
    }
}
