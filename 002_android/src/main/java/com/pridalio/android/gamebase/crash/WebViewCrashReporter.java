/*
 * Builds a string map from a renderer-gone detail: whether it crashed, its renderer priority at
 * exit as text, and the view's URL.
 */
package com.pridalio.android.gamebase.crash;

import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.Map;

/**
 * What an internal report tells of a web view whose renderer process went away.
 */
public final class WebViewCrashReporter {
    private WebViewCrashReporter() {
    }

    /**
     * RenderProcessGoneDetail exists from API 26, so callers on older versions must not reach this
     * method.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static Map<String, String> createCrashData(@Nullable WebView view, RenderProcessGoneDetail detail) {
        Map<String, String> data = new HashMap<>();
        data.put("didCrash", String.valueOf(detail.didCrash()));
        data.put("rendererPriorityAtExit", String.valueOf(detail.rendererPriorityAtExit()));
        // The value is null when there is no view or the view has no URL; HashMap keeps the null.
        data.put("url", view != null ? view.getUrl() : null);
        return data;
    }
}
