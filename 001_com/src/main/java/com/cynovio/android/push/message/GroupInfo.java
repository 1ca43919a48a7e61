/*
 * Holds the key and description of the group a message belongs to. from reads both from a JSON
 * object and returns null, after logging, if the object is null or the key is empty. The Parcel
 * constructor reads the key and then the description, the same order writeToParcel writes them.
 */
package com.cynovio.android.push.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;

import org.json.JSONObject;

/**
 * Contains a group information for message.
 */
public class GroupInfo implements Parcelable {
    private static final String TAG = GroupInfo.class.getSimpleName();

    private static final String KEY_KEY = "key";
    private static final String KEY_DESCRIPTION = "description";

    @Nullable
    private String key;
    @Nullable
    private String description;

    public GroupInfo(@NonNull String key, @NonNull String description) {
        this.key = key;
        this.description = description;
    }

    @Nullable
    public static GroupInfo from(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // A missing key comes back from optString as an empty string, so it fails the emptiness
        // check below just like an explicit empty value.
        String key = jsonObject.optString(KEY_KEY);
        if (TextUtils.isEmpty(key)) {
            PushLog.e(TAG, "group.key is invalid : " + key);
            return null;
        }

        // An absent description is accepted and becomes an empty string through optString; only
        // the key is required for a group.
        String description = jsonObject.optString(KEY_DESCRIPTION);
        if (description == null) {
            // Falls back to an empty description.
            description = "";
        }

        return new GroupInfo(key, description);
    }

    protected GroupInfo(Parcel in) {
        key = in.readString();
        description = in.readString();
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public void setKey(@Nullable String key) {
        this.key = key;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @NonNull
    @Override
    public String toString() {
        return "GroupInfo{" +
                "key='" + key + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor, which reads the key first and the
        // description second.
        dest.writeString(key);
        dest.writeString(description);
    }

    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
