package com.cynovio.android.push.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.message.CynoVioPushMessage;

/**
 * A tapped action button: its type, its message and, for a reply, the text the user wrote.
 */
public class PushAction {
    public enum ActionType {
        OPEN_APP,
        OPEN_URL,
        REPLY,
        DISMISS;

        /**
         * The type named by {@link #toString()}, or null for any other text.
         */
        @Nullable
        public static ActionType from(@Nullable String name) {
            for (ActionType type : values()) {
                if (type.toString().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    @NonNull
    private final ActionType actionType;
    @NonNull
    private final CynoVioPushMessage message;
    @Nullable
    private final String userText;

    public PushAction(@NonNull ActionType actionType, @NonNull CynoVioPushMessage message, @Nullable String userText) {
        this.actionType = actionType;
        this.message = message;
        this.userText = userText;
    }

    @NonNull
    public ActionType getActionType() {
        return actionType;
    }

    @NonNull
    public CynoVioPushMessage getMessage() {
        return message;
    }

    @Nullable
    public String getUserText() {
        return userText;
    }
}
