/*
 * Stores the third-party flag in its own preferences file, keyed by the configured client id, so a
 * different client id starts out unknown. get() returns a fresh object each time; it keeps no
 * state, so every instance reads the same file.
 */
package com.pridalio.android.paycologin.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;

/**
 * Remembers, per client id, whether the service provider is a third party.
 */
public class ServiceProviderPreference {

    public static ServiceProviderPreference get() {
        return new ServiceProviderPreference();
    }

    private SharedPreferences preferences() {
        return PaycoLoginConfig.getContext().getSharedPreferences("login_library_provider", Context.MODE_PRIVATE);
    }

    /** Null until known. */
    public Boolean isThirdParty() {
        String key = "thirdParty_" + PaycoLoginConfig.getClientId();
        // contains() is checked first because getBoolean alone cannot tell a stored false from an
        // absent key.
        return preferences().contains(key) ? preferences().getBoolean(key, false) : null;
    }

    public void setThirdParty(boolean thirdParty) {
        preferences().edit().putBoolean("thirdParty_" + PaycoLoginConfig.getClientId(), thirdParty).apply();
    }
}
