/*
 * Turns the IdP section of the launching information into adapter objects found by class name. It
 * keeps each initialized adapter and its settings in two concurrent maps, both keyed by the
 * lowercased IdP name. Login, logout, token, profile and activity-result calls are then routed to
 * those adapters. `initialize` must run first, or every lookup misses, and `onLaunchingInfoUpdate`
 * later replaces settings only for names already registered. The guest token does not use the
 * adapters: it is a random UUID kept in encrypted preferences.
 */
package com.pridalio.android.gamebase.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IdP adapters: one for each IdP of the launching information whose adapter class
 * ({@code com.pridalio.android.gamebase.auth.<name>.Auth<Name>}) is present.
 */
public final class AuthProviderManager {
    private static final String TAG = "AuthProviderManager";
    private static final String DOMAIN = "com.pridalio.android.gamebase.auth.AuthProviderManager";
    private static final String KEY_GUEST_DEVICE_KEY = "auth_guest_device_key";

    /**
     * Both maps are filled together in `initialize`, so they hold the same names. Lookups must use
     * the lowercased name, and a null key makes `ConcurrentHashMap.get` throw
     * NullPointerException, so callers of `isSupported`, `login` and the getters must pass a
     * non-null name.
     */
    private final Map<String, AuthProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, AuthProviderConfiguration> configurations = new ConcurrentHashMap<>();

    /**
     * Creates and initializes the adapters of the IdPs in idpInfo.
     *
     * @return error 3006 with the adapter's error when an adapter cannot be initialized, else null
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public GamebaseException initialize(@NonNull Context context, @Nullable Map idpInfo, @Nullable Map forceRemoteSettings, boolean shouldRefresh) {
        if (idpInfo == null) {
            return null;
        }
        // Stops at the first adapter that fails to initialize. Adapters registered before it stay
        // in the maps, and later entries are never created.
        for (Object entry : idpInfo.entrySet()) {
            // Keys are lowercased, so "Google" and "google" name the same adapter, and a later
            // duplicate replaces the earlier one.
            String name = String.valueOf(((Map.Entry<?, ?>) entry).getKey()).toLowerCase();
            AuthProvider provider = newProvider(name);
            if (provider == null) {
                continue;
            }
            // A null value becomes empty settings in the configuration constructor. A value that
            // is not a map throws ClassCastException out of this method.
            AuthProviderConfiguration configuration = new AuthProviderConfiguration(name, (Map<String, Object>) ((Map.Entry<?, ?>) entry).getValue());
            // Adapters get the application context, so they do not keep a reference to the
            // activity.
            provider.initialize(context.getApplicationContext(), configuration);
            // Checked before the puts below, so a failed adapter is never registered.
            if (provider.getError() != null) {
                return GamebaseError.newError(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_INITIALIZATION_ERROR, provider.getError());
            }
            Logger.d(TAG, name + " adapter " + provider.getAdapterVersion() + " initialized");
            providers.put(name, provider);
            configurations.put(name, configuration);
        }
        return null;
    }

    @Nullable
    private static AuthProvider newProvider(String name) {
        if (name.isEmpty()) {
            return null;
        }
        // Only the first letter is uppercased: "line" gives
        // `com.pridalio.android.gamebase.auth.line.AuthLine`, and "googleplay" gives
        // `...googleplay.AuthGoogleplay`.
        String className = "com.pridalio.android.gamebase.auth." + name + ".Auth"
                + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The adapter needs an accessible no-arg constructor. Any reflective failure or wrong type
        // is caught, returns null, and the IdP is skipped rather than failing `initialize`.
        try {
            return (AuthProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "No adapter for the IdP " + name);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Logger.w(TAG, "Cannot create the adapter " + className + ": " + e);
        }
        return null;
    }

    /**
     * @return whether an adapter of the IdP is present and supported
     */
    public boolean isSupported(String providerName) {
        AuthProvider provider = providers.get(providerName);
        return provider != null && provider.isSupported();
    }

    @Nullable
    public AuthProviderConfiguration getConfiguration(String providerName) {
        return providerName == null ? null : configurations.get(providerName);
    }

