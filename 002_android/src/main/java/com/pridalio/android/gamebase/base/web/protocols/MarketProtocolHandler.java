/*
 * Wraps the market: URL in an ACTION_VIEW Intent and starts it from the given activity, so the
 * installed app that resolves the URI opens it. An exception from starting is only logged, and the
 * web view is not used. The handler keeps no fields, so parcelling writes nothing and CREATOR
 * builds a new instance.
 */
package com.pridalio.android.gamebase.base.web.protocols;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;

/**
 * market:// links open the store app.
 */
public class MarketProtocolHandler implements CustomSchemeHandler {
    public static final Parcelable.Creator<MarketProtocolHandler> CREATOR = new Parcelable.Creator<MarketProtocolHandler>() {
        public MarketProtocolHandler createFromParcel(Parcel source) {
            return new MarketProtocolHandler();
        }

        public MarketProtocolHandler[] newArray(int size) {
            return new MarketProtocolHandler[size];
        }
    };

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView view, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.w("MarketProtocolHandler", "Can't open '" + url + "' : " + e.getMessage());
        }
        // True on both paths; on failure nothing is loaded in the web view.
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
