package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.observer.heartbeat.HeartbeatObservable;

/**
 * Tells the game, as a failed heartbeat does, when a failed auth call shows that the member is no
 * longer valid or is banned.
 */
final class InvalidMemberNotifier {
    private InvalidMemberNotifier() {
    }

    static void notifyIfInvalid(@Nullable GamebaseException exception) {
        if (exception != null && (exception.getCode() == GamebaseError.INVALID_MEMBER
                || exception.getCode() == GamebaseError.BANNED_MEMBER)) {
            HeartbeatObservable.getInstance().onHeartbeatError(exception);
        }
    }
}
