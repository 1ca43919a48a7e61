/*
 * Shows a web page as a modal popup drawn over an Activity's own content and reports back when it
 * closes. Constructing the object starts the process. On the main thread it hides the action bar
 * and records its prior state. It then adds a dimmed full-screen overlay with the loading
 * indicator showing, inflates the popup layout, creates the WebView and starts a 10-second load
 * timeout. PopupWebViewClient and PopupChromeClient pass WebView events back to the outer class: a
 * finished load cancels the timeout and reveals the overlay, and errors on the main URL can end
 * the popup. dismiss reverses the setup and fires the close callback once. The host must forward
 * onBackPressed and onActivityResult, because the class cannot receive them itself.
 */
package com.pridalio.android.gamebase.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog
import com.pridalio.android.gamebase.base.ui.SimpleToast
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.base.browser.FilePathUtil
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder
import com.pridalio.android.gamebase.crash.WebViewCrashReporter
import com.pridalio.android.gamebase.loading.LoadingIndicator
import com.pridalio.android.gamebase.util.runOnMainThread
import com.pridalio.android.gamebase.webprotocol.ShowWebViewProtocol

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * Creating an instance is enough to display the popup, because the init block schedules the whole
 * setup; the constructor arguments are only copied into the fields below.
 */
internal class GamebasePopupWebView(
    mActivity: Activity,
    mIntent: WebViewIntentBuilder,
    mCloseEventCallback: GamebaseCallback?,
    mSchemeList: List<String>,
    mSchemeEventCallback: GamebaseDataCallback<String>?
) {
    private var activity: Activity = mActivity
    private val popupIntent: WebViewIntentBuilder = mIntent
    private var closeEventCallback: GamebaseCallback? = mCloseEventCallback
    private val schemeList: List<String> = mSchemeList
    private val schemeEventCallback: GamebaseDataCallback<String>? = mSchemeEventCallback
    /**
     * Set from the intent in createWebView; error handlers compare failing URLs against it so that
     * only failures of the main page, not of subresources, can end a non-dismissable popup.
     */
    private var url: String? = null
    /**
     * Mirrors navigation bar visibility; when false the user has no close button, so main-page
     * load errors dismiss the popup with an error instead.
     */
    private var isDismissable = true
    private var isCloseOnSchemeEvent = true
    /**
     * Full-screen overlay added to the Activity's content; its visibility also serves as the
     * "already shown" flag checked in showIfLoaded.
     */
    private var parentLayout: FrameLayout = FrameLayout(activity)
    private var popupRootLayout: LinearLayout? = null
    private val loadingIndicator: LoadingIndicator = LoadingIndicator()
    /**
     * Null means no action bar state was captured; dismiss restores the bar only when this is
     * non-null and then resets it to null.
     */
    private var actionBarShowing: Boolean? = null
    /**
     * Captured at show time and forced to 0 when the bar was not showing.
     */
    private var actionBarHeight: Int = 0
    /**
     * Timeout job from observePageLoad; cancelled by onPageFinished and by dismiss.
     */
    private var pendingJob: Job? = null
    /**
     * Kept in a field so the exact same listener instance can be removed in dismiss.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updatePopupLayout() }
    /**
     * Ten seconds for the first page to finish before the popup dismisses itself with an error.
     */
    private val timeoutMillis: Long = 10000L
    private var webView: WebView? = null
    private var backButton: View? = null
    /**
     * From the intent; even when true, the back button only appears once the WebView has history.
     */
    private var backButtonEnabled = false
    private var closeButton: View? = null
    private var titleView: TextView? = null
    /**
     * When non-empty, this title always wins over titles reported by the page.
     */
    private var defaultTitle: String? = null
    /**
     * Comes from the intent; consulted for every navigation and for the initial URL.
     */
    private var protocolHandler: CustomSchemeHandler? = null

    /**
     * Optional hooks for the owner; returning true from onShouldOverrideUrl consumes the
     * navigation before the custom scheme handler sees it.
     */
    interface PopupEventListener {
        fun onShouldOverrideUrl(view: WebView?, url: String?): Boolean
        fun onPageStartedEvent(view: WebView?, url: String?, icon: Bitmap?)
        fun onPageFinishedEvent(view: WebView?, url: String?)
    }

    var eventListener: PopupEventListener? = null

    /**
     * Routes WebView navigation, load and error events back into the popup; several overloads are
     * guarded by SDK level so each event is processed by one overload only.
     */
    inner class PopupWebViewClient : WebViewClient() {
        private val popupWebView = this@GamebasePopupWebView
        /**
         * Set in onPageStarted and used only to log how long the page took to finish.
         */
        private var pageStartTime: Long = 0

        /**
         * Turns a WebViewClient error code into "NAME(code) : text(description)"; for example an
         * unknown code 12345 with description "x" gives "ERROR_NOT_DEFINED(12345) : Not defined in
         * WebViewClient.java(x)".
         */
        private fun buildErrorMessage(errorCode: Int, description: String): String {
            val message = when (errorCode) {
                ERROR_AUTHENTICATION -> Pair("ERROR_AUTHENTICATION", "User authentication failed on server")
                ERROR_BAD_URL -> Pair("ERROR_BAD_URL", "Malformed URL")
                ERROR_CONNECT -> Pair("ERROR_CONNECT", "Failed to connect to the server")
                ERROR_FAILED_SSL_HANDSHAKE -> Pair("ERROR_FAILED_SSL_HANDSHAKE", "Failed to perform SSL handshake")
                ERROR_FILE -> Pair("ERROR_FILE", "Generic file error")
                ERROR_FILE_NOT_FOUND -> Pair("ERROR_FILE_NOT_FOUND", "File not found")
                ERROR_HOST_LOOKUP -> Pair("ERROR_HOST_LOOKUP", "Server or proxy hostname lookup failed")
                ERROR_IO -> Pair("ERROR_IO", "Failed to read or write to the server")
                ERROR_PROXY_AUTHENTICATION -> Pair("ERROR_PROXY_AUTHENTICATION", "User authentication failed on proxy")
                ERROR_REDIRECT_LOOP -> Pair("ERROR_REDIRECT_LOOP", "Too many redirects")
                ERROR_TIMEOUT -> Pair("ERROR_TIMEOUT", "Connection timed out")
                ERROR_TOO_MANY_REQUESTS -> Pair("ERROR_TOO_MANY_REQUESTS", "Too many requests during this load")
                ERROR_UNKNOWN -> Pair("ERROR_UNKNOWN", "Generic error")
                ERROR_UNSAFE_RESOURCE -> Pair("ERROR_UNSAFE_RESOURCE", "Resource load was canceled by Safe Browsing")
                ERROR_UNSUPPORTED_AUTH_SCHEME ->
                    Pair("ERROR_UNSUPPORTED_AUTH_SCHEME", "Unsupported authentication scheme (not basic or digest)")
                ERROR_UNSUPPORTED_SCHEME -> Pair("ERROR_UNSUPPORTED_SCHEME", "Unsupported URI scheme")
                else -> Pair("ERROR_NOT_DEFINED", "Not defined in WebViewClient.java")
            }
            return "${message.first}($errorCode) : ${message.second}($description)"
        }

        /**
         * Order matters: the user scheme callback always runs first and never consumes the URL,
         * then the listener, then the custom scheme handler; only if none consumes it does the
         * default loading proceed.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A null request or URL becomes an empty string, which processUserSchemeEvent
                // ignores.
                val url = request?.url?.toString().orEmpty()
                Logger.d(TAG, "shouldOverrideUrlLoading($url)")
                popupWebView.processUserSchemeEvent(url)
                eventListener?.let { if (it.onShouldOverrideUrl(view, url)) return true }
                if (popupWebView.handleCustomScheme(view, url)) return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // The default request-based overload forwards here with the URL string, so this SDK
            // guard keeps the same navigation from being processed twice on N and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d(TAG, "shouldOverrideUrlLoading($url)")
                popupWebView.processUserSchemeEvent(url)
                eventListener?.let { if (it.onShouldOverrideUrl(view, url)) return true }
                if (popupWebView.handleCustomScheme(view, url)) return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * Records the start time for the load-duration log and forwards the event to the listener.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Logger.d(TAG, "onPageStarted($url)")
            pageStartTime = System.currentTimeMillis()
            eventListener?.onPageStartedEvent(view, url, favicon)
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            Logger.d(TAG, "onPageFinished($url)")
            // A finished page means the popup is responsive, so the 10-second timeout is cancelled
            // before it can dismiss the popup.
            pendingJob?.cancel()
            val now = System.currentTimeMillis()
            Logger.d(TAG, "Page loading time: ${now - pageStartTime}ms")
            // The history may have changed, so the back button's visibility is recomputed.
            popupWebView.refreshBackButton()
            eventListener?.onPageFinishedEvent(webView, url)
            // Reveals the overlay the first time progress reaches 100; later page loads leave it
            // as is.
            popupWebView.showIfLoaded()
            super.onPageFinished(webView, url)
        }

        /**
         * Catches history changes that do not cause a full page load, such as in-page navigation,
         * so the back button stays accurate.
         */
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            Logger.v(TAG, "doUpdateVisitedHistory : $url")
            popupWebView.refreshBackButton()
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        /**
         * On M and later, this logs the failure, retries known subresource failures via
         * reloadOnLoadError and, for a non-dismissable popup, dismisses with WEBVIEW_HTTP_ERROR
         * when the failing request is the main URL.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var message = ""
                request?.let {
                    // Each raw string trims to a newline followed by its field, so the log shows
                    // one "URL", "ErrorCode" and "Description" per line.
                    message += """
                        
                        URL : ${request.url}
                        """.trimIndent()
                }
                error?.let {
                    message += """
                        
                        ErrorCode : ${error.errorCode}
                        """.trimIndent()
                    message += """
                        
                        Description : ${error.description}
                        """.trimIndent()
                }
                Logger.d(TAG, "onReceivedError > $message")

                val url = request?.url?.toString()
                // -1 stands in for the code when no error object was supplied.
                val errorCode = error?.errorCode ?: -1
                popupWebView.reloadOnLoadError(view, url, errorCode)
            }

            super.onReceivedError(view, request, error)

            if (!popupWebView.isDismissable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only a failure of the page the popup was opened with ends the popup; failed
                // images, scripts and similar requests are ignored here.
                if (popupWebView.url == request?.url.toString()) {
                    val message = "WebViewBaseClient.onReceivedError"
                    val errorCode = error?.errorCode ?: -1
                    val description = buildErrorMessage(error?.errorCode ?: -1, error?.description.toString())
                    val e = GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        GamebaseError.WEBVIEW_HTTP_ERROR,
                        GamebaseException(message, errorCode, description)
                    )
                    popupWebView.dismiss(e)
                }
            }
        }

        /**
         * Legacy error callback; logging and reload run only below M, where the request-based
         * overload does not run.
         */
        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, inDescription: String?, inFailingUrl: String?) {
            var description = inDescription
            var failingUrl = inFailingUrl
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Nulls are replaced with the text "null" so the log line and the URL comparison
                // below work on strings.
                if (description == null) description = "null"
                if (failingUrl == null) failingUrl = "null"
                Logger.d(TAG, "onReceivedError($errorCode, $description, $failingUrl)")
                popupWebView.reloadOnLoadError(view, failingUrl, errorCode)
            }

            super.onReceivedError(view, errorCode, description, failingUrl)

            if (!popupWebView.isDismissable) {
                // The same main-URL rule as the newer overload: subresource failures never dismiss
                // the popup.
                if (popupWebView.url == failingUrl) {
                    val e = GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        GamebaseError.WEBVIEW_HTTP_ERROR,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedError",
                            errorCode,
                            buildErrorMessage(errorCode, description.toString())
                        )
                    )
                    popupWebView.dismiss(e)
                }
            }
        }

        /**
         * Builds a log line such as "url : <url>, http status code : 404" and, for a
         * non-dismissable popup whose main URL returned an HTTP error status, dismisses with that
         * status code.
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            var message = ""

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val url = request?.url
                if (url != null) {
                    message += "url : $url"
                }

                errorResponse?.let {
                    message += ", http status code : ${errorResponse.statusCode}"
                }
            }

            Logger.d(TAG, "onReceivedHttpError($message)")
            super.onReceivedHttpError(view, request, errorResponse)

            if (!popupWebView.isDismissable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (popupWebView.url == request?.url?.toString()) {
                    val e = GamebaseError.newError(
                        GamebasePopupWebView::class.java.name,
                        GamebaseError.WEBVIEW_HTTP_ERROR,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedHttpError",
                            errorResponse?.statusCode ?: -1,
                            errorResponse.toString()
                        )
                    )
                    popupWebView.dismiss(e)
                }
            }
        }

        /**
         * Super is not called here, so the default handling, which cancels the load, does not
         * happen; the dialog lets the user proceed or cancel.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            var message = ""
            error?.let {
                message += "url : ${it.url}, ssl error : $it"
            }
            Logger.d(TAG, "onReceivedSslError($message)")
            popupWebView.showSslErrorDialog(handler, error)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            // Only logged; the request is left to the default WebViewClient handling.
            Logger.w(TAG, "onReceivedClientCertRequest : $request")
            super.onReceivedClientCertRequest(view, request)
        }

        /**
         * Returning true tells WebView the app has handled the loss of the renderer, so the app
         * process is not terminated; the crash is reported if internal reporting exists, and the
         * popup closes with WEBVIEW_UNKNOWN_ERROR because this WebView can no longer be used.
         */
        @TargetApi(Build.VERSION_CODES.O)
        override fun onRenderProcessGone(webView: WebView?, detail: RenderProcessGoneDetail): Boolean {
            val message = "Popup WebView closed due to unexpected native crash"
            Logger.w(TAG, message)
            val internalReport = GamebaseCore.getInstance().internalReport
            if (internalReport != null) {
                val url = webView?.url
                internalReport.reportRenderProcessGone(url, WebViewCrashReporter.createCrashData(webView, detail))
            }
            val e = GamebaseError.newErrorWithAppendMessage(
                GamebasePopupWebView::class.java.name,
                GamebaseError.WEBVIEW_UNKNOWN_ERROR,
                message
            )
            popupWebView.dismiss(e)
            return true
        }
    }

    /**
     * Supplies page titles to the title bar and opens the system file chooser for file inputs.
     */
    inner class PopupChromeClient : WebChromeClient() {
        private val popupWebView = this@GamebasePopupWebView

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            popupWebView.updateTitle(title)
        }

        /**
         * Only one chooser can be pending; the result arrives later through onActivityResult with
         * FILE_CHOOSER_REQUEST_CODE, so the host Activity must forward that call.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser()")

            // File chooser callbacks are not supported below Lollipop, so false is returned there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false

            // Any earlier pending callback is answered with null so its page request is completed
            // before the new callback replaces it.
            popupWebView.filePathCallback?.onReceiveValue(null)
            popupWebView.filePathCallback = null
            popupWebView.filePathCallback = filePathCallback

            val intent = fileChooserParams?.createIntent()
            return try {
                popupWebView.activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                true
            } catch (e: ActivityNotFoundException) {
                popupWebView.filePathCallback = null
                e.printStackTrace()
                Logger.w(TAG, "Exception while opening file chooser activity : ${e.message}")
                SimpleToast.showToast(popupWebView.activity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                false
            }
        }
    }

    /**
     * The steps run in order on the main thread: window and action bar state are captured before
     * anything changes, the overlay is hidden before it is attached so only the loading indicator
     * shows, the layout listener is added before the WebView exists, and the timeout starts last.
     */
    init {
        GamebaseCoroutine.launch("GamebasePopupWebView.show", Dispatchers.Main) {
            // Rendering into the display cutout needs both short-edge cutout mode and no layout
            // limits; dismiss undoes this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.apply {
                    if (popupIntent.isRenderOutsideSafeArea()) {
                        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        )
                    } else {
                        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    }
                }
            }

            // Reflection is used for the support-library action bar; if that class is missing or
            // the activity is not an AppCompat one, the exception path falls back to the framework
            // action bar.
            val (isShowing, height) = try {
                val clazz = Class.forName("android.support.v7.app.AppCompatActivity")
                val actionBar = clazz.getDeclaredMethod("getSupportActionBar").invoke(clazz.cast(activity))
                if (actionBar != null) {
                    val actionBarClazz = Class.forName("android.support.v7.app.ActionBar")
                    val isShowingTmp = actionBarClazz.getDeclaredMethod("isShowing").invoke(actionBar) as Boolean?
                    var heightTmp = actionBarClazz.getDeclaredMethod("getHeight").invoke(actionBar) as Int? ?: 0
                    // The bar is hidden whether or not it was showing, while its previous state is
                    // kept for dismiss.
                    actionBarClazz.getDeclaredMethod("hide").invoke(actionBar)
                    // Height counts only for a bar that was actually showing.
                    if (isShowingTmp != true) heightTmp = 0
                    Pair(isShowingTmp, heightTmp)
                } else {
                    // An AppCompat activity without a support action bar yields null state, so
                    // dismiss will not touch any bar.
                    Pair(null, 0)
                }
            } catch (e: Exception) {
                val isShowingTmp = activity.actionBar?.isShowing
                activity.actionBar?.hide()
                var heightTmp = activity.actionBar?.height ?: 0
                if (isShowingTmp != true) heightTmp = 0
                Pair(isShowingTmp, heightTmp)
            }

            actionBarShowing = isShowing
            actionBarHeight = height

            hide()
            parentLayout.apply {
                // The empty click listener makes the overlay consume taps, so touches do not reach
                // the views underneath.
                setOnClickListener { }
                // Semi-transparent black dims the Activity behind the popup.
                setBackgroundColor(Color.parseColor("#80000000"))
            }

            activity.addContentView(parentLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            // Inflated without a parent, so its size and placement come entirely from
            // updatePopupLayout.
            popupRootLayout = activity.layoutInflater.inflate(R.layout.activity_web_popup, null) as LinearLayout
            parentLayout.addView(popupRootLayout)

            // The observer is used only while alive; the listener sizes the popup on every layout
            // pass until dismiss removes it.
            parentLayout.viewTreeObserver.takeIf { it.isAlive }?.addOnGlobalLayoutListener(layoutListener)

            // The layout resource must contain this container; createWebView looks up the WebView
            // and bar views inside it.
            createWebView(popupRootLayout!!.findViewById<ViewGroup>(R.id.layout_webview_popup)!!, popupIntent)

            pendingJob = observePageLoad()
        }
    }

    /**
     * Marks the dismiss as requested, so it does not call Gamebase.WebView.closeWebView again.
     */
    fun close() {
        dismiss(null, true)
    }

    fun onBackPressed() {
        GamebaseCoroutine.launch("GamebasePopupWebView.onBackPressed()", Dispatchers.Main) {
            // Back first walks the WebView history, stopping any current load; with no history
            // left it closes the popup.
            if (webView!!.canGoBack()) {
                webView!!.stopLoading()
                webView!!.goBack()
            } else {
                dismiss(null)
            }
        }
    }

    fun processUserSchemeEvent(url: String?) {
        if (schemeEventCallback != null && schemeList.isNotEmpty()) {
            // Null or empty URLs never match any scheme.
            if (!url.isNullOrEmpty()) {
                for (scheme in schemeList) {
                    if (url.lowercase(Locale.ROOT).startsWith(scheme.lowercase(Locale.ROOT))) {
                        runOnMainThread {
                            schemeEventCallback?.onCallback(url, null)
                            if (isCloseOnSchemeEvent) {
                                Gamebase.WebView.closeWebView(activity)
                            }
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns false when no protocol handler was set, letting the WebView load the URL normally.
     */
    fun handleCustomScheme(view: WebView?, url: String?): Boolean {
        Logger.d(TAG, "shouldOverrideUrlLoading($url)")
        return protocolHandler?.shouldHandleCustomScheme(activity, view, url) ?: false
    }

    /**
     * Reloads the whole page when a URL containing that host fragment failed its SSL handshake, or
     * when it is a .js or .css file; for example a failed ".../app.css" on that host triggers a
     * reload, while a failing image does not.
     */
    fun reloadOnLoadError(view: WebView?, failingUrl: String?, errorCode: Int) {
        if (failingUrl != null &&
            failingUrl.contains("popup-web.service.example") &&
            (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                    failingUrl.endsWith(".js") || failingUrl.endsWith(".css"))) {
            Logger.w(TAG, "Failed to load '$failingUrl'.\nReload web view.")
            view?.reload()
        }
    }

    /**
     * Waits timeoutMillis and, unless cancelled by onPageFinished or dismiss, dismisses with
     * WEBVIEW_HTTP_ERROR and code -1.
     */
    private fun observePageLoad(): Job = GamebaseCoroutine.launch {
        delay(timeoutMillis)
        Logger.w(TAG, "Popup WebView unresponsive after ${timeoutMillis}ms")
        dismiss(
            GamebaseError.newError(
                GamebasePopupWebView::class.java.name,
                GamebaseError.WEBVIEW_HTTP_ERROR,
                GamebaseException(
                    "Popup WebView unresponsive",
                    -1,
                    "Page failed to load within ${timeoutMillis}ms"
                )
            )
        )
    }

    /**
     * Shows a localized dialog. Continue proceeds despite the SSL error. The negative button
     * cancels the load and, for a non-dismissable popup whose main URL failed, also closes the
     * popup with an error.
     */
    fun showSslErrorDialog(handler: SslErrorHandler?, error: SslError?) {
        SimpleAlertDialog.show(
            activity,
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("ssl_error_popup_title"),
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("ssl_error_popup_message"),
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("common_continue_button"),
            { _, _ -> handler?.proceed() },
            GamebaseSystemInfo.getInstance().gamebaseLanguage.getLocalizedStringValue("common_negative_button"),
            { _, _ ->
                handler?.cancel()
                if (!isDismissable && url == error?.url) {
                    dismiss(
                        GamebaseError.newError(
                            GamebasePopupWebView::class.java.name,
                            GamebaseError.WEBVIEW_HTTP_ERROR,
                            GamebaseException(
                                "WebViewBaseClient.onReceivedSslError",
                                -1,
                                "SSL_ERROR : $error"
                            )
                        )
                    )
                }
            },
            false
        )
    }

    /**
     * Must be forwarded from the host Activity; the request codes from the companion object tell
     * the chooser branch from the upload branch.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(TAG, "onActivityResult($requestCode, $resultCode, ${data?.toString() ?: "null)"}")
        when (requestCode) {
            WEB_VIEW_REQUEST_TAKE_FILE -> if (uploadCallbackLegacy != null || uploadMessage != null) {
                // A cancelled pick, or one with no data, yields null, which is still delivered so
                // the page's request completes.
                var result: Uri? = if (data == null || resultCode != Activity.RESULT_OK) null else data.data
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && result != null) {
                    result = Uri.parse("file://" + FilePathUtil.getPath(activity.applicationContext, result))
                }
                uploadCallbackLegacy?.onReceiveValue(result)
                uploadCallbackLegacy = null
                uploadMessage = null
            }

            FILE_CHOOSER_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // No pending chooser callback means nothing to answer.
                    filePathCallback ?: return
                    // parseResult gives null on cancel and the picked Uris on success.
                    filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                    filePathCallback = null
                }
            }
        }
    }

    /**
     * The timeout is cancelled first so it cannot fire a second dismiss later. Teardown then runs
     * on the main thread and mirrors init: the action bar and window flags are restored, the views
     * are removed, the indicator is hidden and the close callback fires. Unless the dismiss was
     * requested through close, the web view is also closed through Gamebase.
     */
    private fun dismiss(exception: GamebaseException?, isRequested: Boolean = false) {
        pendingJob?.takeIf { it.isActive }?.cancel()

        GamebaseCoroutine.launch("GamebasePopupWebView.dismiss", Dispatchers.Main) {
            actionBarShowing?.let {
                try {
                    val clazz = Class.forName("android.support.v7.app.AppCompatActivity")
                    val appCompatActivity = clazz.cast(activity)
                    val actionBar = clazz.getDeclaredMethod("getSupportActionBar").invoke(appCompatActivity)
                    val actionBarClazz = Class.forName("android.support.v7.app.ActionBar")

                    // Restores the state captured in init: show if the bar was showing before,
                    // otherwise keep it hidden.
                    if (it) {
                        actionBar?.let { actionBarClazz.getDeclaredMethod("show").invoke(actionBar) }
                    } else {
                        actionBar?.let { actionBarClazz.getDeclaredMethod("hide").invoke(actionBar) }
                    }
                } catch (e: Exception) {
                    if (it) {
                        activity.actionBar?.show()
                    } else {
                        activity.actionBar?.hide()
                    }
                }

                // Reset so a repeated dismiss does not touch the action bar again.
                actionBarShowing = null
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.apply {
                    if (popupIntent.isRenderOutsideSafeArea()) {
                        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    }
                    // FLAG_LAYOUT_NO_LIMITS is cleared on P and later even when it was not set by
                    // init.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                }
            }

            // Removing the listener stops updatePopupLayout from running against the detached
            // layout.
            parentLayout.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            parentLayout.removeView(popupRootLayout)
            (parentLayout.parent as ViewManager?)?.apply {
                removeView(popupRootLayout)
                removeView(parentLayout)
            }

            popupRootLayout = null

            loadingIndicator.hide()

            // The callback is nulled after firing, so a later dismiss delivers no second close
            // event.
            runOnMainThread {
                closeEventCallback?.onCallback(exception)
                closeEventCallback = null
            }

            if (!isRequested) {
                Gamebase.WebView.closeWebView(activity)
            }
        }
    }

    /**
     * Registers ShowWebViewProtocol for the "gamebase" scheme and "showwebview" host on the
     * popup's handler.
     */
    private fun registerShowWebViewProtocol(handler: WebProtocolHandler) {
        handler.setProtocol("gamebase", "showwebview", ShowWebViewProtocol(1))
    }

    /**
     * Reads all options from the intent, wires the navigation bar, back and close buttons and
     * title, configures the WebView, then loads the URL or HTML unless the custom scheme handler
     * takes the initial URL.
     */
    private fun createWebView(parentLayout: ViewGroup, intent: WebViewIntentBuilder) {
        GamebaseCoroutine.launch("GamebasePopupWebView.onCreate()", Dispatchers.Main) {
            url = intent.getUrl()
            protocolHandler = intent.getProtocolHandler()
            // The intent must supply a non-null WebProtocolHandler here, or the cast throws.
            registerShowWebViewProtocol(protocolHandler as WebProtocolHandler)

            webView = parentLayout.findViewById(R.id.webview)
            backButton = parentLayout.findViewById(R.id.back_button)
            closeButton = parentLayout.findViewById(R.id.close_button)
            titleView = parentLayout.findViewById(R.id.title_view)

            val navigationBar = parentLayout.findViewById<View>(R.id.navigation_bar)

            val navigationBarColor: Int
            var navigationBarHeight: Int

            run {
                defaultTitle = intent.getTitle()
                isCloseOnSchemeEvent = intent.isCloseOnSchemeEvent()
                // -1 is the "not set" value: the layout's own color and height are kept.
                navigationBarColor = intent.getNavigationBarColor(-1)
                navigationBarHeight = intent.getNavigationBarHeight(-1)

                // A hidden navigation bar is sized to 0 dp below.
                if (!intent.isNavigationBarVisible()) {
                    navigationBarHeight = 0
                }

                // Without a visible navigation bar there is no close button, so the popup counts
                // as non-dismissable.
                isDismissable = intent.isNavigationBarVisible()
                backButtonEnabled = intent.isBackButtonVisible(true)

                // A resource id of 0 keeps the image defined in the layout.
                val backButtonResId = intent.getBackButtonImageResource(0)
                val closeButtonResId = intent.getCloseButtonImageResource(0)

                navigationBar?.let {
                    if (isDismissable) {
                        navigationBar.visibility = View.VISIBLE
                    } else {
                        navigationBar.visibility = View.INVISIBLE
                    }

                    if (navigationBarColor != -1) {
                        navigationBar.setBackgroundColor(navigationBarColor)
                    }

                    if (navigationBarHeight != -1) {
                        val layoutParams = navigationBar.layoutParams
                        // Converts dp to pixels; for example 48 dp at 320 dpi gives 48 * 320 / 160
                        // = 96 px.
                        layoutParams.height = dpToPixel(
                            navigationBarHeight.toFloat(),
                            parentLayout.context
                        ).toInt()
                        navigationBar.layoutParams = layoutParams
                    }
                }

                if (backButton != null) {
                    if (backButtonResId != 0) {
                        (parentLayout.findViewById<View>(R.id.back_button_image) as ImageView).setImageResource(backButtonResId)
                    }
                    backButton!!.setOnClickListener { onBackPressed() }
                }

                if (closeButton != null) {
                    if (closeButtonResId != 0) {
                        (parentLayout.findViewById<View>(R.id.close_button_image) as ImageView).setImageResource(closeButtonResId)
                    }
                    // A user close is not a requested close, so dismiss also calls
                    // Gamebase.WebView.closeWebView.
                    closeButton!!.setOnClickListener { dismiss(null) }
                }
                // Shows the default title before the page reports one, or clears the title when
                // none is set.
                updateTitle(null)
                // Hides the back button at start, since a new WebView has no history.
                refreshBackButton()
            }
            // Clients and settings must be in place before the first load below.
            setupWebView(webView!!)

            if (intent.isFixedFontSize()) {
                // A text zoom of 100 keeps page text from scaling with the system font size.
                webView?.settings?.textZoom = 100
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This is a process-wide static setting, so it applies to every WebView in the
                // app, not only this popup.
                WebView.setWebContentsDebuggingEnabled(intent.isWebContentsDebuggingEnabled())
            }

            val currentUrl = url
            if (currentUrl != null) {
                if (!handleCustomScheme(webView, currentUrl)) {
                    val loadMode = intent.getLoadMode()
                    when {
                        // "DEFAULT_HTML" loads the intent's HTML with no base URL; "DEFAULT" and
                        // any unknown mode load the URL.
                        loadMode.equals("DEFAULT", ignoreCase = true) -> webView?.loadUrl(currentUrl)
                        loadMode.equals("DEFAULT_HTML", ignoreCase = true) -> {
                            webView?.loadDataWithBaseURL(null, intent.getHtmlData(), "text/html", "utf-8", null)
                        }
                        else -> webView?.loadUrl(currentUrl)
                    }
                }
            }
        }
    }

    /**
     * Enables JavaScript, DOM storage, file and content access, mixed content, third-party cookies
     * and multiple windows, and installs the popup's own clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.webViewClient = PopupWebViewClient()
        webView.webChromeClient = PopupChromeClient()

        val settings = webView.settings

        // Allow communication between JS and the Android side.
        settings.javaScriptEnabled = true

        // To use HTML storage.
        settings.domStorageEnabled = true

        // Used in combination with setUseWideViewPort in order to load pages in the final scale.
        settings.loadWithOverviewMode = false

        // Used in combination with setLoadWithOverviewMode in order to load pages in the final scale.
        settings.useWideViewPort = true

        // To setup file uri access.
        settings.allowFileAccess = true

        // To setup content uri access.
        settings.allowContentAccess = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow http content to be loaded from https hosts (mixed content).
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        with(CookieManager.getInstance()) {
            setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Accept third-party cookies as well.
                setAcceptThirdPartyCookies(webView, true)
            }
        }

        settings.setSupportMultipleWindows(true)
    }

    /**
     * The button shows only when enabled and the WebView can go back; INVISIBLE keeps its space in
     * the bar so the title does not shift.
     */
    private fun refreshBackButton() {
        if (backButton != null) {
            if (backButtonEnabled && webView!!.canGoBack()) {
                backButton!!.visibility = View.VISIBLE
            } else {
                backButton!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A non-empty default title always overrides the page title passed in.
     */
    private fun updateTitle(title: String?) {
        if (titleView != null) {
            if (TextUtils.isEmpty(defaultTitle)) {
                titleView!!.text = title
            } else {
                titleView!!.text = defaultTitle
            }
        }
    }

    /**
     * The overlay stays INVISIBLE, not GONE, so it is still laid out and can be sized before it is
     * revealed.
     */
    private fun hide() {
        parentLayout.visibility = View.INVISIBLE
        loadingIndicator.show(activity)
    }

    /**
     * One-shot: once visible, later calls return immediately, so subsequent page loads never
     * re-hide the popup.
     */
    private fun showIfLoaded() {
        if (parentLayout.visibility == View.VISIBLE) return

        // A missing WebView counts as progress 0, which keeps the popup hidden.
        if (webView?.progress ?: 0 >= 100) {
            parentLayout.visibility = View.VISIBLE
            loadingIndicator.hide()
        }
    }

    /**
     * Scales by densityDpi / 160; for example 10 dp at 480 dpi gives 30 px.
     */
    private fun dpToPixel(dpVal: Float, context: Context): Float {
        return dpVal * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    /**
     * Called on every global layout pass; new layout params are assigned only when the size
     * changes, since assigning them triggers another layout pass. Layout type 0 scales the parent,
     * for example 1080 x 1920 with ratios 0.9 and 0.8 gives 972 x 1536. Type 1 converts fixed dp
     * and caps it at the parent, for example 360 dp at density 3.0 gives 1080 px. Any other type
     * gives a 0 x 0 popup.
     */
    private fun updatePopupLayout() {
        // Layout type 0 sizes the popup by ratio, 1 by fixed size in dp.
        val (w, h) = when (popupIntent.getLayoutType()) {
            0 -> Pair(
                parentLayout.width * popupIntent.getWidthRatio(),
                parentLayout.height * popupIntent.getHeightRatio()
            )

            1 -> {
                Pair(
                    minOf(parentLayout.width.toFloat(), dpToPixels(activity, popupIntent.getFixedWidth())),
                    minOf(parentLayout.height.toFloat(), dpToPixels(activity, popupIntent.getFixedHeight()))
                )
            }

            else -> Pair(0f, 0f)
        }

        // Recomputed on each pass from the intent, matching the value set in createWebView.
        isDismissable = popupIntent.isNavigationBarVisible()

        // When the navigation bar is present but not shown, its measured height is added to the
        // popup height and offset below.
        val navigationBarHeight = if (!isDismissable && popupRootLayout?.findViewById<View>(R.id.navigation_bar) != null) {
            popupRootLayout!!.findViewById<View>(R.id.navigation_bar)!!.height
        } else {
            0
        }

        val width = w.roundToInt()
        val height = h.roundToInt() + navigationBarHeight

        popupRootLayout?.apply {
            // This check keeps the listener from reassigning params on every pass, which would
            // otherwise keep requesting new layouts.
            if (layoutParams.width != width || layoutParams.height != height) {
                Logger.v(TAG, "Parent Layout size : (${parentLayout.width}, ${parentLayout.height})")
                Logger.v(TAG, "density : (${activity.applicationContext.resources.displayMetrics.density})")
                Logger.v(TAG, "web view layout width : ${layoutParams.width} -> $width")
                Logger.v(TAG, "web view layout height : ${layoutParams.height} -> $height")
                // The fresh params start with zero margins, so the bottom margin ends up as half
                // the bar height; for example a 100 px bar gives a 50 px bottom margin, which
                // shifts the centered popup upward.
                layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
                (layoutParams as FrameLayout.LayoutParams?)?.apply {
                    setMargins(leftMargin, topMargin, rightMargin, bottomMargin + (navigationBarHeight / 2))
                }
            }
        }
    }

    companion object {
        private const val TAG = "GamebasePopupWebView"
        /**
         * The two request codes must differ, since onActivityResult matches on them to choose the
         * branch.
         */
        private const val WEB_VIEW_REQUEST_TAKE_FILE = 38600
        private const val FILE_CHOOSER_REQUEST_CODE = 38601

        /**
         * Uses the display's density scale factor; for example 360 dp at density 3.0 gives 1080
         * px.
         */
        private fun dpToPixels(activity: Activity, dp: Int) = dp * activity.applicationContext.resources.displayMetrics.density
    }

    /**
     * Checked with uploadCallbackLegacy in onActivityResult; both are cleared after the upload
     * branch runs.
     */
    private var uploadMessage: ValueCallback<*>? = null
    private var uploadCallbackLegacy: ValueCallback<Uri>? = null
    /**
     * The pending file chooser callback: set in onShowFileChooser, answered and cleared in
     * onActivityResult, or cleared when the chooser cannot be opened.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
}
