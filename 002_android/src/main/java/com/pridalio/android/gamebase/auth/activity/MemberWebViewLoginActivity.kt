/*
 * Runs a web login page in a WebView and returns its outcome to the calling activity as an
 * activity result. onCreate styles the title bar from intent extras and loads the "url" extra.
 * LoginWebViewClient watches each navigation for a URL that starts with the "serviceCallbackUrl"
 * extra, parses session, token and code from its query, and finishes with RESULT_OK. The close
 * button and back press finish with RESULT_CANCELED, while an empty url or a load error of the
 * login URL finishes with RESULT_FIRST_USER and an error JSON. The fields loginUrl,
 * serviceCallbackUrl and loadingIndicator are set in onCreate and read by the inner client, and
 * every exit passes through finishWithResult.
 */
package com.pridalio.android.gamebase.auth.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.loading.LoadingIndicator
import java.net.URI

private const val TAG = "MemberWebViewLoginActivity"
/**
 * Error domain for every GamebaseException this activity creates.
 */
private const val DOMAIN = "com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity"

open class MemberWebViewLoginActivity : Activity() {
    /**
     * Set from the "url" extra. It is returned with cancel and error results and compared against
     * failing URLs to decide whether a load error ends the activity.
     */
    private var loginUrl: String? = null
    /**
     * Prefix that marks the login result. When it is null, no navigation is intercepted, so only
     * cancel or error can end the activity.
     */
    private var serviceCallbackUrl: String? = null
    private var loadingIndicator: LoadingIndicator? = null

    open val closeButtonIcon: Int
        get() = R.drawable.gamebase_webview_browser_close_button

