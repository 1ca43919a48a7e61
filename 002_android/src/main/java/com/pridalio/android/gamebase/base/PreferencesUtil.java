/*
 * Wraps one private SharedPreferences file that holds plain strings, JSON maps and encrypted
 * values. initialize must run first, because every access goes through prefs(), which throws
 * otherwise. An encrypted value is stored as Base64 of a 12-byte random IV followed by the AES-GCM
 * ciphertext and its 128-bit tag. The 256-bit key is created lazily by key(), saved Base64-encoded
 * under its own entry in the same file, and cached in memory until the next initialize.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.log.Logger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's stored settings. The encrypted entries are sealed with AES-GCM under a key that the
 * SDK makes at random on first use and keeps in the same store.
 */
public final class PreferencesUtil {
    private static final String TAG = "PreferencesUtil";
    private static final String PREFERENCES_NAME = "gamebase.preferences";
    private static final String KEY_ENTRY = "gamebase.preferences.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    @Nullable
    private static SharedPreferences preferences;
    @Nullable
    private static SecretKey secretKey;

    private PreferencesUtil() {
    }

    public static synchronized void initialize(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Dropping the cached key makes the next key() call load it from this preferences file,
        // not reuse a key read earlier.
        secretKey = null;
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("PreferencesUtil.initialize() is not called.");
        }
        return preferences;
    }

    @Nullable
    public static String getString(String key, @Nullable String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, @Nullable String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    @Nullable
    public static Map<String, Object> getMap(String key) throws JSONException {
        String json = getString(key, null);
        // A missing key gives null; stored text that is not a JSON object throws JSONException to
        // the caller.
        return json == null ? null : JsonUtil.toMap(json);
    }

    public static void putMap(String key, @Nullable Map<String, Object> map) throws JSONException {
        // A null map becomes a null string, which SharedPreferences treats as removing the entry.
        putString(key, JsonUtil.toJSONString(map));
    }

    @Nullable
    public static String getEncryptedString(String key, @Nullable String defaultValue) {
        String sealed = getString(key, null);
        if (sealed == null) {
            return defaultValue;
        }
        try {
            byte[] data = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.w(TAG, "The stored value of '" + key + "' cannot be read: " + e);
            return defaultValue;
        }
    }

    public static void putEncryptedString(String key, @Nullable String value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each write gets a fresh random IV, since GCM must not reuse a nonce under one key.
            // For example, a 5-byte value becomes 12 + 5 + 16 = 33 bytes before Base64.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, data, IV_LENGTH, sealed.length);
            putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            Logger.e(TAG, "The value of '" + key + "' cannot be stored: " + e);
        }
    }

    public static int getEncryptedInt(String key, int defaultValue) {
        String value = getEncryptedString(key, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void putEncryptedInt(String key, int value) {
        putEncryptedString(key, String.valueOf(value));
    }

    /**
     * Synchronized so that concurrent first uses cannot each generate and save a different key.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (secretKey == null) {
            String stored = prefs().getString(KEY_ENTRY, null);
            if (stored != null) {
                secretKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                secretKey = generator.generateKey();
                prefs().edit().putString(KEY_ENTRY,
                        Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP)).apply();
            }
        }
        return secretKey;
    }
}
