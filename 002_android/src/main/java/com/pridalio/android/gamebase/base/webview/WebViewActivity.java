package com.pridalio.android.gamebase.base.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pridalio.android.gamebase.base.R;
import com.pridalio.android.gamebase.base.browser.FilePathUtil;
import com.pridalio.android.gamebase.base.browser.WebBrowserParams;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler;
import com.pridalio.android.gamebase.base.ui.SimpleToast;
import com.pridalio.android.gamebase.base.text.StringUtils;

/**
 * WebView 를 표시 할 수 있는 액티비티입니다.
 */
public class WebViewActivity extends Activity {

    /**
     * WebView 이벤트에 대한 리스너
     */
    public interface WebViewListener {
        /**
         * WebView 가 url 로 부터 콘텐츠를 가져오기 전, 기존의 url 이동을 제어합니다.
         *
         * @param view WebView
         * @param url url
         * @return 가로채기를 했으면 true 리턴, 처리하지 않았으면 false 리턴
         */
        boolean shouldOverrideUrl(WebView view, String url);

        /**
         * WebView 가 url 에 설정된 콘텐츠를 로드하기 시작했을 때 호출됩니다.
         *
         * @param view WebView
         * @param url url
         * @param icon icon
         */
        void onPageStarted(WebView view, String url, Bitmap icon);

        /**
         * WebView 의 모든 콘텐츠를 로드했을 때 호출됩니다.
         *
         * @param view WebView
         * @param url url
         */
        void onPageFinished(WebView view, String url);
    }

    /**
     * navigation bar title
     */
    protected String title;

    /**
     * WebView
     */
    protected WebView webView;

    /**
     * back button
     */
    protected View backButton;

    /**
     * close button
     */
    protected View closeButton;

    /**
     * title view
     */
    protected TextView titleView;

    /**
     * 외부에서 접근할 수 있는 listener
     */
    protected WebViewListener listener;

    /**
     * 웹을 통해 서버로 파일을 업로드시 서버로 파일 이동을 위한 콜백 객체
     */
    private ValueCallback<Uri> uploadCallback;

    /**
     * 웹을 통해 서버로 파일을 업로드시 서버로 파일 이동을 위한 콜백 객체(하위호환용)
     */
    private ValueCallback legacyUploadCallback;

    /**
     * WebView 에서 파일을 업로드 하기 위한 콜백
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * custom scheme handler
     */
    private CustomSchemeHandler customSchemeHandler;

    /**
     * show back button
     */
    protected boolean showBackButton;

