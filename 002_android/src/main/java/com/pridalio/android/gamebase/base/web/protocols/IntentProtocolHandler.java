/*
 * Parses the URL with Intent.parseUri in URI_INTENT_SCHEME mode and starts it from the given
 * activity. An exception from either step is logged and leads to the fallback path. The handler
 * keeps no fields, so parcelling writes nothing and CREATOR builds a new instance.
 */
package com.pridalio.android.gamebase.base.web.protocols;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;

/**
 * intent:// links start the app they name; without that app the web view loads the link's
 * browser_fallback_url, if it has one.
 */
public class IntentProtocolHandler implements CustomSchemeHandler {
    public static final Parcelable.Creator<IntentProtocolHandler> CREATOR = new Parcelable.Creator<IntentProtocolHandler>() {
        public IntentProtocolHandler createFromParcel(Parcel source) {
            return new IntentProtocolHandler();
        }

        public IntentProtocolHandler[] newArray(int size) {
            return new IntentProtocolHandler[size];
        }
    };

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView view, String url) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.w("IntentProtocolHandler", "Can't start '" + url + "' : " + e.getMessage());
            // intent is still null only when parseUri threw. When startActivity threw instead, for
            // example ActivityNotFoundException because no app matches, the parsed Intent exists
            // and its extra is read.
            String fallbackUrl = intent != null ? intent.getStringExtra("browser_fallback_url") : null;
            if (fallbackUrl != null && view != null) {
                view.loadUrl(fallbackUrl);
            }
        }
        // True on every path, including a failed start with no fallback.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
