package com.pridalio.android.gamebase.base.auth;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * What an IdP tells about the logged-in account (e.g. its screen name).
 */
public class AuthProviderProfile extends ValueObject {
    private final Map<String, Object> information;

    public AuthProviderProfile(Map<String, Object> information) {
        this.information = information;
    }

    public Map<String, Object> getInformation() {
        return information;
    }
}
