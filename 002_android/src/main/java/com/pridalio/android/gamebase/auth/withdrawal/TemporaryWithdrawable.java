package com.pridalio.android.gamebase.auth.withdrawal;

import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;

/**
 * The temporary withdrawal API: request it (the user is deleted after a grace period) or cancel it.
 */
public interface TemporaryWithdrawable {
    void requestTemporaryWithdrawal(String userId, String accessToken, GamebaseDataCallback<TemporaryWithdrawalInfo> callback);

    void cancelTemporaryWithdrawal(String userId, String accessToken, GamebaseCallback callback);
}
