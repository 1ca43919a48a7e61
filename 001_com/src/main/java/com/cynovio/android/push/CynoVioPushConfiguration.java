/*
 * Gathers the push module's settings once: the builder takes the context and app key, reads the
 * country and language from the device's first configured locale, and lets the caller set the
 * service zone and override the language. The built object copies the builder's fields and has no
 * setters.
 */
package com.cynovio.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.ServiceZone;

import java.util.Locale;

/**
 * What the push module needs to work: the app key, the service zone, and the device's country and
 * language (taken from the device unless set).
 */
public class CynoVioPushConfiguration {
    @NonNull
    private final Context context;
    @NonNull
    private final String appKey;
    /**
     * Null unless setServiceZone was called; the builder has no default zone.
     */
    @Nullable
    private final ServiceZone serviceZone;
    @NonNull
    private final String country;
    @NonNull
    private final String language;

    private CynoVioPushConfiguration(@NonNull Builder builder) {
        this.context = builder.context;
        this.appKey = builder.appKey;
        this.serviceZone = builder.serviceZone;
        this.country = builder.country;
        this.language = builder.language;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context, @NonNull String appKey) {
        return new Builder(context, appKey);
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getAppKey() {
        return appKey;
    }

    @Nullable
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }

    @NonNull
    @Override
    public String toString() {
        // The context is left out of the text.
        return "CynoVioPushConfiguration{appKey='" + appKey + "', serviceZone=" + serviceZone
                + ", country='" + country + "', language='" + language + "'}";
    }

    public static class Builder {
        private final Context context;
        private final String appKey;
        private ServiceZone serviceZone;
        /**
         * Final, so unlike the language the country always comes from the device locale.
         */
        private final String country;
        private String language;

        private Builder(@NonNull Context context, @NonNull String appKey) {
            // Index 0 is the user's top locale; for ko_KR the country is "KR" and the language
            // "ko". Either can be empty when the locale lacks it.
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            this.context = context;
            this.appKey = appKey;
            this.country = locale.getCountry();
            this.language = locale.getLanguage();
        }

        @NonNull
        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        @NonNull
        public Builder setLanguage(@NonNull String language) {
            this.language = language;
            return this;
        }

        @NonNull
        public CynoVioPushConfiguration build() {
            return new CynoVioPushConfiguration(this);
        }
    }
}
