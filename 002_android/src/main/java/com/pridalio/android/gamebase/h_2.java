package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.observer.ObserverMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the game, as the heartbeat does, when a failed auth call shows that the member is no
 * longer valid or is banned.
 */
final class h_2 {
    static final String CATEGORY = "observerHeartbeat";

    private h_2() {
    }

    static void a(@Nullable GamebaseException exception) {
        if (exception == null) {
            return;
        }
        int code = exception.getCode();
        if (code == GamebaseError.INVALID_MEMBER || code == GamebaseError.BANNED_MEMBER) {
            Map<String, Object> data = new HashMap<>();
            data.put("code", code);
            GamebaseEventHandlerManager.notifyEvent(new GamebaseEventMessage(CATEGORY,
                    new ObserverMessage(ObserverMessage.Type.HEARTBEAT, data).toString()));
        }
    }
}
