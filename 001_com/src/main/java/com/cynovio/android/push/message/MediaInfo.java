/*
 * Describes media attached to a message: a media type, a source, and whether it can be expanded.
 * from accepts a JSON object only when its type parses to a known MediaType and its source is
 * non-empty; otherwise it logs and returns null. Across a Parcel the type goes as its constant
 * name, then the source, then expandable as an int.
 */
package com.cynovio.android.push.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.PushLog;

import org.json.JSONObject;

public class MediaInfo implements Parcelable {
    private static final String TAG = MediaInfo.class.getSimpleName();

    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_EXPANDABLE = "expandable";

    @NonNull
    private MediaType mediaType;
    @Nullable
    private String source;
    private boolean expandable;

    public MediaInfo(@NonNull MediaType mediaType, @Nullable String source, boolean expandable) {
        this.mediaType = mediaType;
        this.source = source;
        this.expandable = expandable;
    }

    @Nullable
    public static MediaInfo from(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // IMAGE is the only type that passes here, since an absent type, an unmatched one and the
        // literal string UNKNOWN all end as UNKNOWN and are rejected.
        MediaType mediaType = MediaType.from(jsonObject.optString(KEY_MEDIA_TYPE));
        if (mediaType == MediaType.UNKNOWN) {
            PushLog.e(TAG, "media.mediaType is unknown");
            return null;
        }

        String source = jsonObject.optString(KEY_SOURCE);
        if (TextUtils.isEmpty(source)) {
            PushLog.e(TAG, "media.source is invalid : " + source);
            return null;
        }

        // optBoolean gives false when expandable is absent, so media is not expandable unless the
        // JSON says otherwise.
        return new MediaInfo(mediaType, source, jsonObject.optBoolean(KEY_EXPANDABLE));
    }

    protected MediaInfo(Parcel in) {
        // Uses valueOf directly on the string, relying on writeToParcel having written
        // mediaType.name() first, in the same field order as here.
        mediaType = MediaType.valueOf(in.readString());
        source = in.readString();
        // writeToParcel stores the flag as 1 or 0, and any value other than 1 reads back as false.
        expandable = in.readInt() == 1;
    }

    @NonNull
    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(@NonNull MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public void setSource(@Nullable String source) {
        this.source = source;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaInfo{" +
                "mediaType='" + mediaType.name() + '\'' +
                ", source='" + source + '\'' +
                ", expandable=" + expandable +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaType.name());
        dest.writeString(source);
        dest.writeInt(expandable ? 1 : 0);
    }

    @SuppressWarnings("WeakerAccess")
    public enum MediaType {
        UNKNOWN,
        IMAGE;

        private static final String TAG = MediaType.class.getSimpleName();

        @NonNull
        public static MediaType from(@Nullable String type) {
            if (TextUtils.isEmpty(type)) {
                PushLog.e(TAG, "richMessage.media.mediaType cannot null or empty.");
                return UNKNOWN;
            }

            try {
                // Matching is exact and case-sensitive: "IMAGE" yields IMAGE, while "image" throws
                // and is turned into UNKNOWN by the catch below.
                return valueOf(type);
            } catch (IllegalArgumentException e) {
                PushLog.e(TAG, "richMessage.media.mediaType=" + type + " is not supported.", e);
                return UNKNOWN;
            }
        }
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
