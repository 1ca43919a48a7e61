package com.pridalio.android.gamebase.launching.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.launching.data.LaunchingMaintenanceInfo;
import com.pridalio.android.gamebase.protocol.MaintenanceProtocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Maintenance page create and open.
 * {@link com.pridalio.android.gamebase.launching.ui.LaunchingStatusPopup} create this instance variable.
 */
final class MaintenancePage {

    private static final String TAG = "MaintenancePage";

    /**
     *  MaintenanceCloseListener
     */
    public interface MaintenanceCloseListener {
        void onClose();
    }

    /**
     * Close callback.<br/>
     */
    private MaintenanceCloseListener closeListener;

    /**
     * Request Code for return method.<br/>
     */
    private int requestCode;

    /**
     * Show maintenance information.<br/>
     * The screen to show is executed differently depending on the pageType of maintenance information.
     * If the pageType is URL or URL_PARAM, open the URL with an external application through an intent.
     * Otherwise, open the WebView on the predefined HTML.
     *
     * @param activity  current activity.<br/>
     * @param popupMessage message shown on the maintenance popup.<br/>
     * @param detail    {@link LaunchingMaintenanceInfo} object for details about maintenance.<br/>
     * @param listener  Callback called from this view when closed.<br/>
     * @param requestCode request code used to start the page.<br/>
     */
    public void show(@NonNull final Activity activity, @NonNull final String popupMessage,
                     @NonNull final LaunchingMaintenanceInfo detail,
                     @Nullable final MaintenanceCloseListener listener,
                     final int requestCode) {
        // The maintenance page returns a result under the caller's request code, and
        // onActivityResult() turns that result into the close callback.
        Logger.d(TAG, "show()");

        String url = detail.getUrl();
        Logger.i(TAG, "url: " + url);

        // These are stored before any activity starts, so the returning result can be matched. A
        // second show() replaces the earlier listener and code.
        this.closeListener = listener;
        this.requestCode = requestCode;

        // 점검 페이지 타입이 URL 이거나 URL_PARAM 이면 외부 브라우저로 URL을 오픈한다.
        // 그렇지 않으면 가맹점 등록 URL이나 HTML Asset 파일(default-gamebase-maintenance.html)을 웹뷰로
        // 오픈한다
        String typeCode = detail.getPageTypeCode();
        // The page type is compared ignoring case. For URL and URL_PARAM, the URL from the
        // launching info is opened as given.
        if (typeCode.equalsIgnoreCase("URL")
                || typeCode.equalsIgnoreCase("URL_PARAM")) {
            showDetailExternalView(activity, url);
        } else {
            // The WebView page is chosen in this order: manifest meta-data URL, then the
            // Gamebase/gamebase-maintenance.html asset, then the bundled default page.
            String detailUrl = DEFAULT_MAINTENANCE_DETAIL_URL;
            MaintenanceUrl maintenanceUrl = new MaintenanceUrl(activity);

            if (maintenanceUrl.hasUrl()) {
                detailUrl = maintenanceUrl.getUrl();

            } else if (assetExists(activity.getApplicationContext(), "Gamebase/gamebase-maintenance.html", false)) {
                detailUrl = "file:///android_asset/Gamebase/gamebase-maintenance.html";
            }
            showDetailWebView(activity, popupMessage, detailUrl, detail);
        }
    }

    /**
     * 점검페이지의 activity 결과를 받으면 종료 콜백을 호출한다.
     *
     * @param requestCode startActivityForResult에 전달한 requestCode
     * @param resultCode activity가 돌려준 결과 코드
     * @param data activity가 돌려준 인텐트
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the code given to the last show() closes the page. Other results are ignored.
        if (requestCode == this.requestCode) {
            Logger.d(TAG, "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")");
            onClosed();
        }
    }

    /**
     * 점검페이지를 외부 애플리케이션으로 표시한다.
     *
     * @param activity 현재 Activity
     * @param url 점검페이지 URL
     */
    private void showDetailExternalView(@NonNull final Activity activity, @NonNull final String url) {
        Logger.d(TAG, "showDetailExternalView()");

        Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
        myWebLink.setData(Uri.parse(url));
        // The close callback fires when the viewer activity returns a result with this request
        // code.
        activity.startActivityForResult(myWebLink, requestCode);
    }

