/*
 * Helpers that read device and app facts: the user agent, the device's own phone number, whether
 * any activity handles an action, and the package name.
 */
package com.pridalio.android.paycologin.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;

public class AppInfoUtils {

    public static String getUserAgentString(WebView webView, String product, String version) {
        // Appends product/version to the WebView's default agent; "Product" and "1.0" give
        // "<default agent> Product/1.0".
        return webView.getSettings().getUserAgentString() + " " + product + "/" + version;
    }

    /** The device's own mobile number in national form ("010..."), or "" when unknown or not allowed. */
    public static String getValidMobileNumber() {
        Context context = PaycoLoginConfig.getContext();
        if (!PermissionUtils.hasPermission(context, PermissionUtils.getPhoneNumberPermission(context))) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephonyManager == null ? null : telephonyManager.getLine1Number();
        // Keeps digits and plus signs, then turns a leading +82 into 0: "+82 10-1234-5678" becomes
        // "01012345678".
        number = number == null ? "" : number.replaceAll("[^0-9+]", "").replaceFirst("^\\+82", "0");
        // Only 010, 011, 016, 017, 018 or 019 followed by seven or eight digits passes; any other
        // number, landlines included, gives "".
        return number.matches("01[016789]\\d{7,8}") ? number : "";
    }

    public static boolean isExistIntentFilter(Context context, String action) {
        return !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    public static String getCurrentAppPackageName() {
        return PaycoLoginConfig.getContext().getPackageName();
    }
}
