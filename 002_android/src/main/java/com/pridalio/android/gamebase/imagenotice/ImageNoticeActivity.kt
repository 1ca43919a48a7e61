package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebViewActivity
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo.PageInfo
import com.pridalio.android.gamebase.url.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ImageNoticeActivity : GamebaseWebViewActivity() {

    // 두 화면 간에 공유하는 데이터가 있기 위한 Index
    private var sessionIndex: Long = -1
    // 이미지 공지 설정값
    private var configuration: ImageNoticeConfiguration? = null
    // 현재 화면의 URL 정보
    private var pageInfo: PageInfo? = null
    // 이후에 남아있는 공지사항 URL 정보
    private var restPageInfo: String? = null

    /**
     * Holds the coroutine that enforces configuration.timeoutMs; onPageStarted and
     * cancelLoadingJob cancel it.
     */
    private var job: Job? = null
    /**
     * When true, a "custom" click also closes the notices through ImageNoticeHelper.close(null).
     */
    private var autoCloseByCustomScheme = false

    /**
     * Kept from the intent so a configuration change and the next page's bundle reuse the same
     * footer height.
     */
    private var imageFooterHeight: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        unregisterReceiver(closeReceiver)

        setContentView(R.layout.activity_image_notice)

        sessionIndex = intent.getLongExtra("sessionIndex", -1)
        imageFooterHeight = intent.getIntExtra("imageFooterHeight", 0)

        // Stays null if the helper has no configuration stored under this index.
        configuration = ImageNoticeHelper.getConfigurationMap().get()[sessionIndex]

        ImageNoticeHelper.getActivityMap().get()[sessionIndex] = this

        restPageInfo = intent.getStringExtra("imageNoticeRestPageInfo")
        autoCloseByCustomScheme = intent.getBooleanExtra("autoCloseByCustomScheme", false)

        try {
            // -1 marks a missing extra; otherwise the parent's value is added onto this decor
            // view's flags, and any exception here is ignored.
            val systemUiVisibility = intent.getIntExtra("parentActivitySystemUiVisibility", -1)
            if (systemUiVisibility != -1) {
                window.decorView.apply {
                    this.systemUiVisibility += systemUiVisibility
                }
            }
        } catch (e: Exception) {}

        // 현재 화면 콘텐츠 생성
        val pageInfo = intent.getStringExtra("imageNoticeCurrentPageInfo")
        if (pageInfo != null) {
            showImageNoticeWebView(pageInfo, imageFooterHeight)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Re-inflates the layout and reloads the same page from the original intent extra, so the
        // WebView and guidelines are rebuilt for the new configuration.
        setContentView(R.layout.activity_image_notice)

        // 현재 화면 콘텐츠 생성
        val pageInfo = intent.getStringExtra("imageNoticeCurrentPageInfo")
        if (pageInfo != null) {
            // The reload starts its own timeout.
            cancelLoadingJob()
            showImageNoticeWebView(pageInfo, imageFooterHeight)
        }
    }

    override fun onDestroy() {
        // Stops the timeout job so it cannot close notices after this screen is gone.
        cancelLoadingJob()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Gamebase.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleCustomScheme(webView: WebView?, url: String?): Boolean {
        Logger.d("ImgageNoticeHelper", "shouldOverrideUrlLoading($url)")

        Url(url).let {
            if (it == Url("gamebase://dismiss")) {
                closeWithResult()
                return true
            } else if (it == Url("gamebase://imagenotice?action=nevershowtoday")) {
                // A null pageInfo yields a null id, and -1 is skipped, so only a real id is added
                // to the hidden list before closing.
                pageInfo?.imageNoticeId.let { imageNoticeId ->
                    if (imageNoticeId != null && imageNoticeId != -1L) {
                        ImageNoticeHelper.addHideId(imageNoticeId)
                    }
                }

                closeWithResult()
                return true
            } else if (it == Url("gamebase://imagenotice?action=click")) {
                // Nothing happens without a non-empty clickScheme or for an unknown clickType, but
                // the link is still reported as handled.
                pageInfo?.let { pageInfo ->
                    val scheme = pageInfo.clickScheme
                    if (!scheme.isNullOrEmpty()) {
                        when (pageInfo.clickType) {
                            "openUrl" -> {
                                Url(scheme).let { schemeUrl ->
                                    if (schemeUrl.protocol.equals("https", true) || schemeUrl.protocol.equals("http", true)) {
                                        Gamebase.WebView.showWebView(this, scheme)
                                    } else {
                                        try {
                                            startActivity(Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME))
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            Logger.w(
                                                "ImgageNoticeHelper", "Can't start activity : " +
                                                        scheme + "\n" + e.message)
                                        }
                                    }
                                }
                            }
                            "custom" -> {
                                // If no callback is stored for this session, the scheme is dropped
                                // silently.
                                ImageNoticeHelper.getEventCallbackMap().get()[sessionIndex]?.onCallback(scheme, null)

                                if (autoCloseByCustomScheme) {
                                    ImageNoticeHelper.close(null)
                                }
                            }
                            else -> {}
                        }
                    }
                }

                return true
            }
        }

        return super.handleCustomScheme(webView, url)
    }

    /**
     * Load errors are only logged; the screen stays open and the timeout job decides whether it
     * closes.
     */
    override fun onLoadError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w("ImgageNoticeHelper",
            "onWebViewReceivedError\n" +
                    "URL : $failingUrl\n" +
                    "ErrorCode : $errorCode\n" +
                    "Description : $description")
    }

    override fun onHttpError(
        webView: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // On Lollipop and later, only an HTTP error whose URL string exactly equals pageInfo.path
        // closes the screen; errors for other requests are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            if (request.url.toString() == pageInfo?.path) {
                Logger.w("ImgageNoticeHelper",
                    "onWebViewReceivedHttpError\n" +
                            "URL : ${request.url}\n" +
                            "StatusCode : ${errorResponse?.statusCode}")

                closeWithResult()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Any page start cancels the timeout job, so the timeout covers only the wait until
        // loading begins.
        job?.cancel()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Runs only while the helper's finishing flag is set, and clears the flag at once so later
        // page loads skip it.
        if (ImageNoticeHelper.isFinishing()) {
            // 1초 후 소프트웨어 렌더링으로 전환
            GamebaseCoroutine.launch(context = Dispatchers.Main) {
                delay(1000)
                // The WebView is looked up again after the delay; if the current layout has none,
                // nothing happens.
                findViewById<WebView>(R.id.view_image_notice_webview)?.apply {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
            }

            ImageNoticeHelper.setFinishing(false)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts like the dismiss link.
        closeWithResult()
    }

    /**
     * If the JSON parses to null, nothing is loaded and no timeout starts.
     */
    private fun showImageNoticeWebView(pageInfoString: String, imageFooterHeight: Int) {
        pageInfo = JsonUtil.fromJson(pageInfoString, PageInfo::class.java)

        pageInfo?.let { pageInfo ->
            ImageNoticeHelper.updateGuidelines(this,
                pageInfo.imageInfo.width, pageInfo.imageInfo.height, imageFooterHeight)

            findViewById<WebView>(R.id.view_image_notice_webview)?.run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // WebView debugging follows Gamebase debug mode, and only on KitKat and later.
                    WebView.setWebContentsDebuggingEnabled(Gamebase.isDebugMode())
                }
                configureWebView(this)
                setBackgroundColor(Color.TRANSPARENT)

                settings.useWideViewPort = false

                Logger.v("ImgageNoticeHelper", "ImageNoticeActivity.loadUrl(${pageInfo.path})")
                loadUrl(pageInfo.path)

                // The job starts after loadUrl. A timeout closes every notice with
                // UI_IMAGE_NOTICE_TIMEOUT, and any other exception closes them with
                // UI_UNKNOWN_ERROR.
                job = GamebaseCoroutine.launch {
                    try {
                        // For example, with timeoutMs 5000 the wait must finish within 5 s, or a
                        // TimeoutCancellationException is thrown.
                        withTimeout(configuration!!.timeoutMs) {
                            waitForImageNoticeLoad(this@ImageNoticeActivity)
                        }
                    } catch (e: TimeoutCancellationException) {
                        // This catch comes before the general Exception one because
                        // TimeoutCancellationException is also an Exception.
                        closeImageNoticesWithMainDispatcher(
                            GamebaseError.newError("com.pridalio.android.gamebase.imagenotice.ImgageNoticeHelper",
                                GamebaseError.UI_IMAGE_NOTICE_TIMEOUT, e))
                    } catch (e: Exception) {
                        closeImageNoticesWithMainDispatcher(
                            GamebaseError.newError("com.pridalio.android.gamebase.imagenotice.ImgageNoticeHelper",
                                GamebaseError.UI_UNKNOWN_ERROR, e))
                    }
                }
            }
        }
    }

    private suspend fun closeImageNoticesWithMainDispatcher(exception: GamebaseException) {
        // ImageNoticeHelper.close runs on the main dispatcher whatever thread the job is on.
        withContext(Dispatchers.Main) { ImageNoticeHelper.close(exception) }
    }

    // Job 을 Cancel 한다.
    private fun cancelLoadingJob() {
        job?.cancel()
        // Nulling the field makes later cancels no-ops.
        job = null
    }

    private fun closeWithResult() {
        cancelLoadingJob()

        val intent = Intent()
        // If pages remain, they go back to the caller in a bundle carrying the session index,
        // footer height and keepActivityAlive, and the session stays alive; otherwise the session
        // is released here.
        val restPageList = ImageNoticeHelper.parseRestPageInfo(restPageInfo)
        if (restPageList.isNotEmpty()) {
            val pageBundle = ImageNoticeHelper.createPageBundle(sessionIndex, imageFooterHeight, restPageList)
            pageBundle.putBoolean("keepActivityAlive", true)

            intent.putExtras(pageBundle)
        } else {
            ImageNoticeHelper.releaseSession(sessionIndex)
        }

        // RESULT_OK is set in both cases; the intent is empty when the session was released.
        setResult(Activity.RESULT_OK, intent)

        finish()
    }
}
