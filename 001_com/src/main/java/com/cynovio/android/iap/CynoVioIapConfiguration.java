/*
 * Gathers the purchase settings and checks them once, at build time. The builder collects the app
 * key, store code and service zone, build refuses an empty app key, and the values are then copied
 * into an object that has no setters. If setServiceZone is never called the zone is REAL. The
 * store code is not checked and stays null if it is never set.
 */
package com.cynovio.android.iap;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.util.TextUtil;

/**
 * What {@link CynoVioIap#initialize(CynoVioIapConfiguration)} needs: the app key, the store to sell
 * through ({@link IapStoreCode}) and the service zone.
 */
public class CynoVioIapConfiguration {
    @NonNull
    private final Context context;
    @NonNull
    private final String appKey;
    /**
     * Not annotated because it stays null when setStoreCode is never called.
     */
    private final String storeCode;
    @NonNull
    private final ServiceZone serviceZone;

    private CynoVioIapConfiguration(@NonNull Builder builder) {
        this.context = builder.context;
        this.appKey = builder.appKey;
        this.storeCode = builder.storeCode;
        this.serviceZone = builder.serviceZone;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    public String getStoreCode() {
        return storeCode;
    }

    @NonNull
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists the settings for logs and leaves the context out.
        return "CynoVioIapConfiguration{appKey=" + appKey + ", storeCode=" + storeCode
                + ", serviceZone=" + serviceZone + "}";
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String appKey;
        private String storeCode;
        /**
         * The zone used when setServiceZone is not called.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;

        private Builder(@NonNull Context context) {
            // Keeps the application context, so an activity passed in is not held by the
            // configuration.
            this.context = context.getApplicationContext();
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the app key is empty.
         */
        @NonNull
        public CynoVioIapConfiguration build() {
            // Only the app key is checked here; the store code and zone pass through as they were
            // set.
            if (TextUtil.isEmpty(appKey)) {
                throw new IllegalArgumentException("The app key cannot be null or empty.");
            }
            return new CynoVioIapConfiguration(this);
        }
    }
}
