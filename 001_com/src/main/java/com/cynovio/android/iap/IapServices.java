package com.cynovio.android.iap;

import androidx.annotation.NonNull;

/**
 * Creates the purchase service for a configuration.
 */
final class IapServices {
    private IapServices() {
    }

    @NonNull
    static IapService newService(@NonNull IapConfiguration configuration) {
        return new StoreIapService(configuration);
    }
}
