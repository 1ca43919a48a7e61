/*
 * Builds an explicit Intent aimed at NotificationActionReceiver that carries one notification
 * action: its type, the notification id and channel, the push message and optional string
 * parameters. It is created with the Builder when a notification is posted, or rebuilt by
 * parseFromIntent from a received broadcast. Both constructors end in populateIntent, so the
 * extras always match the fields. parseFromIntent returns null when a required extra is missing or
 * malformed.
 */
package com.cynovio.android.push.notification.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.listener.PushAction;
import com.cynovio.android.push.message.CynoVioPushMessage;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

class NotificationActionIntent extends Intent {
    private static final String TAG = NotificationActionIntent.class.getSimpleName();

    /**
     * All four of these keys must be present for parseFromIntent to accept an intent.
     */
    private static final String ACTION_TYPE_KEY = "cynovio.push.action.type";
    private static final String NOTIFICATION_ID_KEY = "cynovio.push.action.notification.id";
    private static final String NOTIFICATION_CHANNEL_KEY = "cynovio.push.action.notification.channel";
    private static final String MESSAGE_KEY = "cynovio.push.action.message";

    /**
     * Holds only the parameters that were set; each one is also written as an extra keyed by its
     * enum constant's name.
     */
    @NonNull
    private final EnumMap<IntentParameter, String> parameters;

    @NonNull
    private final CynoVioPushMessage message;

    @NonNull
    private final String notificationChannel;

    private final int notificationId;

    private final PushAction.ActionType actionType;

    /**
     * Constant names double as extra keys, so renaming a constant stops older intents from parsing
     * that parameter.
     */
    protected enum IntentParameter {
        REPLY_INPUT_ID, OPEN_URL_LINK
    }

    private NotificationActionIntent(Builder builder) {
        super(builder.context, NotificationActionReceiver.class);

        this.actionType = builder.actionType;
        this.notificationId = builder.notificationId;
        this.notificationChannel = builder.notificationChannel;
        this.message = builder.message;
        this.parameters = builder.parameters;

        populateIntent();
    }

    /**
     * The Intent copy constructor brings over the received intent's component, data and extras;
     * populateIntent then writes the same values again and replaces the data URI.
     */
    private NotificationActionIntent(@NonNull Intent intent, PushAction.ActionType actionType, int notificationId, @NonNull String notificationChannel, @NonNull CynoVioPushMessage message, @NonNull EnumMap<IntentParameter, String> parameters) {
        super(intent);
        this.actionType = actionType;
        this.notificationId = notificationId;
        this.notificationChannel = notificationChannel;
        this.message = message;
        this.parameters = parameters;

        populateIntent();
    }

    private void populateIntent() {
        // Stored as text and turned back into an enum by ActionType.from in parseFromIntent.
        this.putExtra(ACTION_TYPE_KEY, actionType.toString());
        this.putExtra(NOTIFICATION_ID_KEY, notificationId);
        this.putExtra(NOTIFICATION_CHANNEL_KEY, notificationChannel);
        this.putExtra(MESSAGE_KEY, message);

        // For example, an OPEN_URL_LINK entry becomes an extra named "OPEN_URL_LINK" holding the
        // link string.
        for (Map.Entry<IntentParameter, String> entry : parameters.entrySet()) {
            this.putExtra(entry.getKey().toString(), entry.getValue());
        }

        // A random UUID makes each intent's data distinct, so Intent.filterEquals sees two action
        // intents as different and PendingIntents built from them do not merge or overwrite each
        // other's extras.
        this.setData(new Uri.Builder()
                .scheme("notification")
                .authority("action")
                .appendQueryParameter("uuid", UUID.randomUUID().toString())
                .build()
        );
    }

    @Nullable
    public static NotificationActionIntent parseFromIntent(@NonNull Intent intent) {
        // A broadcast lacking any required key is treated as not ours and yields null.
        if (
                !intent.hasExtra(ACTION_TYPE_KEY) ||
                        !intent.hasExtra(NOTIFICATION_ID_KEY) ||
                        !intent.hasExtra(NOTIFICATION_CHANNEL_KEY) ||
                        !intent.hasExtra(MESSAGE_KEY)
        ) {
            // invalid message.
            return null;
        }

        PushAction.ActionType type = PushAction.ActionType.from(intent.getStringExtra(ACTION_TYPE_KEY));
        // -1 is the fallback when the extra is absent or not an int; any negative id is rejected,
        // while zero passes.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, -1);

        if (notificationId < 0) {
            PushLog.e(TAG, "notification id MUST be positive");
            return null;
        }

        String channel = intent.getStringExtra(NOTIFICATION_CHANNEL_KEY);
        // Both a null and an empty channel string cause rejection.
        if (TextUtils.isEmpty(channel)) {
            return null;
        }

        Parcelable messageParcelable = intent.getParcelableExtra(MESSAGE_KEY);
        // instanceof also fails for null, so a missing or mistyped message yields null.
        if (!(messageParcelable instanceof CynoVioPushMessage)) {
            return null;
        }

        CynoVioPushMessage message = (CynoVioPushMessage) messageParcelable;

        // Only parameters whose extra exists are copied, so getParameter returns null for the
        // rest.
        EnumMap<IntentParameter, String> parameterMap = new EnumMap<>(IntentParameter.class);
        for (IntentParameter parameter : IntentParameter.values()) {
            if (intent.hasExtra(parameter.toString())) {
                parameterMap.put(parameter, intent.getStringExtra(parameter.toString()));
            }
        }

        // The result keeps the received intent's data and extras, with the parsed values written
        // back over them.
        return new NotificationActionIntent(intent, type, notificationId, channel, message, parameterMap);
    }

    @NonNull
    PushAction.ActionType getActionType() {
        return this.actionType;
    }

    int getNotificationId() {
        return this.notificationId;
    }

    @NonNull
    String getNotificationChannel() {
        return notificationChannel;
    }

    @NonNull
    CynoVioPushMessage getMessage() {
        return message;
    }

    @NonNull
    EnumMap<IntentParameter, String> getParameters() {
        return this.parameters;
    }

    /**
     * Returns null for a parameter that was never put or was absent on the parsed intent.
     */
    @Nullable
    String getParameter(IntentParameter key) {
        return this.parameters.get(key);
    }

    /**
     * Fields not set before build keep their defaults: null references and a notification id of 0.
     */
    static class Builder {
        private Context context;
        private PushAction.ActionType actionType;
        private int notificationId;
        private String notificationChannel;
        private CynoVioPushMessage message;
        private EnumMap<IntentParameter, String> parameters;

        Builder(@NonNull Context context) {
            this.context = context;
            this.parameters = new EnumMap<>(IntentParameter.class);
        }

        Builder setActionType(PushAction.ActionType actionType) {
            this.actionType = actionType;

            return this;
        }

        Builder setNotificationId(int notificationId) {
            this.notificationId = notificationId;

            return this;
        }

        Builder setNotificationChannel(String notificationChannel) {
            this.notificationChannel = notificationChannel;

            return this;
        }

        Builder setMessage(CynoVioPushMessage message) {
            this.message = message;

            return this;
        }

        /**
         * Putting the same key twice keeps only the last value.
         */
        Builder putParameter(IntentParameter key, String value) {
            this.parameters.put(key, value);

            return this;
        }

        NotificationActionIntent build() {
            return new NotificationActionIntent(this);
        }
    }
}
