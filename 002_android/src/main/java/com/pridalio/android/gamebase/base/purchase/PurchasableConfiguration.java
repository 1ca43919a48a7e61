/*
 * Carries one option of a purchase history query, set through a Builder and fixed once built. A
 * builder left untouched gives false, so includeExpiredSubscriptions is true only after
 * enableIncludeExpiredSubscriptions(true).
 */
package com.pridalio.android.gamebase.base.purchase;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * Options of a purchase history query.
 */
public class PurchasableConfiguration extends ValueObject {
    private final boolean includeExpiredSubscriptions;

    private PurchasableConfiguration(Builder builder) {
        includeExpiredSubscriptions = builder.includeExpiredSubscriptions;
    }

    public boolean isIncludeExpiredSubscriptions() {
        return includeExpiredSubscriptions;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean includeExpiredSubscriptions;

        public Builder enableIncludeExpiredSubscriptions(boolean enable) {
            includeExpiredSubscriptions = enable;
            return this;
        }

        public PurchasableConfiguration build() {
            // Each build copies the flag, so later changes to the builder do not reach a
            // configuration already built.
            return new PurchasableConfiguration(this);
        }
    }
}
