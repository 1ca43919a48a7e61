package com.cynovio.android.push;

import androidx.annotation.NonNull;

/**
 * The tenant that tokens are registered under when one app serves several tenants.
 */
public class CynoVioPushTenant {
    @NonNull
    private final String id;

    public CynoVioPushTenant(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