    /**
     * 점검페이지를 WebView 형태로 표시한다.
     *
     * @param activity 현재 Activity
     * @param url 점검페이지 URL
     * @param detail 점검정보의 상세 값
     */
    private void showDetailWebView(@NonNull final Activity activity, @NonNull final String popupMessage,
                                   @NonNull final String url, @NonNull final LaunchingMaintenanceInfo detail) {
        Logger.d(TAG, "showDetailWebView()");

        // The page reads these values through the getMaintenanceInfo protocol registered below.
        MaintenanceProtocol maintenanceProtocol = new MaintenanceProtocol(
                popupMessage,
                detail.getMessage(),
                detail.getBeginDate(),
                detail.getEndDate(),
                detail.getTimezone(),
                detail.getLocalBeginDate(),
                detail.getLocalEndDate(),
                detail.getPageTypeCode(),
                detail.isHideDate());

        WebProtocolHandler protocolHandler = new WebProtocolHandler();
        protocolHandler.setProtocol(PLUGIN_NAME, "getMaintenanceInfo", maintenanceProtocol);
        String message = detail.getMessage();
        String title = GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("launching_maintenance_title");
        WebViewIntentBuilder builder = new WebViewIntentBuilder(activity, WebViewActivity.class);
        builder.setProtocolHandler(protocolHandler);
        builder.setUrl(url);
        builder.setMessage(message);
        builder.setPageTypeCode(detail.getPageTypeCode());
        // The back button is hidden, so leaving the page goes through the WebView activity's own
        // close path, which returns the result.
        builder.setBackButtonVisible(false);
        builder.setTitle(title);
        builder.setDebugMode(Gamebase.isDebugMode());
        activity.startActivityForResult(builder, requestCode);
    }

    private void onClosed() {
        Logger.d(TAG, "Closed popup");

        // The listener is cleared after one call, so a duplicate result does not notify again.
        if (closeListener != null) {
            closeListener.onClose();
            closeListener = null;
        }
    }

    /**
     * 점검페이지에서 사용하는 url 값을 조회하고 저장한다.
     * 이 값은 AndroidManifest에 설정된 {@link MaintenancePage#KEY_MAINTENANCE_URL} 값을 기반으로
     * 설정된다.
     */
    private static class MaintenanceUrl {

        /**
         * 점검페이지 요청 URL.<br/>
         * 이 변수는 기본은 null이며, 이 값이 null이 아니면 점검페이지 요청 URL 값을 Gamebase 가맹점이 설정한 것이다.<br/>
         */
        private String url; // default is null

        /**
         * 점검페이지에서 사용하는 url 값을 조회하고 저장한다.
         *
         * @param context 현재 Context
         */
        public MaintenanceUrl(@NonNull Context context) {
            // If the package lookup fails or there is no meta-data, url stays null and hasUrl()
            // reports false.
            try {
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    Bundle bundle = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (bundle != null) {
                        url = bundle.getString(KEY_MAINTENANCE_URL);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * url 필드가 비어 있지 않은지 여부를 판단한다.
         *
         * @return 이 객체의 url 필드가 비어 있지 않으면 true
         */
        public boolean hasUrl() {
            return !TextUtils.isEmpty(url);
        }

        /**
         * 저장된 url 필드를 리턴한다.
         *
         * @return 이 객체의 url 필드
         */
        public String getUrl() {
            return url;
        }
    }

    /**
     * Returns true only when the asset can be opened. The stream is always closed, and
     * showErrorLog controls stack-trace output on failure.
     */
    private boolean assetExists(final Context context, final String assetPath, final boolean showErrorLog) {
        Resources resources = context.getResources();
        AssetManager assets = resources.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assets.open(assetPath);
            // A successful open is enough to prove the asset exists. The finally block closes the
            // stream before the result is returned.
            return inputStream != null;
        } catch (IOException e) {
            if (showErrorLog) {
                e.printStackTrace();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    if (showErrorLog) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * AndroidManifest에 <b>com.gamebase.maintenance.detail.url</b> Value로 설정된 점검페이지
     * 주소 키 값
     */
    private static final String KEY_MAINTENANCE_URL = "com.gamebase.maintenance.detail.url";

    /**
     * Default maintenance page URL.
     */
    private static final String DEFAULT_MAINTENANCE_DETAIL_URL = "file:///android_asset/Gamebase/html/maintenance/default-gamebase-maintenance.html";

    /**
     * Plugin Name
     */
    private static final String PLUGIN_NAME = "gamebase";

}
