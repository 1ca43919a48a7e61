/*
 * Holds the launching answer as a nested tree and exposes it through flat getters that tolerate
 * missing branches. Status, maintenance, client settings and test mode read the launching node
 * directly and give null or false when it is absent. The app getters go through a helper that
 * substitutes an empty App, so a missing app node yields null or false instead of an exception.
 * Cloud service app keys are looked up by service name in a map of maps.
 */
package com.pridalio.android.gamebase.launching.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.List;
import java.util.Map;

/**
 * What launching tells the SDK: {"launching": {"status", "app", "maintenance", "tcgbClient",
 * "testMode"}, "tcProduct": {service: {"appKey"}}, "ignoredSchemes"}.
 */
public class LaunchingInfo extends ValueObject {
    private Launching launching;
    private Map<String, Map<String, Object>> tcProduct;
    private List<String> ignoredSchemes;

    private static class Launching {
        LaunchingStatus status;
        App app;
        LaunchingMaintenanceInfo maintenance;
        LaunchingTcgbClient tcgbClient;
        boolean testMode;
    }

    private static class App {
        String typeCode;
        Map<String, Object> idP;
        String marketUrl;
        String forceUpdateDetailUrl;
        String csUrl;
        String termsUrl;
        boolean showTermsFlag;
        Map<String, String> iapIdMap;
    }

    /**
     * Builds a fresh empty App on each call when launching or its app node is missing. Nothing is
     * stored, so the object stays unchanged.
     */
    private App app() {
        return launching != null && launching.app != null ? launching.app : new App();
    }

    @Nullable
    public LaunchingStatus getStatus() {
        return launching != null ? launching.status : null;
    }

    @Nullable
    public LaunchingMaintenanceInfo getMaintenanceInfo() {
        return launching != null ? launching.maintenance : null;
    }

    @Nullable
    public LaunchingTcgbClient getTcgbClient() {
        return launching != null ? launching.tcgbClient : null;
    }

    public boolean isTestMode() {
        // False both when launching is absent and when testMode is unset.
        return launching != null && launching.testMode;
    }

    @Nullable
    public String getAppTypeCode() {
        return app().typeCode;
    }

    @Nullable
    public Map<String, Object> getIdpInfo() {
        return app().idP;
    }

    public String getMarketUrl() {
        return app().marketUrl;
    }

    @Nullable
    public String getForceUpdateDetailUrl() {
        return app().forceUpdateDetailUrl;
    }

    @Nullable
    public String getCsUrl() {
        return app().csUrl;
    }

    @Nullable
    public String getTermsUrl() {
        return app().termsUrl;
    }

    public boolean getShowTermsFlag() {
        return app().showTermsFlag;
    }

    @Nullable
    public Map<String, String> getIapIdMap() {
        return app().iapIdMap;
    }

    @Nullable
    public List<String> getIgnoredSchemes() {
        return ignoredSchemes;
    }

    /**
     * @return the app key of a cloud service ("iap", "push"), or null.
     */
    @Nullable
    public String getServiceAppKey(String service) {
        // Each step can come up empty: no tcProduct, no entry for the service, or no appKey all
        // give null. A non-string appKey is turned into text, e.g. the number 12345 comes back as
        // "12345".
        Map<String, Object> product = tcProduct != null ? tcProduct.get(service) : null;
        Object appKey = product != null ? product.get("appKey") : null;
        return appKey != null ? appKey.toString() : null;
    }
}
