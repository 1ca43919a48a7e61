/*
 * Pairs a push message with the notification channel it goes to and the sender it came from. All
 * three are fixed at construction, and only the channel id is required, so the message and sender
 * may be null.
 */
package com.cynovio.android.push.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A received push message with the notification channel it goes to and its sender.
 */
public class CynoVioRemoteMessage {
    @NonNull
    private final String channelId;
    @Nullable
    private final CynoVioPushMessage message;
    @Nullable
    private final String sender;

    public CynoVioRemoteMessage(@NonNull String channelId, @Nullable CynoVioPushMessage message, @Nullable String sender) {
        this.channelId = channelId;
        this.message = message;
        this.sender = sender;
    }

    @NonNull
    public String getChannelId() {
        return channelId;
    }

    @Nullable
    public CynoVioPushMessage getMessage() {
        return message;
    }

    @Nullable
    public String getSender() {
        return sender;
    }
}