    /**
     * Logs in to the IdP. The entries of the game's credential that the IdP does not set are
     * added to the IdP's credential.
     */
    public void login(@NonNull Activity activity, String providerName, @Nullable final Map<String, Object> credential,
                      @NonNull final GamebaseDataCallback<AuthProviderCredential> callback) {
        if (!isSupported(providerName)) {
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_NOT_SUPPORTED_PROVIDER, providerName));
            return;
        }
        // Safe to dereference after `isSupported`. It passes the current configuration, which
        // `onLaunchingInfoUpdate` may have replaced since `initialize`.
        providers.get(providerName).login(activity, configurations.get(providerName), new AuthProvider.LoginCallback<AuthProviderCredential>() {
            @Override
            public void onCompleted(AuthProviderCredential providerCredential, @Nullable AuthProviderProfile profile) {
                // Uses `putIfAbsent`, so the adapter's entries win. If the game passes
                // {accessToken: "a", extra: 1} and the adapter already set accessToken, only extra
                // is added.
                if (credential != null) {
                    for (Map.Entry<String, Object> entry : credential.entrySet()) {
                        providerCredential.toMap().putIfAbsent(entry.getKey(), entry.getValue());
                    }
                }
                callback.onCallback(providerCredential, null);
            }

            @Override
            public void onFailure(GamebaseException exception) {
                callback.onCallback(null, exception);
            }

            @Override
            public void onCancel(@Nullable GamebaseException exception) {
                // The adapter's own cancel exception is dropped, and the caller always sees the
                // user-canceled error code.
                callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.AUTH_USER_CANCELED));
            }
        });
    }

    /**
     * Logs out of the IdP; calls back at once when the IdP has no adapter.
     */
    public void logout(@Nullable Activity activity, String providerName, @Nullable final GamebaseCallback callback) {
        // Guards null here because the concurrent map rejects null keys.
        AuthProvider provider = providerName == null ? null : providers.get(providerName);
        if (provider == null) {
            if (callback != null) {
                callback.onCallback(null);
            }
            return;
        }
        // Both branches report a null error, so this method never reports a logout failure to the
        // caller.
        provider.logout(activity, () -> {
            if (callback != null) {
                callback.onCallback(null);
            }
        });
    }

    @NonNull
    public Collection<AuthProvider> getProviders() {
        // A live view of the map; adapters registered later appear in it.
        return providers.values();
    }

    @Nullable
    public String getAccessToken(String providerName) {
        AuthProvider provider = providers.get(providerName);
        return provider == null ? null : provider.getAccessToken();
    }

    /**
     * @return the user id at the IdP
     */
    @Nullable
    public String getUserId(String providerName) {
        AuthProvider provider = providers.get(providerName);
        return provider == null ? null : provider.getUserId();
    }

    @Nullable
    public AuthProviderProfile getProfile(String providerName) {
        AuthProvider provider = providers.get(providerName);
        return provider == null ? null : provider.getProfile();
    }

    /**
     * Takes the IdP settings of updated launching information.
     */
    @SuppressWarnings("unchecked")
    public void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo) {
        Map idpInfo = launchingInfo.getIdpInfo();
        if (idpInfo == null) {
            return;
        }
        // Only IdPs already registered are updated. New IdPs in the updated information are
        // ignored, and a non-map entry keeps the old configuration. Adapters are not
        // re-initialized with the new settings.
        for (String name : configurations.keySet()) {
            Object settings = idpInfo.get(name);
            if (settings instanceof Map) {
                configurations.put(name, new AuthProviderConfiguration(name, (Map<String, Object>) settings));
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every adapter receives every result, so each one must ignore request codes that are not
        // its own.
        for (AuthProvider provider : providers.values()) {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return the guest IdP's access token: a key made once for this installation
     */
    @NonNull
    public static synchronized String getGuestAccessToken() {
        // The method is synchronized so that two first calls cannot each generate and store a
        // different key. Once stored, the same key is returned for this installation.
        String key = PreferencesUtil.getEncryptedString(KEY_GUEST_DEVICE_KEY, null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            PreferencesUtil.putEncryptedString(KEY_GUEST_DEVICE_KEY, key);
        }
        return key;
    }
}
