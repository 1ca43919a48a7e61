/*
 * Holds one message button: a type, a label and an optional link and hint. from builds it from a
 * JSON object. It returns null, after logging, when the object is null, the type is missing or not
 * recognised, or the name is empty. Across a Parcel the type travels as its enum constant name,
 * followed by name, link and hint, and the Parcel constructor reads them back in that same order.
 */
package com.cynovio.android.push.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;

import org.json.JSONObject;

public class ButtonInfo implements Parcelable {
    private static final String TAG = ButtonInfo.class.getSimpleName();

    private static final String KEY_BUTTON_TYPE = "buttonType";
    private static final String KEY_NAME = "name";
    private static final String KEY_LINK = "link";
    private static final String KEY_HINT = "hint";

    @NonNull
    private ButtonType buttonType;
    @Nullable
    private String name;
    @Nullable
    private String link;
    @Nullable
    private String hint;

    public ButtonInfo(@NonNull ButtonType buttonType, @NonNull String name, @Nullable String link,
                      @Nullable String hint) {
        this.buttonType = buttonType;
        this.name = name;
        this.link = link;
        this.hint = hint;
    }

    @Nullable
    public static ButtonInfo from(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // optString yields an empty string for a missing key, which ButtonType.from maps to
        // UNKNOWN, so an absent type and an unrecognised one are both rejected here.
        ButtonType buttonType = ButtonType.from(jsonObject.optString(KEY_BUTTON_TYPE));
        if (buttonType == ButtonType.UNKNOWN) {
            PushLog.e(TAG, "button.buttonType is unknown");
            return null;
        }

        String name = jsonObject.optString(KEY_NAME);
        if (TextUtils.isEmpty(name)) {
            PushLog.e(TAG, "button.name is invalid : " + name);
            return null;
        }

        // Missing link or hint keys become empty strings rather than null, because optString falls
        // back to an empty string.
        return new ButtonInfo(buttonType, name, jsonObject.optString(KEY_LINK), jsonObject.optString(KEY_HINT));
    }

    protected ButtonInfo(Parcel in) {
        // Goes through ButtonType.from rather than valueOf, so an unknown or empty name read from
        // the Parcel comes back as UNKNOWN instead of throwing.
        buttonType = ButtonType.from(in.readString());
        name = in.readString();
        link = in.readString();
        hint = in.readString();
    }

    @NonNull
    public ButtonType getButtonType() {
        return buttonType;
    }

    public void setButtonType(@NonNull ButtonType buttonType) {
        this.buttonType = buttonType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    public void setLink(@Nullable String link) {
        this.link = link;
    }

    @Nullable
    public String getHint() {
        return hint;
    }

    public void setHint(@Nullable String hint) {
        this.hint = hint;
    }

    @NonNull
    @Override
    public String toString() {
        return "ButtonInfo{" +
                "buttonType=" + buttonType.name() +
                ", name='" + name + '\'' +
                ", link='" + link + '\'' +
                ", hint='" + hint + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, and writing
        // buttonType.name() is what lets ButtonType.from rebuild the constant on the other side.
        dest.writeString(buttonType.name());
        dest.writeString(name);
        dest.writeString(link);
        dest.writeString(hint);
    }

    public static final Creator<ButtonInfo> CREATOR = new Creator<ButtonInfo>() {
        @Override
        public ButtonInfo createFromParcel(Parcel in) {
            return new ButtonInfo(in);
        }

        @Override
        public ButtonInfo[] newArray(int size) {
            return new ButtonInfo[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public enum ButtonType {
        /**
         * UNKNOWN marks a type that could not be parsed, and ButtonInfo.from treats it as a
         * rejection even when the input literally spells UNKNOWN.
         */
        UNKNOWN,
        /**
         * A button for replying to a message.
         */
        REPLY,
        /**
         * A button to open the app.
         */
        OPEN_APP,
        /**
         * A button to open a URL.
         */
        OPEN_URL,
        /**
         * A button to dismiss a message.
         */
        DISMISS;

        private static final String TAG = ButtonType.class.getSimpleName();

        @NonNull
        public static ButtonType from(@Nullable String type) {
            if (TextUtils.isEmpty(type)) {
                PushLog.e(TAG, "richMessage.buttons.buttonType MUST NOT be null or empty");
                return UNKNOWN;
            }

            try {
                // valueOf needs the exact constant name, case included: "OPEN_URL" gives OPEN_URL,
                // while "open_url" throws and ends as UNKNOWN.
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                PushLog.e(TAG, "Invalid richMessage.buttons.buttonType=" + type, e);
                return UNKNOWN;
            }
        }
    }
}
