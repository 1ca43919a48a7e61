package com.pridalio.android.gamebase.auth.withdrawal;

import com.pridalio.android.gamebase.GamebaseCallback;

/**
 * The withdrawal API ("withdraw"): deletes the user.
 */
public interface Withdrawable {
    void withdraw(String userId, String accessToken, GamebaseCallback callback);
}
