package com.cynovio.android.push.listener;

/**
 * A listener of push events, kept by {@link PushListenerManager} under its type.
 */
public interface PushListener {
    enum Type {
        RECEIVE_MESSAGE,
        CLICK_NOTIFICATION,
        CLICK_ACTION
    }
}
