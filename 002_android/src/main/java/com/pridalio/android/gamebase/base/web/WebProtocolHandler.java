package com.pridalio.android.gamebase.base.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.web.protocols.IntentProtocolHandler;
import com.pridalio.android.gamebase.base.web.protocols.MarketProtocolHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebProtocol handler for Webview.
 */
public class WebProtocolHandler implements CustomSchemeHandler {
    private static final String TAG = "WebProtocolHandler";

    /**
     * The Constant CREATOR.
     */
    public static Parcelable.Creator<WebProtocolHandler> CREATOR = new Parcelable.Creator<WebProtocolHandler>() {
        // The constructor first registers the default intent and market handlers. Entries read
        // from the parcel are then added, replacing any with the same key.
        public WebProtocolHandler createFromParcel(Parcel source) {
            WebProtocolHandler data = new WebProtocolHandler();
            data.readFromParcel(source);
            return data;
        }

        public WebProtocolHandler[] newArray(int size) {
            return new WebProtocolHandler[size];
        }
    };

    /**
     * The Web protocol list.
     */
    private final Map<String, CustomSchemeHandler> mWebProtocolList = new ConcurrentHashMap<>();

    /**
     * Instantiates a new web protocol handler.
     */
    public WebProtocolHandler() {
        setProtocol("intent", "", new IntentProtocolHandler());
        setProtocol("market", "", new MarketProtocolHandler());
    }

    @Override
    public boolean shouldHandleCustomScheme(Activity activity, WebView view, String url) {
        Logger.d(TAG, "shouldHandleCustomScheme()");

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);

        // Scheme 만 있는지 검사.
        String key = makeKey(uri.getScheme(), null);
        // A scheme-only entry takes precedence over any scheme+domain entry for the same scheme.
        CustomSchemeHandler protocol = mWebProtocolList.get(key);
        if (protocol == null) {
            // Scheme 과 domain 얻기.
            key = makeKey(uri.getScheme(), uri.getAuthority());
            protocol = mWebProtocolList.get(key);
        }
        Logger.v(TAG, "key: " + key);

        // With no matching entry the URL is reported as not handled here.
        if (protocol != null) {
            return protocol.shouldHandleCustomScheme(activity, view, url);
        } else {
            Logger.v(TAG, "Not found protocol");
            return false;
        }
    }

    /**
     * Sets the protocol.
     * 이미 설정된 key에 handler를 새로 설정할 경우 기존의 handler를 교체(delete) 후 새로 등록합니다.
     *
     * @param scheme  the scheme
     * @param domain  the domain
     * @param handler the handler
     */
    public void setProtocol(String scheme, String domain, @NonNull CustomSchemeHandler handler) {
        // Keys are lowercased, so matching is case-insensitive. A null domain and "" give the same
        // key.
        String key = makeKey(scheme, domain);
        // Replaces any handler already registered under this key.
        mWebProtocolList.put(key, handler);
    }

    /**
     * Remove protocol.
     * scheme과 domain이 이미 설정되어 있는 상태에서 해당 key와 handler의 mapping을 해제합니다.
     *
     * @param scheme the scheme
     * @param domain the domain
     */
    public void removeProtocol(String scheme, String domain) {
        String key = makeKey(scheme, domain);
        mWebProtocolList.remove(key);
    }

    /**
     * Make key.
     *
     * @param scheme the scheme
     * @param domain the domain
     * @return the string
     */
    public String makeKey(String scheme, String domain) {
        return (scheme + "://" + (domain != null ? domain : "")).toLowerCase();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each handler is stored as a Parcelable under its own key, so every registered handler is
        // written into the parcel.
        Set<String> keys = mWebProtocolList.keySet();
        Bundle bundle = new Bundle();
        for (String key : keys) {
            CustomSchemeHandler protocol = mWebProtocolList.get(key);
            bundle.putParcelable(key, protocol);
        }

        dest.writeBundle(bundle);
    }

    public void readFromParcel(Parcel source) {
        // The class loader is needed so the Bundle can recreate the handler classes when reading
        // them.
        Bundle bundle = source.readBundle(WebProtocolHandler.class.getClassLoader());
        for (String key : bundle.keySet()) {
            // Entries are added on top of the current map. Nothing already present is removed.
            mWebProtocolList.put(key, bundle.getParcelable(key));
        }
    }
}
