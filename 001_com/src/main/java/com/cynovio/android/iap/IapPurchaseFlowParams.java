package com.cynovio.android.iap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What to buy in {@link CynoVioIap#launchPurchaseFlow}: the store's product id and two payloads
 * that come back unchanged in the {@link IapPurchase}: one for the platform that calls this SDK,
 * one for the game's developer.
 */
public class IapPurchaseFlowParams {
    @NonNull
    private final String productId;
    @Nullable
    private final String payload;
    @Nullable
    private final String developerPayload;

    private IapPurchaseFlowParams(@NonNull Builder builder) {
        this.productId = builder.productId;
        this.payload = builder.payload;
        this.developerPayload = builder.developerPayload;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }

    @Nullable
    public String getPayload() {
        return payload;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productId;
        private String payload;
        private String developerPayload;

        public Builder setProductId(@NonNull String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPayload(@Nullable String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public IapPurchaseFlowParams build() {
            return new IapPurchaseFlowParams(this);
        }
    }
}
