/*
 * Builds immutable analytics event records for push messages, checks whether they can be reported,
 * and turns them into a JSON request body. A Builder starts from the app key and service zone
 * saved in push preferences, takes the push type and receipt data from a push message or from
 * setters, and build() freezes them into string fields. The Builder's date is a preformatted
 * string, and the current UTC time is used when it is null or empty. Events cross process
 * boundaries as Parcels, where write and read order must match, and can also be Java-serialized
 * because every field is a String.
 */
package com.cynovio.android.push.analytics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.push.PushLog;
import com.cynovio.android.push.internal.PushPreferences;
import com.cynovio.android.push.message.CynoVioPushMessage;
import com.cynovio.android.push.util.DateUtils;
import com.cynovio.android.util.TextUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and set once in a constructor, so an instance never changes after build()
 * or unparcelling.
 */
public class AnalyticsEvent implements Parcelable, Serializable {
    private static final long serialVersionUID = 5648141905575776964L;

    private static final String TAG = AnalyticsEvent.class.getSimpleName();

    private final @Nullable String mAppKey;
    /**
     * Holds the enum constant's name() rather than the enum, so parcelling and serialization carry
     * only a plain string.
     */
    private final @Nullable String mServiceZone;
    private final @Nullable String mPushType;
    private final @Nullable String mEventType;
    private final @Nullable String mReceiptData;
    /**
     * Never null: both constructors fall back to the current time when no date is supplied.
     */
    private final @NonNull String mDate;

    private AnalyticsEvent(@NonNull Builder builder) {
        this.mAppKey = builder.appKey;
        // A null zone stays null here, so isValid() later rejects the event.
        this.mServiceZone = (builder.serviceZone != null) ? builder.serviceZone.name() : null;
        this.mPushType = builder.pushType;
        this.mEventType = builder.eventType;
        this.mReceiptData = builder.receiptData;
        // A supplied date string is stored verbatim without parsing or reformatting; null or ""
        // becomes the current time formatted by DateUtils as UTC.
        this.mDate = TextUtil.isEmpty(builder.date) ? DateUtils.toStringFromUtcTime(new Date()) : builder.date;
    }

