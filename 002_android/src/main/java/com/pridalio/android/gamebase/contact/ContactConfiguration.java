/*
 * A Builder writes straight into one configuration created with it, and build() returns that same
 * instance, so no copy separates the builder from the result.
 */
package com.pridalio.android.gamebase.contact;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * What the customer-service page is told besides the SDK's own parameters: the user's name and
 * the game's parameters.
 */
public class ContactConfiguration {
    private String userName;
    private final Map<String, String> additionalParameters = new HashMap<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUserName() {
        return userName;
    }

    @NonNull
    public Map<String, String> getAdditionalParameters() {
        // Returns the live map, so changes a caller makes to it show in this configuration.
        return additionalParameters;
    }

    public static class Builder {
        private final ContactConfiguration configuration = new ContactConfiguration();

        public Builder setUserName(String userName) {
            configuration.userName = userName;
            return this;
        }

        public Builder setAdditionalParameters(Map<String, String> parameters) {
            // Merges into the existing map: later calls add keys and overwrite repeated ones. A
            // null map makes putAll throw NullPointerException.
            configuration.additionalParameters.putAll(parameters);
            return this;
        }

        public ContactConfiguration build() {
            // Returns the same instance every time, so setters called after build still change it.
            return configuration;
        }
    }
}
