/*
 * Holds the optional rich parts of a push message: a group, a large icon, media and a list of
 * buttons. It is built either from a JSON object through from or from a parcel. from hands each
 * present sub-object to that part's own factory. The parcel constructor must read the parts in the
 * order writeToParcel writes them.
 */
package com.cynovio.android.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RichMessage implements Parcelable {
    private static final String GROUP_KEY = "group";
    private static final String LARGE_ICON_KEY = "largeIcon";
    private static final String MEDIA_KEY = "media";
    private static final String BUTTONS_KEY = "buttons";

    @Nullable
    private GroupInfo group;
    @Nullable
    private LargeIconInfo largeIcon;
    @Nullable
    private MediaInfo media;
    @Nullable
    private List<ButtonInfo> buttons;

    public RichMessage(@Nullable GroupInfo group, @Nullable LargeIconInfo largeIcon,
                       @Nullable MediaInfo media, @Nullable List<ButtonInfo> buttons) {
        this.group = group;
        this.largeIcon = largeIcon;
        this.media = media;
        this.buttons = buttons;
    }

    /**
     * Returns null only for a null input; otherwise each part whose key is absent stays null. When
     * a key is present but its value is not a JSON object, optJSONObject yields null, and that
     * null is what the part's factory receives.
     */
    @Nullable
    public static RichMessage from(@Nullable JSONObject richMessage) {
        if (richMessage == null) {
            return null;
        }

        GroupInfo group = null;
        if (richMessage.has(GROUP_KEY)) {
            group = GroupInfo.from(richMessage.optJSONObject(GROUP_KEY));
        }

        LargeIconInfo largeIconInfo = null;
        if (richMessage.has(LARGE_ICON_KEY)) {
            largeIconInfo = LargeIconInfo.from(richMessage.optJSONObject(LARGE_ICON_KEY));
        }

        MediaInfo media = null;
        if (richMessage.has(MEDIA_KEY)) {
            media = MediaInfo.from(richMessage.optJSONObject(MEDIA_KEY));
        }

        // buttons stays null when the key is absent, but becomes a list, possibly empty, once the
        // key is present (empty when it is not an array). Entries for which ButtonInfo.from gives
        // null are dropped, and the rest keep their order.
        List<ButtonInfo> buttons = null;
        if (richMessage.has(BUTTONS_KEY)) {
            JSONArray jsonArray = richMessage.optJSONArray(BUTTONS_KEY);
            buttons = new ArrayList<>();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                ButtonInfo button = ButtonInfo.from(jsonArray.optJSONObject(i));
                if (button != null) {
                    buttons.add(button);
                }
            }
        }

        return new RichMessage(group, largeIconInfo, media, buttons);
    }

    /**
     * Reads the parts in writeToParcel's order; buttons is always a non-null list here, created
     * fresh and then filled by readTypedList through ButtonInfo.CREATOR.
     */
    protected RichMessage(Parcel in) {
        this.group = in.readParcelable(GroupInfo.class.getClassLoader());
        this.largeIcon = in.readParcelable(LargeIconInfo.class.getClassLoader());
        this.media = in.readParcelable(MediaInfo.class.getClassLoader());
        this.buttons = new ArrayList<>();
        in.readTypedList(this.buttons, ButtonInfo.CREATOR);
    }

    public static final Creator<RichMessage> CREATOR = new Creator<RichMessage>() {
        @Override
        public RichMessage createFromParcel(Parcel in) {
            return new RichMessage(in);
        }

        @Override
        public RichMessage[] newArray(int size) {
            return new RichMessage[size];
        }
    };

    @Nullable
    public GroupInfo getGroup() {
        return group;
    }

    public void setGroup(@Nullable GroupInfo group) {
        this.group = group;
    }

    @Nullable
    public LargeIconInfo getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(@Nullable LargeIconInfo largeIcon) {
        this.largeIcon = largeIcon;
    }

    @Nullable
    public MediaInfo getMedia() {
        return media;
    }

    public void setMedia(@Nullable MediaInfo media) {
        this.media = media;
    }

    /**
     * Null when built from JSON without a buttons key or when set to null; the parcel constructor
     * always supplies a list.
     */
    @Nullable
    public List<ButtonInfo> getButtons() {
        return buttons;
    }

    public void setButtons(@Nullable List<ButtonInfo> buttons) {
        this.buttons = buttons;
    }

    /**
     * Relies on each part's own toString; a null part prints as null.
     */
    @NonNull
    @Override
    public String toString() {
        return "RichMessage{" +
                "group=" + group +
                ", largeIcon=" + largeIcon +
                ", media=" + media +
                ", buttons=" + buttons +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(group, flags);
        dest.writeParcelable(largeIcon, flags);
        dest.writeParcelable(media, flags);
        // writeTypedList stores each button through its own writeToParcel, matching readTypedList
        // with ButtonInfo.CREATOR in the parcel constructor.
        dest.writeTypedList(buttons);
    }
}
