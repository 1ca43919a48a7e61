/*
 * A process-wide singleton that holds app identity, the game's configuration and device facts for
 * other SDK parts to read. initialize supplies the context and language object. Until it runs,
 * getCountryCodeOfUSIM returns "ZZ" and getDisplayLanguageCode returns null. The identity fields
 * have plain setters, except setStoreCode, which notifies every registered observer when an
 * existing store code changes. Observers are kept in a copy-on-write set, so adding or clearing
 * them during a notification does not disturb the loop.
 */
package com.pridalio.android.gamebase;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult;
import com.pridalio.android.gamebase.observer.GamebaseObserver;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the SDK knows of the app, the device and the game's configuration. Observers hear of store
 * code changes.
 */
public final class GamebaseSystemInfo {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final GamebaseSystemInfo instance = new GamebaseSystemInfo();

    /**
     * A set, so registering the same observer twice still notifies it once per change.
     */
    private final Set<GamebaseObserver> listeners = new CopyOnWriteArraySet<>();
    private Context context;
    private GamebaseLanguage gamebaseLanguage;
    private GamebaseConfiguration configuration;
    private String appId;
    private String appVersion;
    private String zoneType;
    private String gameEngine;
    private String serverApiVersion;
    private String storeCode;

    private GamebaseSystemInfo() {
    }

    public static GamebaseSystemInfo getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier context and language; a later call takes effect for every getter that
     * reads them.
     */
    public void initialize(@NonNull Context context, @NonNull GamebaseLanguage language) {
        this.context = context;
        this.gamebaseLanguage = language;
    }

    public GamebaseLanguage getGamebaseLanguage() {
        return gamebaseLanguage;
    }

    @Nullable
    public String getDisplayLanguageCode() {
        // Null until initialize has supplied a language object.
        return gamebaseLanguage != null ? gamebaseLanguage.getDisplayLanguageCode() : null;
    }

    /**
     * There is no built-in server address: the game sets one in its configuration.
     */
    @Nullable
    public String getServerUrl() {
        return null;
    }

    public void setConfiguration(GamebaseConfiguration configuration) {
        this.configuration = configuration;
    }

    @Nullable
    public GamebaseConfiguration getConfiguration() {
        // Null until setConfiguration has been called.
        return configuration;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getZoneType() {
        return zoneType;
    }

    public void setZoneType(String zoneType) {
        this.zoneType = zoneType;
    }

    public String getGameEngine() {
        return gameEngine;
    }

    public void setGameEngine(String gameEngine) {
        this.gameEngine = gameEngine;
    }

    public String getServerApiVersion() {
        return serverApiVersion;
    }

    public void setServerApiVersion(String serverApiVersion) {
        this.serverApiVersion = serverApiVersion;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        // The first assignment, from null, notifies no one. A change from "A" to "B" sends one
        // result with old "A" and new "B". Setting "A" again sends nothing. Changing from "A" to
        // null notifies with a null new code, because equals(null) is false.
        String oldStoreCode = this.storeCode;
        this.storeCode = storeCode;
        if (oldStoreCode != null && !oldStoreCode.equals(storeCode)) {
            GamebaseSystemInfoStoreCodeChangedResult result = new GamebaseSystemInfoStoreCodeChangedResult(oldStoreCode, storeCode);
            for (GamebaseObserver listener : listeners) {
                listener.onUpdate(result);
            }
        }
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsCodeForGamebaseServer() {
        return "AOS";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountryCodeOfDevice() {
        return Locale.getDefault().getCountry();
    }

    public String getCountryCodeOfUSIM() {
        // No context before initialize, or no telephony service, gives null here and so falls
        // through to "ZZ".
        TelephonyManager telephony = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        String code = telephony != null ? telephony.getSimCountryIso() : null;
        // Upper-cased with Locale.ROOT so that "kr" becomes "KR" whatever the device's locale; a
        // null or empty SIM country gives "ZZ".
        return code == null || code.isEmpty() ? "ZZ" : code.toUpperCase(Locale.ROOT);
    }

    public void addOnSystemInfoListener(GamebaseObserver listener) {
        listeners.add(listener);
    }

    /**
     * After this, store-code changes reach no observer until new ones are added.
     */
    public void removeAllOnSystemInfoListener() {
        listeners.clear();
    }
}
