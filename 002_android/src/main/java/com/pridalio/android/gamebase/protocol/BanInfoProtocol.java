/*
 * Answers a ban-details request from a WebView page. It reads the callback query parameter and
 * checks that it is a dotted chain of JavaScript identifiers. It then builds a JSON object that
 * pairs each KEYS entry with the value at the same index, and runs callback(json) in the
 * requesting view. The twelve values are kept as one string array, so the public constructor, the
 * Parcel round trip and the key loop all depend on the same order.
 */
package com.pridalio.android.gamebase.protocol;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Answers the ban detail page's {@code gamebase://getBanInfo?callback=fn} by calling {@code fn}
 * with the labels and values of the ban as one JSON object.
 */
public class BanInfoProtocol implements CustomSchemeHandler {
    private static final String TAG = "BanInfoProtocol";
    /**
     * Accepts names such as fn, $cb or app.ban.show, where each dot-separated part starts with a
     * letter, underscore or dollar sign; 1fn, a..b and fn() fail the match.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    /**
     * This order must match the public constructor's parameters, because the handler pairs KEYS[i]
     * with values[i] by index.
     */
    private static final String[] KEYS = {"title", "descriptionLabel", "userIdLabel", "userId",
            "reasonLabel", "reason", "dateLabel", "date", "csGuideMessage", "csLabel", "csUrl", "csInfo"};

    public static final Parcelable.Creator<BanInfoProtocol> CREATOR = new Parcelable.Creator<BanInfoProtocol>() {
        @Override
        public BanInfoProtocol createFromParcel(Parcel source) {
            // Rebuilds the handler from the array written by writeToParcel, so the values keep
            // their order.
            return new BanInfoProtocol(source.createStringArray());
        }

        @Override
        public BanInfoProtocol[] newArray(int size) {
            return new BanInfoProtocol[size];
        }
    };

    private final String[] values;

    public BanInfoProtocol(String title, String descriptionLabel, String userIdLabel, String userId,
                           String reasonLabel, String reason, String dateLabel, String date,
                           String csGuideMessage, String csLabel, String csUrl, String csInfo) {
        this(new String[]{title, descriptionLabel, userIdLabel, userId, reasonLabel, reason, dateLabel,
                date, csGuideMessage, csLabel, csUrl, csInfo});
    }

    private BanInfoProtocol(String[] values) {
        this.values = values;
    }

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView view, String url) {
        String callback = Uri.parse(url).getQueryParameter("callback");
        // Nothing is sent back to the page in this case, yet the method still returns true.
        if (TextUtils.isEmpty(callback) || !CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
            Logger.w(TAG, "The callback parameter is not a valid function name: " + callback);
            return true;
        }
        JSONObject banInfo = new JSONObject();
        try {
            // For org.json, putting a null value removes the key, so a null field is left out of
            // the object rather than sent as null.
            for (int i = 0; i < KEYS.length; i++) {
                banInfo.put(KEYS[i], values[i]);
            }
        } catch (JSONException e) {
            Logger.w(TAG, e.toString());
        }
        // The JSONObject prints as an object literal, giving a call such as
        // fn({"title":"...","userId":"..."}) that the page evaluates directly.
        view.evaluateJavascript("javascript:" + callback + "(" + banInfo + ")", null);
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values);
    }
}
