/*
 * Holds a user's three push consent flags as an immutable value, built through a Builder or read
 * from JSON, and written back to JSON with the same three keys, so from(toJson()) gives the same
 * flags.
 */
package com.cynovio.android.push;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user agreed to receive: notifications, advertisements, and advertisements at night.
 */
public class CynoVioPushAgreement {
    private final boolean allowNotifications;
    private final boolean allowAdvertisements;
    /**
     * A separate flag from allowAdvertisements; nothing here ties the two together.
     */
    private final boolean allowNightAdvertisements;

    private CynoVioPushAgreement(boolean allowNotifications, boolean allowAdvertisements,
                                 boolean allowNightAdvertisements) {
        this.allowNotifications = allowNotifications;
        this.allowAdvertisements = allowAdvertisements;
        this.allowNightAdvertisements = allowNightAdvertisements;
    }

    @NonNull
    public static Builder newBuilder(boolean allowNotifications) {
        return new Builder(allowNotifications);
    }

    @NonNull
    static CynoVioPushAgreement from(@NonNull JSONObject json) {
        return new CynoVioPushAgreement(json.optBoolean("allowNotifications"),
                json.optBoolean("allowAdvertisements"), json.optBoolean("allowNightAdvertisements"));
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("allowNotifications", allowNotifications)
                .put("allowAdvertisements", allowAdvertisements)
                .put("allowNightAdvertisements", allowNightAdvertisements);
    }

    public boolean allowNotifications() {
        return allowNotifications;
    }

    public boolean allowAdvertisements() {
        return allowAdvertisements;
    }

    public boolean allowNightAdvertisements() {
        return allowNightAdvertisements;
    }

    @NonNull
    @Override
    public String toString() {
        return "CynoVioPushAgreement{notifications=" + allowNotifications + ", advertisements="
                + allowAdvertisements + ", nightAdvertisements=" + allowNightAdvertisements + '}';
    }

    /**
     * Collects the two advertisement flags; build can be called more than once, each call giving a
     * new agreement with the flags as they stand.
     */
    public static class Builder {
        private final boolean allowNotifications;
        private boolean allowAdvertisements;
        private boolean allowNightAdvertisements;

        private Builder(boolean allowNotifications) {
            this.allowNotifications = allowNotifications;
        }

        @NonNull
        public Builder setAllowAdvertisements(boolean allow) {
            this.allowAdvertisements = allow;
            return this;
        }

        @NonNull
        public Builder setAllowNightAdvertisements(boolean allow) {
            this.allowNightAdvertisements = allow;
            return this;
        }

        @NonNull
        public CynoVioPushAgreement build() {
            return new CynoVioPushAgreement(allowNotifications, allowAdvertisements, allowNightAdvertisements);
        }
    }
}
