/*
 * Holds four notification display settings that cannot change after construction and are built
 * only through the nested Builder, whose defaults are high priority, small icon 0 and both flags
 * on. newDefaultOptions returns those defaults. buildUpon copies every field into a fresh Builder,
 * so a caller can change one setting and build a new object without touching this one. toJson and
 * fromJson turn the four fields into a flat JSON object and back under the same keys, so a stored
 * string round-trips to equal values.
 */
package com.cynovio.android.push.notification;

import android.app.Notification;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How push notifications are shown: priority, small icon (0 means the app icon), whether they
 * show while the app is in the foreground, and whether they carry the badge number.
 */
public class CynoVioNotificationOptions {
    private final int priority;
    private final int smallIcon;
    private final boolean foregroundEnabled;
    private final boolean badgeEnabled;

    private CynoVioNotificationOptions(Builder builder) {
        this.priority = builder.priority;
        this.smallIcon = builder.smallIcon;
        this.foregroundEnabled = builder.foregroundEnabled;
        this.badgeEnabled = builder.badgeEnabled;
    }

    @NonNull
    public static CynoVioNotificationOptions newDefaultOptions() {
        return new Builder().build();
    }

    @NonNull
    public Builder buildUpon() {
        return new Builder().setPriority(priority).setSmallIcon(smallIcon)
                .setForegroundEnabled(foregroundEnabled).setBadgeEnabled(badgeEnabled);
    }

    public int getPriority() {
        return priority;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    public boolean isBadgeEnabled() {
        return badgeEnabled;
    }

    /**
     * Writes the same four keys that fromJson reads, so renaming a key on only one side breaks
     * restoring stored options.
     */
    @NonNull
    String toJson() throws JSONException {
        return new JSONObject().put("priority", priority).put("smallIcon", smallIcon)
                .put("foregroundEnabled", foregroundEnabled).put("badgeEnabled", badgeEnabled).toString();
    }

    /**
     * Uses getInt and getBoolean, which throw JSONException when a key is missing or its value
     * cannot be read as that type, so a partial string fails instead of falling back to Builder
     * defaults.
     */
    @NonNull
    static CynoVioNotificationOptions fromJson(@NonNull String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Builder().setPriority(o.getInt("priority")).setSmallIcon(o.getInt("smallIcon"))
                .setForegroundEnabled(o.getBoolean("foregroundEnabled")).setBadgeEnabled(o.getBoolean("badgeEnabled")).build();
    }

    public static class Builder {
        private int priority = Notification.PRIORITY_HIGH;
        private int smallIcon;
        private boolean foregroundEnabled = true;
        private boolean badgeEnabled = true;

        /**
         * Private, so every Builder is made inside this class, and every one starts from the field
         * defaults below.
         */
        private Builder() {
        }

        @NonNull
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        @NonNull
        public Builder setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        @NonNull
        public Builder setForegroundEnabled(boolean enabled) {
            this.foregroundEnabled = enabled;
            return this;
        }

        @NonNull
        public Builder setBadgeEnabled(boolean enabled) {
            this.badgeEnabled = enabled;
            return this;
        }

        @NonNull
        public CynoVioNotificationOptions build() {
            return new CynoVioNotificationOptions(this);
        }
    }
}
