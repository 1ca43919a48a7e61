/*
 * Carries one flag saying whether a push message's title and body are to be read as HTML; from
 * reads it from JSON, and it travels through parcels as an int.
 */
package com.cynovio.android.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class StyleInfo implements Parcelable {
    private static final String USE_HTML_STYLE_KEY = "useHtmlStyle";

    private boolean useHtml;

    public StyleInfo(boolean useHtml) {
        this.useHtml = useHtml;
    }

    @Nullable
    public static StyleInfo from(@Nullable JSONObject style) {
        if (style == null) {
            return null;
        }

        // optBoolean yields false when useHtmlStyle is missing, so an empty style object means
        // plain text.
        return new StyleInfo(style.optBoolean(USE_HTML_STYLE_KEY));
    }

    private StyleInfo(Parcel in) {
        // Reads the 1 or 0 that writeToParcel writes; any other int reads as false.
        this.useHtml = in.readInt() == 1;
    }

    public static final Creator<StyleInfo> CREATOR = new Creator<StyleInfo>() {
        @Override
        public StyleInfo createFromParcel(Parcel in) {
            return new StyleInfo(in);
        }

        @Override
        public StyleInfo[] newArray(int size) {
            return new StyleInfo[size];
        }
    };

    public boolean isUseHtml() {
        return useHtml;
    }

    public void setUseHtml(boolean useHtml) {
        this.useHtml = useHtml;
    }

    @NonNull
    @Override
    public String toString() {
        return "StyleInfo{" +
                "useHtml=" + '\'' + useHtml + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.useHtml ? 1 : 0);
    }
}
