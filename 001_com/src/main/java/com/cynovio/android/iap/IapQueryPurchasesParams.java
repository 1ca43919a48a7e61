package com.cynovio.android.iap;

import androidx.annotation.NonNull;

/**
 * Which purchases a query lists: by default those made through the configured store, or, with
 * {@link Builder#setQueryAllStores(boolean)}, those made through any store.
 */
public class IapQueryPurchasesParams {
    private final boolean queryAllStores;

    private IapQueryPurchasesParams(boolean queryAllStores) {
        this.queryAllStores = queryAllStores;
    }

    public boolean isQueryAllStores() {
        return queryAllStores;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean queryAllStores;

        public Builder setQueryAllStores(boolean queryAllStores) {
            this.queryAllStores = queryAllStores;
            return this;
        }

        @NonNull
        public IapQueryPurchasesParams build() {
            return new IapQueryPurchasesParams(queryAllStores);
        }
    }
}
