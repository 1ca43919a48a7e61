/*
 * Wraps the source of a message's large icon. from requires a non-empty source string in the JSON
 * object and otherwise returns null after logging. The value crosses a Parcel as a single string.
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
 * Contains a large icon information for message.
 */
public class LargeIconInfo implements Parcelable {
    private static final String TAG = LargeIconInfo.class.getSimpleName();

    private static final String KEY_SOURCE = "source";

    @Nullable
    private String source;

    public LargeIconInfo(@Nullable String source) {
        this.source = source;
    }

    @Nullable
    public static LargeIconInfo from(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // optString returns an empty string when source is missing, so a missing source and an
        // empty one are rejected the same way.
        String source = jsonObject.optString(KEY_SOURCE);
        if (TextUtils.isEmpty(source)) {
            PushLog.e(TAG, "largeIcon.source is invalid : " + source);
            return null;
        }

        return new LargeIconInfo(source);
    }

    protected LargeIconInfo(Parcel in) {
        // Reads back the one string writeToParcel writes, so both sides must stay limited to that
        // single field in the same position.
        source = in.readString();
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    @NonNull
    @Override
    public String toString() {
        return "LargeIconInfo{" +
                "source='" + source + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
    }

    public static final Creator<LargeIconInfo> CREATOR = new Creator<LargeIconInfo>() {
        @Override
        public LargeIconInfo createFromParcel(Parcel in) {
            return new LargeIconInfo(in);
        }

        @Override
        public LargeIconInfo[] newArray(int size) {
            return new LargeIconInfo[size];
        }
    };
}
