package com.pridalio.android.gamebase.base.utils;

import com.pridalio.android.gamebase.observer.heartbeat.HeartbeatObservable;
import com.pridalio.android.gamebase.serverpush.kickout.KickoutObservable;

/**
 * Forgets the alerts that an earlier initialization left open, so that closing them later tells
 * the game nothing.
 */
public final class SdkStateReset {
    private SdkStateReset() {
    }

    public static void reset() {
        KickoutObservable.getInstance().reset();
        HeartbeatObservable.getInstance().reset();
    }
}