    /**
     * back button 을 업데이트 합니다.
     */
    private void updateBackButton() {
        if (backButton == null) {
            return;
        }

        if (showBackButton && webView.canGoBack()) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * title view 를 업데이트 합니다.
     *
     * @param title title
     */
    private void updateTitle(String title) {
        if (TextUtils.isEmpty(this.title)) {
            titleView.setText(title);
        } else {
            titleView.setText(this.title);
        }
    }

    /**
     * gamebase-web 의 js, css 파일 등이 로드되지 않을 경우 reload 합니다.
     *
     * @param view WebView
     * @param failingUrl url
     * @param errorCode errorCode
     */
    private void reloadOnError(WebView view, String failingUrl, int errorCode) {
        if (view == null || StringUtils.isNullOrEmpty(failingUrl)) {
            return;
        }

        if (failingUrl.contains("gamebase-web.cloud.pridalio.com") &&
            (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                failingUrl.endsWith(".js") || failingUrl.endsWith(".css"))) {
            Logger.w("WebViewActivity", "Failed to load '" + failingUrl + "'.\nReload web view.");
            view.reload();
        }
    }

    /**
     * dp 값을 픽셀값으로 변경해 줍니다.
     *
     * @param dpValue dp 값
     * @param context context
     * @return 픽셀 값
     */
    public static float dpToPx(float dpValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int logicalResolution = displayMetrics.densityDpi;

        float ratio = logicalResolution / (float)DisplayMetrics.DENSITY_DEFAULT;

        return dpValue * ratio;
    }

    /**
     * 픽셀값을 dp 값으로 변경해 줍니다.
     *
     * @param pxValue 픽셀 값
     * @param context context
     * @return dp 값
     */
    public static float pxToDp(float pxValue, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int logicalResolution = displayMetrics.densityDpi;

        float ratio = logicalResolution / (float)DisplayMetrics.DENSITY_DEFAULT;

        return pxValue / ratio;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebBrowserParams params = new WebBrowserParams(this.getIntent());
        final String targetUrl = params.getUrl();

        this.setContentView(params.getLayoutResId(R.layout.activity_web_browser));
        this.customSchemeHandler = params.getCustomSchemeHandler();

        webView = findViewById(R.id.webview);
        backButton = findViewById(R.id.back_button);
        closeButton = findViewById(R.id.close_button);
        titleView = findViewById(R.id.title_view);

        View navigationBar = findViewById(R.id.navigation_bar);

        title = params.getTitle();

        final int orientation = params.getScreenOrientation(0);
        final int navigationBarColor = params.getNavigationBarColor(-1);
        final int navigationBarHeight = params.isNavigationBarVisible() ? params.getNavigationBarHeight(-1) : 0;

        showBackButton = params.isBackButtonVisible(true);
        final int backButtonImage = params.getBackButtonImageResource(0);
        final int closeButtonImage = params.getCloseButtonImageResource(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (params.isRenderOutsideSafeArea()) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
        }

        // 스크린 방향(portrait, landscape, reverse landscape, sensor landscape, full sensor) 설정
        switch(orientation) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 4:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 8:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 12:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 13:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }

        if (navigationBar != null) {

            if (navigationBarColor != -1) {
                navigationBar.setBackgroundColor(navigationBarColor);
            }

            if (navigationBarHeight != -1) {
                ViewGroup.LayoutParams lp = navigationBar.getLayoutParams();
                lp.height = (int)dpToPx(navigationBarHeight, this);
                navigationBar.setLayoutParams(lp);
            }
        }

        if (backButton != null) {
            if (backButtonImage != 0) {
                ImageView buttonImage = findViewById(R.id.back_button_image);
                buttonImage.setImageResource(backButtonImage);
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (closeButton != null) {
            if (closeButtonImage != 0) {
                ImageView buttonImage = findViewById(R.id.close_button_image);
                buttonImage.setImageResource(closeButtonImage);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(RESULT_OK);
                }
            });
        }

        updateTitle(null);
        updateBackButton();

        configureWebView(webView);

        if (params.isFixedFontSize()) {
            if (webView != null) {
                webView.getSettings().setTextZoom(100);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 디버깅을 위한 WebView 활성화
            WebView.setWebContentsDebuggingEnabled(params.isDebugEnabled());
        }

        if (!handleCustomScheme(webView, targetUrl)) {
            String webViewType = params.getViewType();
            if (webViewType.equalsIgnoreCase("DEFAULT")) {
                // WebBrowser Type이 특별히 설정되지 않은 경우 - 웹페이지를 화면에 띄움
                webView.loadUrl(targetUrl);
            } else if (webViewType.equalsIgnoreCase("DEFAULT_HTML")) {
                String content = params.getHtmlContent();
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            } else {
                webView.loadUrl(targetUrl);
            }
        }
    }

    /**
     * 액티비티 결과를 설정하고 액티비티를 종료합니다.
     *
     * @param resultCode result code
     */
    protected void finishWithResult(final int resultCode) {
        Logger.d("WebViewActivity", "onFinishRequest(" + resultCode + ")");
        setResult(resultCode);
        finish();
    }

    /**
     * WebView 를 설정합니다.
     *
     * @param webView web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView(WebView webView) {
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // WebView HTTPS 페이지의 HTTP 리소스는 호환 모드로 허용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // WebView Cookie 허용하도록 설정함
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // WebView 에서 뒤로 가기가 가능한 경우, 수행함
        if (webView.canGoBack()) {
            webView.stopLoading();
            webView.goBack();
        } else {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
    }
    
    /**
     * listener 를 설정합니다.
     *
     * @param listener listener
     */
    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * WebView 객체가 URL로 부터 콘텐츠를 가져오기 전, 기존의 URL 이동을 제어합니다.
     *
     * @param view WebView
     * @param url url
     */
    protected void onUrlLoading(WebView view, String url) {
    }

    /**
     * Custom Scheme 핸들러가 url 을 처리하는지 확인합니다.
     *
     * @param webView The WebView that is initiating the callback.
     * @param url The url to be loaded.
     * @return 가로채기를 했으면 true 리턴, 처리하지 않았으면 false 리턴
     */
    protected boolean handleCustomScheme(WebView webView, String url) {
        Logger.d("WebViewActivity", "shouldOverrideUrlLoading(" + url + ")");

        if (customSchemeHandler != null) {
            return customSchemeHandler.shouldHandleCustomScheme(this, webView, url);
        }

        return false;
    }

    /**
     * WebView 에서 에러가 발생한 경우(네트워크와 관련된 에러)호출됩니다.
     *
     * @param view WebView
     * @param errorCode error code
     * @param description error description
     * @param failingUrl failed url
     */
    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * 페이지 로딩을 시작하기 직전 호출됩니다.<br>
     * {@link PageClient#onPageStarted(WebView, String, Bitmap)}에서 호출됩니다.
     *
     * @param view The WebView that is initializing.
     * @param url The url to load.
     * @param favicon The favicon for this page if it already exists in the database.
     */
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    /**
     * 페이지 로딩이 끝나면 호출됩니다.<br>
     * {@link PageClient#onPageFinished(WebView, String)}에서 호출됩니다.
     *
     * @param view The WebView that is initializing.
     * @param url The url to load.
     */
    protected void onPageFinished(WebView view, String url) {
    }

    /**
     * 알 수 없는 서버 오류 발생시 호출됩니다.<br>
     * {@link PageClient#onReceivedHttpError(WebView, WebResourceRequest, WebResourceResponse)}에서
     * 호출됩니다.
     *
     * @param view The WebView that is initializing.
     * @param request The originating request.
     * @param errorResponse Information about the error occurred.
     */
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    /**
     * SSL Error 발생시 호출됩니다.<br>
     * {@link PageClient#onReceivedSslError(WebView, SslErrorHandler, SslError)}에서
     * 호출됩니다.
     *
     * @param view The WebView that is initializing.
     * @param handler the SslErrorHandler object for handling user's response.
     * @param error The error occurred.
     */
    protected void onSslError(WebView view, SslErrorHandler handler,  SslError error) {
    }

    /**
     * 렌더 프로세스가 닫혔을 때 호출됩니다.<br>
     * {@link PageClient#onRenderProcessGone(WebView, RenderProcessGoneDetail)}에서
     * 호출됩니다.
     *
     * @param view The WebView that is initializing.
     * @param detail the RenderProcessGoneDetail object for additional information about the closed render process.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return false;
    }

    /**
     * WebView 의 title 변경과 파일 선택 요청을 처리합니다.
     */
    public class ChromeClient extends WebChromeClient {

        /** {@link WebViewActivity} */
        final WebViewActivity activity;

        /**
         * 객체를 생성합니다.
         */
        public ChromeClient() {
            activity = WebViewActivity.this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            activity.updateTitle(title);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Logger.d("WebViewActivity", "onShowFileChooser()");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }

            // 기존에 이전에 콜백이 설정돼 있으면, 이전 콜백은 리셋한다.
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
                activity.filePathCallback = null;
            }

            // 자신의 filePathCallback을 저장한다.
            activity.filePathCallback = filePathCallback;

            // 파일 선택 액티비티 실행
            Intent intent = fileChooserParams.createIntent();
            try {
                activity.startActivityForResult(intent, 38601);
            } catch (ActivityNotFoundException e) {
                activity.filePathCallback = null;
                e.printStackTrace();
                Logger.w("WebViewActivity", "Exception while opening file chooser activity : " + e.getMessage());
                SimpleToast.showToast(activity.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG);
                return false;
            }

            return true;
        }

        /**
         * Hidden callback for older android versions.
         *
         * @param uploadMsg uploadMsg
         * @param acceptType acceptType
         */
        @SuppressWarnings("unused")
        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            Logger.d("WebViewActivity",
                "openFileChooser(ValueCallback uploadMsg, acceptType=" + (acceptType != null ? acceptType : "null") + ")");
            activity.legacyUploadCallback = uploadMsg;

            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "File Browser"),
                38600);
        }

        /**
         * Hidden callback for older android versions.
         *
         * @param uploadMsg uploadMsg
         * @param acceptType acceptType
         * @param capture capture
         */
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Logger.d("WebViewActivity",
                    "openFileChooser(ValueCallback<Uri> uploadMsg, acceptType=" + (acceptType != null ? acceptType : "null") +
                            ", capture=" + (capture != null ? capture : "null") + ")");
            activity.uploadCallback = uploadMsg;

            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "File Browser"),
                    38600);
        }

        /**
         * Hidden callback for older android versions.
         *
         * @param uploadMsg uploadMsg
         */
        @SuppressWarnings("unused")
        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Logger.d("WebViewActivity", "openFileChooser(ValueCallback<Uri> uploadMsg)");
            activity.uploadCallback = uploadMsg;

            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                    38600);
        }
    }

    /**
     * WebView 컨텐츠에 대한 이벤트와 관련된 핸들러와 설정된 콜백을 제어합니다.
     */
    public class PageClient extends WebViewClient {

        /** {@link WebViewActivity} */
        final WebViewActivity activity;

        /** page start time */
        private long pageStartTime; // Page 로딩 시간을 체크 하기 위하여 추가함

        /**
         * 객체를 생성합니다.
         */
        public PageClient() {
            activity = WebViewActivity.this;
        }

        /**
         * url 이동을 listener 와 Custom Scheme 핸들러에서 처리할 수 있도록 합니다.<br>
         *
         * API Level 21 이상에서 사용됩니다.
         *
         * @param view webView
         * @param request request
         * @return 가로채기를 했으면 true 리턴, 처리하지 않았으면 false 리턴
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = (request == null || request.getUrl() == null) ? "" : request.getUrl().toString();
                Logger.d("WebViewActivity", "shouldOverrideUrlLoading(" + url + ")");
                activity.onUrlLoading(view, url);

                if (activity.listener != null && activity.listener.shouldOverrideUrl(view, url)) {
                    return true;
                }

                if (handleCustomScheme(view, url)) {
                    // 커스텀 영역에서 처리하기 위해서 종료
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * url 이동을 listener 와 Custom Scheme 핸들러에서 처리할 수 있도록 합니다.<br>
         *
         * API Level 24 미만에서 사용됩니다.
         *
         * @param view WebView
         * @param url url
         * @return 가로채기를 했으면 true 리턴, 처리하지 않았으면 false 리턴
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d("WebViewActivity", "shouldOverrideUrlLoading(" + url + ")");
                activity.onUrlLoading(view, url);

                if (activity.listener != null && activity.listener.shouldOverrideUrl(view, url)) {
                    return true;
                }

                if (handleCustomScheme(view, url)) {
                    // 커스텀 영역에서 처리하기 위해서 종료
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.d("WebViewActivity", "onPageStarted()");
            pageStartTime = System.currentTimeMillis();
            if (activity.listener != null) {
                activity.listener.onPageStarted(view, url, favicon);
            }
            super.onPageStarted(view, url, favicon);
            activity.onPageStarted(view, url, favicon);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d("WebViewActivity", "onPageFinished()");

            // Page 로딩 시간을 체크 하기 위하여 추가함
            long currentTime = System.currentTimeMillis();
            Logger.d("WebViewActivity", "Page loading time: " + (currentTime - pageStartTime) + "ms");

            activity.updateBackButton();
            if (activity.listener != null) {
                activity.listener.onPageFinished(view, url);
            }
            super.onPageFinished(view, url);
            activity.onPageFinished(view, url);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (StringUtils.isNullOrEmpty(url)) {
                Logger.v("WebViewActivity", "doUpdateVisitedHistory(empty)");
            } else {
                Logger.v("WebViewActivity", "doUpdateVisitedHistory : " + url);
            }
            activity.updateBackButton();
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        /**
         * API level 23 이상에서 에러 발생시 호출됩니다.
         *
         * @param view WebView
         * @param request request
         * @param error error
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String errorLog = "";
                if (request != null) {
                    errorLog += "\nURL : " + request.getUrl().toString();
                }
                if (error != null) {
                    errorLog += "\nErrorCode : " + error.getErrorCode();
                    errorLog += "\nDescription : " + error.getDescription();
                }

                Logger.d("WebViewActivity", "onReceivedError > " + errorLog);

                int errorCode = WebViewClient.ERROR_UNKNOWN;
                String description = "null";
                if (error != null) {
                    errorCode = error.getErrorCode();
                    if (error.getDescription() != null) {
                        description = error.getDescription().toString();
                    }
                }

                String failingUrl = "null";
                if (request != null && request.getUrl() != null) {
                    failingUrl = request.getUrl().toString();
                }

                activity.reloadOnError(view, failingUrl, errorCode);
                activity.onLoadError(view, errorCode, description, failingUrl);
            }
            super.onReceivedError(view, request, error);
        }

        /**
         * API Level 23 미만에서 에러 발생시 호출 됩니다.
         *
         * @param view WebView
         * @param errorCode error code
         * @param description error description
         * @param failingUrl failed url
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (description == null) {
                    description = "null";
                }

                if (failingUrl == null) {
                    failingUrl = "null";
                }

                Logger.d("WebViewActivity", "onReceivedError("  + errorCode + ", " +  description + ", " + failingUrl + ")");
                activity.reloadOnError(view, failingUrl, errorCode);
                activity.onLoadError(view, errorCode, description, failingUrl);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * 알 수 없는 서버 오류가 발생한 경우 호출 됩니다.
         *
         * @param view WebView
         * @param request request
         * @param errorResponse Response of the server
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            StringBuilder errorLog = new StringBuilder();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request != null && request.getUrl() != null){
                    errorLog.append("url : ").append(request.getUrl());
                }

                if (errorResponse != null) {
                    errorLog.append(", ").append("http status code : ").append(errorResponse.getStatusCode());
                }
            }
            Logger.d("WebViewActivity", "onReceivedHttpError(" + errorLog.toString() + ")");
            activity.onHttpError(view, request, errorResponse);
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * SSL Error 가 발생한 경우 호출 됩니다.
         *
         * @param view WebView
         * @param sslErrorHandler SslErrorHandler
         * @param sslError sslError
         */
        public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
            StringBuilder errorLog = new StringBuilder();
            if (sslError != null) {
                errorLog.append("url : ").append(sslError.getUrl()).append(", ").append("ssl error : ").append(sslError.toString());
            }
            Logger.d("WebViewActivity", "onReceivedSslError(" + errorLog.toString() + ")");
            activity.onSslError(view, sslErrorHandler, sslError);
        }

        /**
         * {@inheritDoc}
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            Logger.w("WebViewActivity", "onReceivedClientCertRequest : " + request.toString());
            super.onReceivedClientCertRequest(view, request);
        }

        /**
         * 렌더 프로세스가 닫혔을 때 호출됩니다.
         *
         * @param view WebView
         * @param detail An object used to query detailed information about which render process crashed.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return activity.onRenderProcessGone(view, detail);
        }
    }

    /**
     * 액티비티가 수행된 후 결과를 처리합니다.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("WebViewActivity", "onActivityResult(" + requestCode + ", " + resultCode + ", " + ((data != null) ? data.toString() : "null)"));

        super.onActivityResult(requestCode, resultCode, data);

        // 38600 : openFileChooser 를 통한 파일 선택 요청
        if (requestCode == 38600) {

            // uploadCallback 과 legacyUploadCallback 이 모두 null 일 경우 아무런 처리를 하지 않음
            if (uploadCallback == null && legacyUploadCallback == null) {
                return;
            }

            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            // API 19 이상에서는 file:// 경로의 uri 로 변경합니다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && result != null) {
                Uri uri = Uri.parse("file://" + FilePathUtil.getPath(getApplicationContext(), result));
                if (uri != null) {
                    result = uri;
                }
            }

            if (uploadCallback != null){
                uploadCallback.onReceiveValue(result);
            }

            if (legacyUploadCallback != null) {
                legacyUploadCallback.onReceiveValue(result);
            }

            uploadCallback = null;
            legacyUploadCallback = null;
        } else if (requestCode == 38601) {
            // 38601 : LOLLIPOP 이상 버젼에서 onShowFileChooser 를 통한 파일 업로드 처리
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (filePathCallback == null) {
                    return;
                }

                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        }
    }
}