    /**
     * Factory called once per onCreate, so a subclass can supply its own indicator.
     */
    open fun createFinishListener(): LoadingIndicator = LoadingIndicator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_webview_login)

        loginUrl = intent.getStringExtra("url")

        val navigationBar = findViewById<RelativeLayout>(R.id.navigation_bar)
        if (intent.hasExtra("titleBgColor")) {
            // The extra must be a string that Color.parseColor accepts, such as "#RRGGBB", or
            // parseColor throws.
            navigationBar.setBackgroundColor(Color.parseColor(intent.getStringExtra("titleBgColor")))
        }

        val titleView = findViewById<TextView>(R.id.title_view)
        titleView.text = intent.getStringExtra("title")
        if (intent.hasExtra("titleTextColor")) {
            titleView.setTextColor(Color.parseColor(intent.getStringExtra("titleTextColor")))
        }

        findViewById<View>(R.id.close_button).setOnClickListener {
            // Cancels the login. The result intent carries "loginUrl" only when the URL is
            // non-empty, otherwise the intent is null.
            finishCanceled(buildExtraIntent(loginUrl, "loginUrl"))
        }
        findViewById<ImageView>(R.id.close_button_image).setBackgroundResource(closeButtonIcon)

        val webView = findViewById<WebView>(R.id.webview)
        prepare()
        setupWebView(webView)

        // The loading indicator is created after the WebView is set up and shown before the
        // first load.
        loadingIndicator = createFinishListener().apply { show(this@MemberWebViewLoginActivity) }

        // This is read after the WebView is set up but before loadUrl, so it is in place before
        // any navigation callback checks it.
        serviceCallbackUrl = intent.getStringExtra("serviceCallbackUrl")

        Logger.i(TAG, "Login URL: $loginUrl")
        Logger.i(TAG, "Service Callback URL: $serviceCallbackUrl")

        // A missing or empty url ends the activity at once with an error, and finishWithResult
        // hides the indicator that was just shown.
        if (!loginUrl.isNullOrEmpty()) {
            webView.loadUrl(loginUrl!!)
        } else {
            finishWithError(GamebaseException(DOMAIN, -1, "'url' is empty"))
        }
    }

    private fun prepare() {}

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(webView: WebView) {
        webView.webViewClient = LoginWebViewClient()
        webView.webChromeClient = LoginWebChromeClient()

        // JavaScript and DOM storage are enabled for the login page. The page gets a wide viewport
        // but is not zoomed out to fit.
        webView.settings.run {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = false
            useWideViewPort = true
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        // Acts the same as the close button. Super is not called, so the activity finishes only
        // through finishWithResult.
        finishCanceled(buildExtraIntent(loginUrl, "loginUrl"))
    }

    private fun handleLoginResult(url: String) {
        // Only the part before '?' is logged, which keeps token values out of the log.
        Logger.v(TAG, "Login Result : ${url.substringBefore('?')}")
        // Values are used as they appear in the query, with no URL decoding. For a repeated key,
        // the first occurrence wins. A parameter without "=" has no value. A URL with no query, or
        // one that cannot be parsed, has no parameters and so ends with the error below.
        val query = runCatching { URI(url).query }.getOrNull().orEmpty()
        // For example, "session=abc&code=x" gives [("session","abc"), ("code","x")]. "a=b=c" gives
        // ("a","b") because only the second split part is kept, and an empty query gives [("",
        // null)].
        val params = query.split("&").map { param ->
            param.split("=").let { it[0] to it.getOrNull(1) }
        }

        val session = params.firstOrNull { it.first == "session" }?.second
        val access = params.firstOrNull { it.first == "token" }?.second
        val code = params.firstOrNull { it.first == "code" }?.second

        // A code alone is not enough; a session or a token is required. "session=" yields an empty
        // value and counts as missing.
        if (session.isNullOrEmpty() && access.isNullOrEmpty()) {
            finishWithError(GamebaseException(
                DOMAIN,
                -1,
                "'Member WebView Login' one-time session or access token or one-time auth code is not exist."
            ))
            return
        }

        // If only one of session or access is empty, the empty string is still passed on and added
        // as an extra.
        finishWithTokens(session, access, code)
    }

    // Returns an intent carrying the extra only when both value and key are present.
    private fun buildExtraIntent(value: String?, key: String?): Intent? {
        if (!value.isNullOrEmpty() && !key.isNullOrEmpty()) {
            return Intent().putExtra(key, value)
        }
        return null
    }

    private fun finishWithTokens(session: String?, access: String?, code: String?) {
        val intent = Intent()

        // Only non-null values become extras, under "authSession", "accessToken" and "authCode".
        session?.let {
            Logger.v(TAG, "'Member WebView Login' one-time session received")
            intent.putExtra("authSession", it)
        }

        access?.let {
            Logger.v(TAG, "'Member WebView Login' access token received")
            intent.putExtra("accessToken", it)
        }

        code?.let {
            Logger.v(TAG, "'Member WebView Login' auth code received")
            intent.putExtra("authCode", it)
        }

        finishWithResult(Activity.RESULT_OK, intent)
    }

    /**
     * Cancel result. The intent may be null, in which case the caller receives no extras.
     */
    private fun finishCanceled(intent: Intent?) = finishWithResult(Activity.RESULT_CANCELED, intent)

    /**
     * Unlike buildExtraIntent, this adds loginUrl whenever it is non-null, even when it is empty.
     */
    private fun finishWithError(e: GamebaseException) {
        val intent = Intent().apply {
            putExtra("errorJsonString", e.toJsonString())
            loginUrl?.let { putExtra("loginUrl", it) }
        }

        finishWithResult(Activity.RESULT_FIRST_USER, intent)
    }

    /**
     * Single exit point for success, cancel and error.
     */
    private fun finishWithResult(resultCode: Int, intent: Intent?) {
        // The loading indicator is hidden before the result is set and the activity finishes.
        loadingIndicator?.hide()
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Each callback pair is split by API level so that only one overload acts per event. The
     * framework calls the WebResourceRequest overload only from API 24, so on API 21–23 the String
     * overload does the work.
     */
    inner class LoginWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val url = request.url.toString()
            Logger.d(TAG, "shouldOverrideUrlLoading($url)")
            // Returning true keeps the WebView from loading the callback URL. Otherwise the
            // default decision from super applies.
            val handled = serviceCallbackUrl?.let { handleServiceUrl(url, it) } ?: false
            handled || super.shouldOverrideUrlLoading(view, request)
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            // Below API 24 this is the overload the WebView calls, so the callback check runs
            // here.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d(TAG, "shouldOverrideUrlLoading($url)")
                val handled = serviceCallbackUrl?.let { handleServiceUrl(url, it) } ?: false
                handled || super.shouldOverrideUrlLoading(webView, url)
            } else {
                super.shouldOverrideUrlLoading(webView, url)
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            Logger.d(TAG, "onPageStarted($url)")
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(webView: WebView, url: String?) {
            Logger.d(TAG, "onPageFinished($url)")
            // The loading indicator is hidden after every finished page, not only the first.
            loadingIndicator?.hide()
            super.onPageFinished(webView, url)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // The request-based error callback is delivered from API 23. Below that, the legacy
            // overload reports errors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                reportWebError(
                    error?.errorCode ?: WebViewClient.ERROR_UNKNOWN,
                    error?.description.toString(),
                    request?.url.toString(),
                )
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                reportWebError(errorCode, description, failingUrl.toString())
            }
        }

        private fun handleServiceUrl(url: String, serviceUrl: String): Boolean {
            // The match is a case-insensitive prefix test, so the callback URL followed by
            // "?session=1", in any letter case, is handled.
            val handled = url.startsWith(serviceUrl, ignoreCase = true)
            if (handled) {
                handleLoginResult(url)
            }

            return handled
        }

        private fun reportWebError(errorCode: Int, description: String?, failingUrl: String?) {
            // Maps known WebViewClient error codes to a name and a description. Any other code is
            // reported as ERROR_NOT_DEFINED.
            val (name, desc) = when (errorCode) {
                WebViewClient.ERROR_AUTHENTICATION -> "ERROR_AUTHENTICATION" to "User authentication failed on server"
                WebViewClient.ERROR_BAD_URL -> "ERROR_BAD_URL" to "Malformed URL"
                WebViewClient.ERROR_CONNECT -> "ERROR_CONNECT" to "Failed to connect to the server"
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "ERROR_FAILED_SSL_HANDSHAKE" to "Failed to perform SSL handshake"
                WebViewClient.ERROR_FILE -> "ERROR_FILE" to "Generic file error"
                WebViewClient.ERROR_FILE_NOT_FOUND -> "ERROR_FILE_NOT_FOUND" to "File not found"
                WebViewClient.ERROR_HOST_LOOKUP -> "ERROR_HOST_LOOKUP" to "Server or proxy hostname lookup failed"
                WebViewClient.ERROR_IO -> "ERROR_IO" to "Failed to read or write to the server"
                WebViewClient.ERROR_PROXY_AUTHENTICATION -> "ERROR_PROXY_AUTHENTICATION" to "User authentication failed on proxy"
                WebViewClient.ERROR_REDIRECT_LOOP -> "ERROR_REDIRECT_LOOP" to "Too many redirects"
                WebViewClient.ERROR_TIMEOUT -> "ERROR_TIMEOUT" to "Connection timed out"
                WebViewClient.ERROR_TOO_MANY_REQUESTS -> "ERROR_TOO_MANY_REQUESTS" to "Too many requests during this load"
                WebViewClient.ERROR_UNKNOWN -> "ERROR_UNKNOWN" to "Generic error"
                WebViewClient.ERROR_UNSAFE_RESOURCE -> "ERROR_UNSAFE_RESOURCE" to "Resource load was canceled by Safe Browsing"
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> "ERROR_UNSUPPORTED_AUTH_SCHEME" to "Unsupported authentication scheme (not basic or digest)"
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> "ERROR_UNSUPPORTED_SCHEME" to "Unsupported URI scheme"
                else -> "ERROR_NOT_DEFINED" to "Not defined in WebViewClient.java"
            }
            // For example, ERROR_TIMEOUT (-8) with the description "t" gives "[ERROR_TIMEOUT(-8)]
            // Connection timed out(t)".
            val message = "[$name($errorCode)] $desc($description)"
            Logger.d(TAG, "onReceivedError($failingUrl): $message")

            // Only a failure of the exact login URL ends the activity. Errors on subresources or
            // redirected pages are logged only.
            if (failingUrl == loginUrl) {
                finishWithError(GamebaseException(DOMAIN, errorCode, message))
            }
        }
    }

    /**
     * Overrides nothing, so the WebView gets the default WebChromeClient behavior.
     */
    class LoginWebChromeClient : WebChromeClient()
}
