/*
 * Holds one process-wide map from event type to listener, with at most one listener per type. It
 * dispatches receive, notification-click and action-click events to the matching listener on the
 * UI thread. Setting a listener replaces the one before it, and an event whose type has no
 * listener is dropped.
 */
package com.cynovio.android.push.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.util.UiThreadHelper;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps one listener per event type and calls it on the UI thread.
 */
public final class PushListenerManager {
    private static final PushListenerManager INSTANCE = new PushListenerManager();

    /**
     * The map is read and written only through the synchronized setListener and get, so calls from
     * any thread see a consistent map.
     */
    private final Map<PushListener.Type, PushListener> listeners = new EnumMap<>(PushListener.Type.class);

    private PushListenerManager() {
    }

    @NonNull
    public static PushListenerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(@NonNull PushListener.Type type, @Nullable PushListener listener) {
        if (listener == null) {
            listeners.remove(type);
        } else {
            listeners.put(type, listener);
        }
    }

    private synchronized PushListener get(PushListener.Type type) {
        return listeners.get(type);
    }

    public void onReceiveMessage(@NonNull final CynoVioPushMessage message, final boolean isForeground) {
        // The lookup happens on the caller's thread, so the listener captured here is called even
        // if it is replaced before the posted task runs. A listener stored under RECEIVE_MESSAGE
        // must implement OnReceiveMessageListener, or this cast throws ClassCastException.
        final OnReceiveMessageListener listener = (OnReceiveMessageListener) get(PushListener.Type.RECEIVE_MESSAGE);
        if (listener != null) {
            UiThreadHelper.runOnUiThread(() -> listener.onReceive(message, isForeground));
        }
    }

    public void onClickNotification(@NonNull final CynoVioPushMessage message) {
        final OnClickListener listener = (OnClickListener) get(PushListener.Type.CLICK_NOTIFICATION);
        if (listener != null) {
            UiThreadHelper.runOnUiThread(() -> listener.onClick(message));
        }
    }

    public void onClickAction(@NonNull final PushAction action) {
        final OnActionListener listener = (OnActionListener) get(PushListener.Type.CLICK_ACTION);
        if (listener != null) {
            UiThreadHelper.runOnUiThread(() -> listener.onAction(action));
        }
    }
}