    // Parcelable ---------------------------------------------------------------------------------
    protected AnalyticsEvent(Parcel in) {
        // Reads must follow writeToParcel's order exactly: app key, zone, push type, event type,
        // receipt, date; a mismatch would silently shift values into the wrong fields.
        mAppKey = in.readString();
        mServiceZone = in.readString();
        mPushType = in.readString();
        mEventType = in.readString();
        mReceiptData = in.readString();
        String date = in.readString();
        // An empty or null parcelled date is replaced with the unparcelling time, which keeps
        // mDate non-null.
        mDate = TextUtil.isEmpty(date) ? DateUtils.toStringFromUtcTime(new Date()) : date;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppKey);
        dest.writeString(mServiceZone);
        dest.writeString(mPushType);
        dest.writeString(mEventType);
        dest.writeString(mReceiptData);
        dest.writeString(mDate);
    }
    //----------------------------------------------------------------------------------------------

    public @Nullable String getAppKey() {
        return mAppKey;
    }

    public @Nullable String getServiceZone() {
        return mServiceZone;
    }

    public @Nullable String getPushType() {
        return mPushType;
    }

    public @Nullable String getEventType() {
        return mEventType;
    }

    public @Nullable String getReceiptData() {
        return mReceiptData;
    }

    public @NonNull String getDate() {
        return mDate;
    }

    /**
     * Return a value indicating whether this event is valid.
     *
     * @return False if the app key or the service zone is null, the event type or the push type is
     * not supported, or the receipt data is missing. True otherwise.
     */
    public boolean isValid() {
        // The checks run in this fixed order and only the first failure is logged; an event
        // lacking an app key and also having a bad event type logs only this message.
        if (mAppKey == null || mServiceZone == null) {
            PushLog.e(TAG, "CynoVioPush has never been initialized.");
            return false;
        }

        if (!isSupportEventType()) {
            PushLog.e(TAG, "\"" + mEventType + "\" is an unknown event type.");
            return false;
        }

        if (!isSupportPushType()) {
            PushLog.e(TAG, "Push type \"" + mPushType + "\" does not support analytics.");
            return false;
        }

        // Only presence is checked here; receipt text that is not a JSON object still passes and
        // fails later in toRequestBody().
        if (mReceiptData == null) {
            PushLog.e(TAG, "Cannot find receipt data.");
            return false;
        }

        return true;
    }

    /**
     * Return a value indicating whether the event type is supported for analytics.
     *
     * @return True if the event type is valid.
     */
    public boolean isSupportEventType() {
        // Comparison is case-sensitive, so "opened" is rejected.
        return mEventType != null &&
                (mEventType.equals("OPENED") || mEventType.equals("RECEIVED"));
    }

    /**
     * Return a value indicating whether the push type is supported for analytics.
     *
     * @return True if the push type is valid.
     */
    public boolean isSupportPushType() {
        return mPushType != null &&
                (mPushType.equals("FCM") || mPushType.equals("ADM"));
    }

    /**
     * Create a request body of json string value for analytics.
     *
     * @return a request body of json string.
     * @throws JSONException if the value cannot be converted to JSON.
     */
    public @NonNull String toRequestBody() throws JSONException {
        // App key, service zone and push type are not part of the body. Android's JSONObject.put
        // removes a key when the value is null, so a null event type leaves "event" out.
        JSONObject jsonObject = new JSONObject()
                .put("event", mEventType)
                .put("eventDateTime", mDate);
        if (mReceiptData != null) {
            // The receipt is nested as an object, not a string: receipt {"id":1} with "OPENED"
            // yields {"event":"OPENED","eventDateTime":...,"messageDeliveryReceiptData":{"id":1}};
            // non-object text throws JSONException.
            jsonObject.put("messageDeliveryReceiptData", new JSONObject(mReceiptData));
        }
        return jsonObject.toString();
    }

    @Override
    public @NonNull String toString() {
        // The app key and full receipt data appear in the output as they are.
        return "AnalyticsEvent{" +
                "appKey='" + mAppKey + '\'' +
                ", serviceZone=" + mServiceZone +
                ", eventType='" + mEventType + '\'' +
                ", pushType='" + mPushType + '\'' +
                ", receiptData='" + mReceiptData + '\'' +
                ", date='" + mDate + '\'' +
                '}';
    }

    /**
     * Event type is fixed at construction; every other value can be overridden, and the last
     * setter call for a field wins.
     */
    public static class Builder {
        private final @NonNull String eventType;
        private @Nullable String appKey;
        private @Nullable ServiceZone serviceZone;
        private @Nullable String pushType;
        private @Nullable String receiptData;
        private @Nullable String date;

        public Builder(@NonNull Context context, @NonNull String eventType) {
            // Preferences are read once here, so values saved afterward are not seen by this
            // builder; if none were saved, key and zone stay null unless set.
            PushPreferences preferences = PushPreferences.getPreferences(context);
            this.appKey = preferences.getAppKey();
            this.serviceZone = preferences.getServiceZone();
            this.eventType = eventType;
        }

        public Builder setAppKey(@Nullable String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setServiceZone(@Nullable ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * Overwrites both push type and receipt data; a later setPushType or setReceiptData
         * replaces just that one value.
         */
        public Builder setPushMessage(@NonNull CynoVioPushMessage message) {
            this.pushType = message.getPushType();
            this.receiptData = message.getReceiptData();
            return this;
        }

        public Builder setPushType(@Nullable String pushType) {
            this.pushType = pushType;
            return this;
        }

        public Builder setReceiptData(@Nullable String receiptData) {
            this.receiptData = receiptData;
            return this;
        }

        /**
         * The string must already be in the format the backend expects, since it is never parsed
         * or checked.
         */
        public Builder setDate(@Nullable String date) {
            this.date = date;
            return this;
        }

        public @NonNull AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }
    }

    /**
     * The Parcelable framework uses this to rebuild events through the Parcel constructor above.
     */
    public static final Creator<AnalyticsEvent> CREATOR = new Creator<AnalyticsEvent>() {
        @Override
        public AnalyticsEvent createFromParcel(Parcel in) {
            return new AnalyticsEvent(in);
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };
}
