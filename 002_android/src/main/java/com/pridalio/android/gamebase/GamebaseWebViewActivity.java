/*
 * Extends the base web view activity to finish itself when a close broadcast arrives, pass each
 * finished page to the user-scheme check, ask the user before loading past an SSL error, and
 * report a renderer crash and then finish. The close receiver is registered before the base
 * onCreate runs and unregistered in onDestroy, so it is live for the activity's whole lifetime.
 */
package com.pridalio.android.gamebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.crash.WebViewCrashReporter;

import java.util.Map;

/**
 * Gamebase 플랫폼 SDK 에서 사용하는 일반화된 WebView<br/>
 * WebViewActivity 를 상속받는 Gamebase 버전의 WebViewActivity 입니다.
 */
public class GamebaseWebViewActivity extends WebViewActivity {

    /**
     * Receives the broadcast that WebViewManager.closeWebView sends. If the extra is missing, or
     * reading it throws, the activity finishes with RESULT_OK.
     */
    protected final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 종료 결과값으로 resultCode 를 설정합니다.
            int resultCode = RESULT_OK;
            try {
                resultCode = intent.getIntExtra(WebViewManager.EXTRA_RESULT_CODE, RESULT_OK);
            } catch (Exception ignore) {
            }
            finishWithResult(resultCode);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering before super.onCreate means the receiver already exists while the base class
        // sets up the page.
        registerReceiver(closeReceiver, new IntentFilter(WebViewManager.ACTION_CLOSE_WEBVIEW));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered. That exception is
            // swallowed so that super.onDestroy still runs.
            unregisterReceiver(closeReceiver);
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        // Every finished URL goes to processUserSchemeEvent. It reports a URL to the data callback
        // only when the URL starts with one of the current user schemes.
        GamebaseCore.WebViewApi.processUserSchemeEvent(view, url);
    }

    @Override
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The load continues only if the user taps continue, which calls handler.proceed. The
        // negative button has a null listener.
        SimpleAlertDialog.show(
                this,
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("ssl_error_popup_title"),
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("ssl_error_popup_message"),
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("common_continue_button"),
                (dialog, which) -> {
                    if (handler != null) {
                        handler.proceed();
                    }
                },
                GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("common_negative_button"),
                null,
                false
        );
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Override
    protected boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The crash data is taken from the dead view before finishing.
        runOnUiThread(() -> {
            Logger.w("GamebaseWebViewActivity", "WebViewActivity finished due to unexpected native crash");

            Map<String, String> params = WebViewCrashReporter.createCrashData(view, detail);

            GamebaseInternalReport report = GamebaseCore.getInstance().getInternalReport();
            if (report != null) {
                String url = (view != null) ? view.getUrl() : null;
                report.reportRenderProcessGone(url, params);
            }

            // Checking isFinishing avoids a second finish when a close broadcast has already ended
            // the activity.
            if (!isFinishing()) {
                finish();
            }
        });
        // Returning true tells WebView that the app handled the lost renderer, so the app process
        // is not killed.
        return true;
    }
}
