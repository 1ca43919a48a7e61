package com.pridalio.android.gamebase.authlistener;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.observer.AuthTokenObserver;

/**
 * A listener of auth changes under the name the core registers it by.
 */
public abstract class AuthChangeListener extends AuthTokenObserver {
    public abstract void onAuthChanged(AuthToken authToken, @Nullable String idPCode, @Nullable String thirdIdPCode);

    @Override
    public final void onAuthTokenUpdate(AuthToken authToken, @Nullable String idPCode, @Nullable String thirdIdPCode) {
        onAuthChanged(authToken, idPCode, thirdIdPCode);
    }
}
