package com.pridalio.android.gamebase.auth.logout;

import com.pridalio.android.gamebase.GamebaseCallback;

/**
 * The Gamebase logout API ("logout"): ends the user's Gamebase token.
 */
public interface Logoutable {
    void logout(String userId, String accessToken, GamebaseCallback callback);
}
