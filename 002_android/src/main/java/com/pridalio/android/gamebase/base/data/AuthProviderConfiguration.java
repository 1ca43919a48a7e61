package com.pridalio.android.gamebase.base.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one IdP, as the launching information lists them under the IdP's name:
 * clientId, clientSecret, redirectUri, thirdIdPCode and the IdP's own "additional" settings.
 */
public class AuthProviderConfiguration {
    private final String providerName;
    private final Map<String, Object> settings;

    public AuthProviderConfiguration(@NonNull String providerName, @Nullable Map<String, Object> settings) {
        this.providerName = providerName;
        this.settings = settings == null ? new HashMap<>() : settings;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * @return the code of the IdP behind this one (e.g. the IdP chosen on a web login page), or null
     */
    @Nullable
    public String getThirdIdPCode() {
        return (String) settings.get("thirdIdPCode");
    }

    @Nullable
    public String getClientId() {
        return (String) settings.get("clientId");
    }

    @Nullable
    public String getClientSecret() {
        return (String) settings.get("clientSecret");
    }

    @Nullable
    public String getRedirectUri() {
        return (String) settings.get("redirectUri");
    }

    /**
     * @throws ClassCastException when the "additional" entry is not a map
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public Map<String, Object> getAdditionalInfo() {
        Object additional = settings.get("additional");
        return additional == null ? new HashMap<>() : (Map<String, Object>) additional;
    }

    @NonNull
    @Override
    public String toString() {
        return "AuthProviderConfiguration{providerName=" + providerName + ", thirdIdPCode=" + getThirdIdPCode() + "}";
    }
}
