/*
 * Holds an IdP login's credential as a string-keyed map, read through typed getters for the
 * well-known keys and through get and containsKey for the rest. Each instance owns its map. The
 * map constructor copies the given entries. The field constructor starts empty and fills
 * provider_name, access_token and, if given, authorization_code. toMap exposes that same map.
 */
package com.pridalio.android.gamebase.base.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * What an IdP login hands to the Gamebase login: provider_name, access_token or
 * authorization_code, sub_code, extra_params and flags such as ignore_already_logged_in.
 */
public class AuthProviderCredential {
    private final Map<String, Object> data;

    public AuthProviderCredential(@Nullable Map<String, Object> data) {
        // The shallow copy keeps later changes to the caller's map out of this credential, but
        // nested values such as the extra_params map stay shared.
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public AuthProviderCredential(String providerName, String accessToken, @Nullable String authorizationCode) {
        this(null);
        data.put("provider_name", providerName);
        data.put("access_token", accessToken);
        if (authorizationCode != null) {
            data.put("authorization_code", authorizationCode);
        }
    }

    @Nullable
    public Object get(String key) {
        return data.get(key);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    @Nullable
    public String getProviderName() {
        return (String) data.get("provider_name");
    }

    @Nullable
    public String getSubCode() {
        return (String) data.get("sub_code");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public Map<String, Object> getExtraParams() {
        // A present extra_params value that is not a Map throws ClassCastException here, as a
        // non-String does in the String getters.
        return (Map<String, Object>) data.get("extra_params");
    }

    /**
     * @return the entries themselves; changes go into this credential
     */
    @NonNull
    public Map<String, Object> toMap() {
        return data;
    }
}
