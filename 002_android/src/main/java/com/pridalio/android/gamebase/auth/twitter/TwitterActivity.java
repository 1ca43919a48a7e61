/*
 * Runs a Twitter OAuth sign-in inside a WebView and returns the outcome to the launching activity
 * as a result Intent. onCreate reads the login URL, OAuth token and three flags from the launching
 * Intent, prepares the views and WebView, optionally clears cookies, then loads the login page
 * with the token attached. The WebViewClient checks each navigation and page event: a "denied"
 * query parameter cancels, a main-frame load error fails, and each finished page is examined for a
 * result. In PIN mode an injected script reads the PIN from the page and reports it through a
 * JavaScript bridge; otherwise the page URL is searched for an oauth_verifier parameter. Success,
 * cancel and error paths all build an Intent and end through finishWithResult.
 */
package com.pridalio.android.gamebase.auth.twitter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;

import java.net.URI;
import java.net.URISyntaxException;

public class TwitterActivity extends Activity {
    private WebView webView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private ProgressBar progressBar;
    private View closeButton;
    private TextView titleView;

    /**
     * Set once in onCreate and added to the cancel and error results, so the caller can see which
     * URL the failed or abandoned attempt used.
     */
    private String loginUrl;

    /**
     * Chosen by the "isUsingPinCode" extra; handlePageFinished uses it to pick between reading a
     * PIN from the page and reading oauth_verifier from the URL.
     */
    private boolean usingPinCode;
    private boolean debugMode;
    private boolean shouldClearSession;

    private String buildLoginUrl(String twitterLoginUrl, String oAuthToken) {
        Uri.Builder uriBuilder = Uri.parse(twitterLoginUrl).buildUpon();
        uriBuilder.appendQueryParameter("oauth_token", oAuthToken);
        return uriBuilder.build().toString();
    }

    private void initTitleView() {
        titleView = findViewById(R.id.title_view);
        titleView.setText("Twitter Login");
    }

    private void initCloseButton() {
        closeButton = findViewById(R.id.close_button);
        // The close button cancels exactly as the back key does, so both report the same result
        // code and extras.
        closeButton.setOnClickListener(view -> returnCancelled());
    }

    /**
     * WebView calls bridge methods on a background thread rather than the UI thread, so view
     * changes are posted with runOnUiThread.
     */
    private class TwitterGetPinCodeJavaScriptInterface {
        @JavascriptInterface
        public void getPinCode(String pinCode) {
            // An empty value, or the text "undefined" or "null", means no PIN element was found on
            // this page; the page is shown so the user can keep going.
            if (TextUtils.isEmpty(pinCode) || pinCode.equalsIgnoreCase("undefined") || pinCode.equalsIgnoreCase("null")) {
                runOnUiThread(() -> webView.setVisibility(View.VISIBLE));
                return;
            }

            if (pinCode.length() > 0) {
                Logger.d("TwitterActivity", "Twitter pinCode received");
                // The page is hidden before finishing; returnPinCode itself runs on the bridge
                // thread.
                runOnUiThread(() -> webView.setVisibility(WebView.INVISIBLE));
                returnPinCode(pinCode);
            }
        }
    }

    private void addPinCodeInterface(WebView webView) {
        // The name registered here must match window.twitterJsInterface in the script that
        // handlePageFinished injects.
        webView.addJavascriptInterface(new TwitterGetPinCodeJavaScriptInterface(), "twitterJsInterface");
    }

