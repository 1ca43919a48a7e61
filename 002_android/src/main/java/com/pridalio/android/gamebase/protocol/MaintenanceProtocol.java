/*
 * Holds maintenance details and answers a web page's custom-scheme request by calling a JavaScript
 * function named in the URL's callback parameter. The function receives the message, localized
 * begin and end dates and times, the detail message, an empty string and the hideDate flag. The
 * object travels through a Parcel as one Bundle, so writeToParcel and CREATOR must agree on every
 * key.
 */
package com.pridalio.android.gamebase.protocol;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MaintenanceProtocol implements CustomSchemeHandler {
    public static final String TAG = "MaintenanceProtocol";
    public static final String APP_NAME = "gamebase";
    public static final String GET_MAINTENANCE_INFO = "getMaintenanceInfo";

    /**
     * The callback name is pasted unquoted into javascript: code, so only dotted identifier paths
     * pass. For example, "cb_1" and "window.app.onInfo" match, while "alert(1)", "a..b" and "1cb"
     * do not.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private final String message;
    private final String detailMessage;
    private final String beginDate;
    private final String endDate;
    private final String timeZone;

    /**
     * Epoch milliseconds, turned into Date objects when the page is answered.
     */
    private final long localBeginDate;
    private final long localEndDate;

    private final String pageTypeCode;
    private final boolean hideDate;

    /**
     * Reads the single Bundle written by writeToParcel. A missing key yields null for strings, 0
     * for the longs and false for hideDate.
     */
    public static Parcelable.Creator<MaintenanceProtocol> CREATOR = new Parcelable.Creator<MaintenanceProtocol>() {
        @Override
        public MaintenanceProtocol createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle(MaintenanceProtocol.class.getClassLoader());
            return new MaintenanceProtocol(
                    bundle.getString("message"),
                    bundle.getString("detail_message"),
                    bundle.getString("begin_date"),
                    bundle.getString("end_date"),
                    bundle.getString("time_zone"),
                    bundle.getLong("local_begin_date"),
                    bundle.getLong("local_end_date"),
                    bundle.getString("page_type_code"),
                    bundle.getBoolean("hide_date")
            );
        }

        @Override

        public MaintenanceProtocol[] newArray(int size) {
            return new MaintenanceProtocol[size];
        }
    };

    public MaintenanceProtocol(String message, String detailMessage, String beginDate, String endDate, String timeZone, long localBeginDate, long localEndDate, String pageTypeCode, boolean hideDate) {
        this.message = message;
        this.detailMessage = detailMessage;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.timeZone = timeZone;
        this.localBeginDate = localBeginDate;
        this.localEndDate = localEndDate;
        this.pageTypeCode = pageTypeCode;
        this.hideDate = hideDate;
    }

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        String callback = uri.getQueryParameter("callback");
        // Uses the display language code from GamebaseSystemInfo when it is non-empty. Otherwise,
        // or if that lookup throws, it uses the device default locale.
        Locale locale = Locale.getDefault();
        try {
            String localeCode = GamebaseSystemInfo.getInstance().getDisplayLanguageCode();
            if (!StringUtils.isNullOrEmpty(localeCode)) {
                locale = new Locale(localeCode);
            }
        } catch (Exception e) {
            // ignore
        }

        Date beginDate = new Date(localBeginDate);
        Date endDate = new Date(localEndDate);
        // MEDIUM dates and LONG times in the chosen locale, using the formatter's default time
        // zone; the timeZone field plays no part here.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, locale);
        // These locals shadow the long fields, so from here on localBeginDate and localEndDate
        // name the formatted strings.
        String localBeginDate = dateFormat.format(beginDate);
        String localBeginTime = timeFormat.format(beginDate);
        String localEndDate = dateFormat.format(endDate);
        String localEndTime = timeFormat.format(endDate);

        // Returning true even when nothing is called tells the caller the URL was handled, so it
        // is not loaded as a normal page.
        if (TextUtils.isEmpty(callback)) {
            Logger.w(TAG, "Maintenance callback parameter is empty.");
            return true;
        }

        if (!CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
            Logger.w(TAG, "Maintenance callback parameter is not a valid function name.");
            return true;
        }

        // Every string argument is JSON-quoted and hideDate goes in as a bare true or false. With
        // callback "show", message "Down" and hideDate true, the code is javascript:show("Down",
        // "<date>", "<time>", "<date>", "<time>", "<detail>", "", true).
        final String code = "javascript:" + callback + "(" + quoteJs(message)
                + ", " + quoteJs(localBeginDate)
                + ", " + quoteJs(localBeginTime)
                + ", " + quoteJs(localEndDate)
                + ", " + quoteJs(localEndTime)
                + ", " + quoteJs(detailMessage)
                + ", " + quoteJs("")
                + ", " + hideDate
                + ")";

        Logger.d(TAG, "call " + code);
        // From KitKat onward, evaluateJavascript runs the code and logs its result. Older versions
        // load the javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(code, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.e(TAG, s);
                }
            });
        } else {
            webView.loadUrl(code);
        }

        return true;
    }

    private static String quoteJs(String value) {
        // String.valueOf turns a null message into the text "null", so JavaScript receives the
        // string "null" rather than a null value.
        return JSONObject.quote(String.valueOf(value));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle under the same keys that CREATOR reads back.
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("detail_message", detailMessage);
        bundle.putString("begin_date", beginDate);
        bundle.putString("end_date", endDate);
        bundle.putString("time_zone", timeZone);
        bundle.putLong("local_begin_date", localBeginDate);
        bundle.putLong("local_end_date", localEndDate);
        bundle.putString("page_type_code", pageTypeCode);
        bundle.putBoolean("hide_date", hideDate);
        dest.writeBundle(bundle);
    }
}
