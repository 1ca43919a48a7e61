/*
 * Hands intent: and market: links from a WebView page to other apps instead of loading them in the
 * page.
 */
package com.pridalio.android.paycologin.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pridalio.android.paycologin.log.Logger;

import java.net.URISyntaxException;

public class UrlSchemeUtils {
    private static final String TAG = UrlSchemeUtils.class.getSimpleName();

    public static boolean isIntentOrMarketScheme(String url) {
        return url.startsWith("intent:") || url.startsWith("market:");
    }

    /**
     * Opens a market: link in the store. Starts the app an intent: link names; when it is not
     * installed, loads the link's fallback URL or opens the app's store page.
     */
    public static void handlingIntentOrMarketScheme(WebView view, String url) {
        Context context = view.getContext();
        try {
            // A market: link goes straight to whichever app handles that URI.
            if (url.startsWith("market:")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With the component and selector cleared, the intent resolves only through intent
            // filters that accept the browsable category, so a link cannot name one activity
            // directly.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // The page's own fallback address, taken from the S.browser_fallback_url part of
                // the intent: link.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null) {
                    view.loadUrl(fallbackUrl);
                } else if (intent.getPackage() != null) {
                    // If no store app is installed, this start throws ActivityNotFoundException,
                    // which the outer catch logs.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
                }
            }
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Logger.e(TAG, "Cannot open " + url, e);
        }
    }
}
