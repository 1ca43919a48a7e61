package com.pridalio.android.gamebase.observer;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;

/**
 * Told of every change of the auth token: login (with the IdP and its third IdP code), logout and
 * withdrawal (an empty token, no IdP).
 */
public abstract class AuthTokenObserver implements com.pridalio.android.gamebase.f.AuthListener {
    public abstract void onAuthTokenUpdate(AuthToken authToken, @Nullable String idPCode, @Nullable String thirdIdPCode);
}
