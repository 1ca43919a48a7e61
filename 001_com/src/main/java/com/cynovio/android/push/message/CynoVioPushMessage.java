/*
 * Holds one incoming push notification built from a map of string extras, and carries it between
 * Android components as a Parcelable. The main constructor takes the message id, badge, sound,
 * click action and delivery-receipt fields straight from the map, and parses the style and rich
 * message values as JSON. It then uses the parsed style to decide whether title and body go
 * through HTML conversion. A message left with no title, body or rich message is reported to the
 * audit logger. The parcel constructor and writeToParcel must read and write the fields in the
 * same order.
 */
package com.cynovio.android.push.message;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.audit.PushAuditLogger;
import com.cynovio.android.push.util.ToStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused" })
public class CynoVioPushMessage implements Parcelable {
    /**
     * Push message title key
     */
    public static final String EXTRA_TITLE_KEY = "title";

    /**
     * Push message body key
     */
    public static final String EXTRA_BODY_KEY = "body";

    //region PRIVATE
    private static final String MESSAGE_ID_KEY = "messageId";
    // Keys looked up in the extras map by the main constructor; every value there is a string, and
    // the style and rich message values are expected to hold JSON objects.
    private static final String BADGE_KEY = "badge";
    private static final String SOUND_KEY = "sound";
    private static final String CLICK_ACTION_KEY = "clickAction";
    private static final String STYLE_KEY = "style";
    private static final String RICH_MESSAGE_KEY = "richMessage";
    private static final String MESSAGE_DELIVERY_RECEIPT_KEY = "messageDeliveryReceipt";
    private static final String MESSAGE_DELIVERY_RECEIPT_DATA_KEY = "messageDeliveryReceiptData";
    //endregion

    //region Message fields

    @NonNull
    private final String messageId;
    @NonNull
    private final String pushType;
    @Nullable
    private CharSequence title;
    @Nullable
    private CharSequence body;
    private int badgeNumber;
    @Nullable
    private String sound;
    @Nullable
    private String clickAction;
    // True only when the delivery receipt entry reads "true" in any letter case; it is set in the
    // constructors and has no setter.
    private boolean analyticsEnabled;
    @Nullable
    private StyleInfo style;
    @Nullable
    private RichMessage richMessage;

    @Nullable
    private final String receiptData;
    // The main constructor stores the caller's map itself, not a copy, so later changes on either
    // side are shared, and getExtras hands out this same map.
    @NonNull
    private final Map<String, String> extras;

    // A context does not travel in a parcel, so a restored message has none.
    @Nullable
    private Context context;

    //endregion

    public CynoVioPushMessage(@NonNull Context context, @NonNull String pushType, @Nullable CharSequence title,
                               @Nullable CharSequence body, @NonNull Map<String, String> extras) {
        this.context = context;
        this.pushType = pushType;
        this.extras = extras;
        // A missing message id becomes the empty string.
        this.messageId = extras.containsKey(MESSAGE_ID_KEY) ? extras.get(MESSAGE_ID_KEY) : "";
        // A badge that is not a number reads as 0, like a missing one.
        String badge = extras.get(BADGE_KEY);
        // The pattern allows an optional minus sign and one to nine digits, so parseInt cannot
        // overflow: "12" gives 12 and "-3" gives -3, while "1234567890", "+5" or "abc" all give 0.
        this.badgeNumber = badge != null && badge.matches("-?\\d{1,9}") ? Integer.parseInt(badge) : 0;
        this.sound = extras.get(SOUND_KEY);
        this.clickAction = extras.get(CLICK_ACTION_KEY);

        // A missing entry is null here, which parseBoolean turns into false.
        this.analyticsEnabled = Boolean.parseBoolean(extras.get(MESSAGE_DELIVERY_RECEIPT_KEY));
        this.receiptData = extras.get(MESSAGE_DELIVERY_RECEIPT_DATA_KEY);

        // Style must be parsed before title and body, which read it below; malformed JSON leaves
        // style null, so the text stays plain.
        if (extras.containsKey(STYLE_KEY)) {
            try {
                this.style = StyleInfo.from(new JSONObject(extras.get(STYLE_KEY)));
            } catch (JSONException ignored) {
            }
        }

        // Malformed rich message JSON leaves richMessage null, which then counts toward the
        // empty-message check below.
        if (this.extras.containsKey(RICH_MESSAGE_KEY)) {
            try {
                this.richMessage = RichMessage.from(new JSONObject(this.extras.get(RICH_MESSAGE_KEY)));
            } catch (JSONException ignored) {
            }
        }

        boolean isUseHtml = this.style != null && this.style.isUseHtml();
        // With HTML style the raw text goes through HtmlCompat.fromHtmlString; otherwise toString
        // keeps only the characters, so spans on the incoming CharSequence are dropped.
        if (title != null) {
            this.title = isUseHtml ? HtmlCompat.fromHtmlString(title.toString()) : title.toString();
        }

        if (body != null) {
            this.body = isUseHtml ? HtmlCompat.fromHtmlString(body.toString()) : body.toString();
        }

        // Runs after the conversions and after richMessage is parsed, so a payload carrying only a
        // rich message is not logged as empty.
        if (this.title == null && this.body == null && this.richMessage == null) {
            logEmptyMessage(this.context, extras);
        }
    }

