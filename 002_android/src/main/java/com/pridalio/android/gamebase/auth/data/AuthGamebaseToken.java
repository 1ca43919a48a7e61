package com.pridalio.android.gamebase.auth.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The Gamebase access token that the server issues at login; stored for the next token login.
 */
public class AuthGamebaseToken extends ValueObject {
    private String accessToken;

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }
}
