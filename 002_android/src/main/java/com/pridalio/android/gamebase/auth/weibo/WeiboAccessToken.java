/*
 * Keeps one Weibo token set (access token, refresh token, uid) under a single settings key. save
 * writes the object as JSON through the encrypted string store, load reads and parses it back, and
 * clear deletes the entry. PreferencesUtil must be initialized before any of these calls.
 */
package com.pridalio.android.gamebase.auth.weibo;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The Weibo token of the last login, kept encrypted in the SDK's settings for refresh and revoke.
 */
public class WeiboAccessToken extends ValueObject {
    private static final String KEY = "auth_weibo_access_token";

    private String accessToken;
    private String refreshToken;
    private String uid;

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(@Nullable String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Nullable
    public String getUid() {
        return uid;
    }

    public void setUid(@Nullable String uid) {
        this.uid = uid;
    }

    /**
     * Yields null when nothing is stored, when the stored text cannot be decrypted, or when it
     * does not parse as this type.
     */
    @Nullable
    public static WeiboAccessToken load() {
        return ValueObject.fromJson(PreferencesUtil.getEncryptedString(KEY, null), WeiboAccessToken.class);
    }

    public static void save(WeiboAccessToken token) {
        PreferencesUtil.putEncryptedString(KEY, token.toJsonString());
    }

    public static void clear() {
        PreferencesUtil.remove(KEY);
    }
}