    // Copies every extras entry into a JSON object, with each value passed through
    // ToStringUtils.nestedToString. The result goes as one string under receivedData with the
    // NOTIFICATION error. An entry that put rejects is skipped, so the rest are still logged.
    private void logEmptyMessage(@NonNull Context context, @NonNull Map<String, String> data) {
        JSONObject jsonData = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                jsonData.put(entry.getKey(), ToStringUtils.nestedToString(entry.getValue()));
            } catch (JSONException ignored) {
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("receivedData", ToStringUtils.toString(jsonData));

        PushAuditLogger.logError(context, "NOTIFICATION", "Receive empty title, empty body, and empty rich message", params, null);
    }

    //region Parcelable

    protected CynoVioPushMessage(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
        // only one of the two shifts every later read. A null id becomes the empty string and a
        // null push type becomes "FCM".
        String messageId = in.readString();
        this.messageId = messageId != null ? messageId : "";
        String pushType = in.readString();
        this.pushType = pushType != null ? pushType : "FCM";
        // Title and body use the TextUtils CharSequence format written by TextUtils.writeToParcel,
        // so they come back as CharSequence rather than plain String.
        this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.body = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.badgeNumber = in.readInt();
        this.sound = in.readString();
        this.clickAction = in.readString();
        this.analyticsEnabled = in.readInt() == 1;
        this.receiptData = in.readString();
        this.style = in.readParcelable(StyleInfo.class.getClassLoader());
        this.richMessage = in.readParcelable(RichMessage.class.getClassLoader());
        // Extras come back in a new HashMap, so a restored message shares no map with the one that
        // was written.
        this.extras = new HashMap<>();
        in.readMap(this.extras, getClass().getClassLoader());
    }

    public static final Creator<CynoVioPushMessage> CREATOR = new Creator<CynoVioPushMessage>() {
        @Override
        public CynoVioPushMessage createFromParcel(Parcel in) {
            return new CynoVioPushMessage(in);
        }

        @Override
        public CynoVioPushMessage[] newArray(int size) {
            return new CynoVioPushMessage[size];
        }
    };

    //endregion

    //region Getter/Setter

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    public String getPushType() {
        return pushType;
    }

    @Nullable
    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(@Nullable CharSequence title) {
        this.title = title;
    }

    @Nullable
    public CharSequence getBody() {
        return body;
    }

    public void setBody(@Nullable CharSequence body) {
        this.body = body;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    @Nullable
    public String getSound() {
        return sound;
    }

    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    @Nullable
    public String getClickAction() {
        return clickAction;
    }

    public void setClickAction(@Nullable String clickAction) {
        this.clickAction = clickAction;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    @Nullable
    public String getReceiptData() {
        return receiptData;
    }

    @Nullable
    public StyleInfo getStyle() {
        return style;
    }

    @Nullable
    public RichMessage getRichMessage() {
        return richMessage;
    }

    @NonNull
    public Map<String, String> getExtras() {
        return extras;
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    //endregion

    @NonNull
    @Override
    public String toString() {
        // Builds indented JSON of every field. Android's JSONObject.put removes a key when its
        // value is null, so unset optional fields are absent from the output rather than shown as
        // null. If any put throws, the default Object string is returned instead.
        try {
            JSONObject root = new JSONObject();
            root.put("messageId", messageId)
                    .put("pushType", pushType)
                    .put("title", title)
                    .put("body", body)
                    .put("badgeNumber", badgeNumber)
                    .put("sound", sound)
                    .put("clickAction", clickAction)
                    .put("isAnalyticsEnabled", analyticsEnabled)
                    .put("receiptData", receiptData)
                    .put("style", style)
                    .put("richMessage", richMessage)
                    .put("extras", extras);
            return root.toString(2);
        } catch (JSONException e) {
            return super.toString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Write order must match the parcel constructor; the context is never written.
        dest.writeString(messageId);
        dest.writeString(pushType);
        TextUtils.writeToParcel(title, dest, flags);
        TextUtils.writeToParcel(body, dest, flags);
        dest.writeInt(badgeNumber);
        dest.writeString(sound);
        dest.writeString(clickAction);
        // Written as 1 or 0 because the parcel constructor reads it back with readInt and compares
        // with 1.
        dest.writeInt(analyticsEnabled ? 1 : 0);
        dest.writeString(receiptData);
        dest.writeParcelable(style, flags);
        dest.writeParcelable(richMessage, flags);
        dest.writeMap(extras);
    }
}