    private void setWebContentsDebugging(boolean isDebugMode) {
        // setWebContentsDebuggingEnabled exists only from KitKat on and is static, so it applies
        // to every WebView in the app process, not just this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.d("TwitterActivity", "Set WebView Debugging(" + (isDebugMode ? "true" : "false") + ")");
            WebView.setWebContentsDebuggingEnabled(isDebugMode);
        }
    }

    private void initProgressBar() {
        progressBar = findViewById(R.id.progressbar);
    }

    private void returnPinCode(String pinCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("pinCode", pinCode);

        // 100: login succeeded
        finishWithResult(100, returnIntent);
    }

    /**
     * Uses the same success code as the PIN path; the caller tells them apart by which extra is
     * present, "pinCode" or "oAuthVerifier".
     */
    private void returnOAuthVerifier(String oAuthVerifier) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("oAuthVerifier", oAuthVerifier);

        finishWithResult(100, returnIntent);
    }

    private void finishWithError(int gamebaseErrorCode, String errorMessage) {
        // The exception is serialized to JSON for the "error" extra, since the result crosses
        // activities as Intent data.
        GamebaseException error = new GamebaseException("com.pridalio.android.gamebase.auth.twitter.TwitterActivity", gamebaseErrorCode, errorMessage);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("error", error.toJsonString());
        returnIntent.putExtra("loginUrl", loginUrl);

        // 102: login failed
        finishWithResult(102, returnIntent);
    }

    private void returnCancelled() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("loginUrl", loginUrl);

        // 101: login cancelled
        finishWithResult(101, returnIntent);
    }

    private void finishWithResult(int resultCode, Intent returnIntent) {
        // The result must be set before finish() so that it is the one delivered to the caller.
        setResult(resultCode, returnIntent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = findViewById(R.id.webview);
        webViewClient = new TwitterWebViewClient();
        webChromeClient = new TwitterWebChromeClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        WebSettings settings = webView.getSettings();
        // JavaScript is required both by the login page and by the PIN-reading script injected
        // after each page loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    private class TwitterWebViewClient extends WebViewClient {
        final TwitterActivity activity = TwitterActivity.this;

        private TwitterWebViewClient() {
            super();
        }

        /**
         * Maps a WebViewClient error code to a name and message, e.g. ERROR_TIMEOUT (-8) with
         * description "net::ERR_TIMED_OUT" gives "[ERROR_TIMEOUT(-8)] Connection timed
         * out(net::ERR_TIMED_OUT)"; codes not listed fall to ERROR_NOT_DEFINED.
         */
        private void handleReceivedError(int errorCode, String description, String failingUrl) {
            String error;
            String message;
            switch(errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                    error = "ERROR_AUTHENTICATION";
                    message = "User authentication failed on server";
                    break;
                case WebViewClient.ERROR_BAD_URL:
                    error = "ERROR_BAD_URL";
                    message = "Malformed URL";
                    break;
                case WebViewClient.ERROR_CONNECT:
                    error = "ERROR_CONNECT";
                    message = "Failed to connect to the server";
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    error = "ERROR_FAILED_SSL_HANDSHAKE";
                    message = "Failed to perform SSL handshake";
                    break;
                case WebViewClient.ERROR_FILE:
                    error = "ERROR_FILE";
                    message = "Generic file error";
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    error = "ERROR_FILE_NOT_FOUND";
                    message = "File not found";
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    error = "ERROR_HOST_LOOKUP";
                    message = "Server or proxy hostname lookup failed";
                    break;
                case WebViewClient.ERROR_IO:
                    error = "ERROR_IO";
                    message = "Failed to read or write to the server";
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    error = "ERROR_PROXY_AUTHENTICATION";
                    message = "User authentication failed on proxy";
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    error = "ERROR_REDIRECT_LOOP";
                    message = "Too many redirects";
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                    error = "ERROR_UNKNOWN";
                    message = "Generic error";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    error = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    message = "Unsupported authentication scheme (not basic or digest)";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    error = "ERROR_UNSUPPORTED_SCHEME";
                    message = "Unsupported URI scheme";
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    error = "ERROR_TIMEOUT";
                    message = "Connection timed out";
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    error = "ERROR_TOO_MANY_REQUESTS";
                    message = "Too many requests during this load";
                    break;
                case WebViewClient.ERROR_UNSAFE_RESOURCE:
                    error = "ERROR_UNSAFE_RESOURCE";
                    message = "Resource load was canceled by Safe Browsing";
                    break;
                default:
                    error = "ERROR_NOT_DEFINED";
                    message = "Not defined in WebViewClient.java";
            }
            String errorMessage = "[" + error + "(" + errorCode + ")] " + message + "(" + ((description == null) ? "null" : description) + ")";

            Logger.w("TwitterActivity", "onReceivedError(" + ((failingUrl != null) ? failingUrl : "null") + "): " + errorMessage);

            // Errors on the app's own callback scheme are expected and only hide the page.
            if (failingUrl != null && failingUrl.startsWith("gamebase://twitterLoginCallback")) {
                activity.webView.setVisibility(WebView.INVISIBLE);
            } else {
                // The raw WebView error code is passed on as the Gamebase error code.
                activity.finishWithError(errorCode, errorMessage);
            }
        }

        /**
         * Cancels when any query parameter starts with "denied", e.g. "?denied=xyz" or
         * "?a=1&denied=xyz"; returns false with no query, an empty query, or an unparseable URL,
         * the last case being logged.
         */
        private boolean handleDeniedRedirect(String url) {
            try {
                URI uri = new URI(url);
                String query = uri.getQuery();

                if (query == null) {
                    return false;
                }

                if (query.isEmpty()) {
                    return false;
                }

                for (String parameter : query.split("&")) {
                    if (parameter.startsWith("denied")) {
                        activity.returnCancelled();
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                Logger.e("TwitterActivity", "Error is occured when twitter logged-in process.(" + e.toString() + ")");
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleDeniedRedirect(url)) {
                // The cancel result is already set and finish() requested; returning false lets
                // the WebView carry on with this navigation.
                return false;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ overload forwards to the String version so both keep the same
            // denied-redirect handling.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page is hidden and the progress bar shown until the page finishes and
            // handlePageFinished decides what to do.
            activity.webView.setVisibility(WebView.INVISIBLE);
            activity.progressBar.setVisibility(ProgressBar.VISIBLE);

            Logger.d("TwitterActivity", "onPageStarted(" + url + ")");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            activity.progressBar.setVisibility(ProgressBar.INVISIBLE);
            // Each finished page goes to handlePageFinished, which either injects the PIN script
            // or looks for a verifier in the URL.
            activity.handlePageFinished(activity.webView, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors from both overloads go through the same handler, so logging and finishing
            // behave the same on every API level.
            handleReceivedError(errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts do not end the login.
            if (request != null && !request.isForMainFrame()) {
                return;
            }
            // The literal "null" is the fallback when the request carries no URL; it never matches
            // the callback prefix, so that case finishes with an error.
            String failingUrl = "null";
            if (request != null && request.getUrl() != null) {
                failingUrl = request.getUrl().toString();
            }
            handleReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()), failingUrl);
        }
    }

    private class TwitterWebChromeClient extends WebChromeClient {
        final TwitterActivity activity = TwitterActivity.this;

        private TwitterWebChromeClient() {
            super();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebChromeClient reports progress from 0 to 100, which drives the bar directly.
            activity.progressBar.setProgress(newProgress);
        }
    }

    private void handlePageFinished(WebView webView, String url) {
        if (usingPinCode) {
            // Reads the PIN shown on the page and passes it to the JavaScript interface.
            webView.loadUrl("javascript:window.twitterJsInterface.getPinCode((function() { var ele_code = document.querySelector('#oauth_pin > p > kbd > code'); if(ele_code === null) return null; var code = ele_code.innerHTML; return code;})())");
        } else {
            String oAuthVerifier = getOAuthVerifier(url);
            if (oAuthVerifier != null) {
                webView.setVisibility(WebView.INVISIBLE);
                returnOAuthVerifier(oAuthVerifier);
            }
        }
    }

    private String getOAuthVerifier(String url) {
        return Uri.parse(url).getQueryParameter("oauth_verifier");
    }

    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, removal is asynchronous and the callback logs whether any cookies
            // were removed; older versions need a CookieSyncManager instance before CookieManager
            // is used.
            CookieManager.getInstance().removeAllCookies(aBoolean -> Logger.d("TwitterActivity", "aBoolean : " + aBoolean));
        } else {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_layout);

        Intent intent = getIntent();
        String twitterLoginUrl = intent.getStringExtra("twitterLoginUrl");
        String oAuthToken = intent.getStringExtra("oAuthToken");
        // Each flag defaults to false when its extra is missing.
        debugMode = intent.getBooleanExtra("isDebugMode", false);
        shouldClearSession = intent.getBooleanExtra("shouldClearSession", false);
        usingPinCode = intent.getBooleanExtra("isUsingPinCode", false);

        initTitleView();
        initCloseButton();

        initWebView();
        setWebContentsDebugging(debugMode);
        // The bridge is added before the first loadUrl because an added JavaScript interface is
        // visible only to pages loaded after it is registered.
        addPinCodeInterface(webView);

        initProgressBar();

        if (shouldClearSession) {
            // Cookies are cleared before the login page loads so an earlier Twitter session is not
            // picked up.
            clearCookies();
        }

        loginUrl = buildLoginUrl(twitterLoginUrl, oAuthToken);
        Logger.d("TwitterActivity", "Twitter Login URL: " + loginUrl);

        webView.loadUrl(loginUrl);
    }

    @Override
    public void onBackPressed() {
        // super is not called; the back key ends through returnCancelled so the caller still
        // receives the cancel result and loginUrl.
        returnCancelled();
    }
}
