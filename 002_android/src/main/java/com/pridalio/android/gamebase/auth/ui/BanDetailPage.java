/*
 * Opens a localized ban-details page in an in-app WebView and tells the caller when it closes.
 * show picks the page URL, from the app manifest's meta-data if set or else the bundled asset.
 * showDetailWebView then builds the data the page reads and a contact link, registers both with a
 * protocol handler, and starts the WebView activity for a result. The host activity must pass its
 * results to onActivityResult, which calls the stored close listener once.
 */
package com.pridalio.android.gamebase.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseLanguage;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.protocol.BanInfoProtocol;
import com.pridalio.android.gamebase.protocol.OpenContactProtocol;
import com.pridalio.android.gamebase.protocol.OpenContactSchemeType;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Locale;

final class BanDetailPage {

    /**
     * Set on every show and cleared after the first close notification, so a later result with the
     * same request code does nothing.
     */
    private BanDetailCloseListener closeListener;

    public void show(@NonNull final Activity activity, @NonNull final BanInfo banInfo,
                     @Nullable final BanDetailCloseListener listener) {
        Logger.d(TAG, "show()");
        // Replaces any listener from an earlier show that has not closed yet, and that earlier
        // listener is then never called.
        closeListener = listener;

        String detailUrl = DEFAULT_BAN_DETAIL_URL;

        BanDetailUrl url = new BanDetailUrl(activity);
        // hasUrl is false when the meta-data entry is missing or empty, so for example a value of
        // "" keeps the bundled asset page.
        if (url.hasUrl()) {
            detailUrl = url.getUrl();
        }

        showDetailWebView(activity, detailUrl, banInfo);
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results with any other request code are ignored, so the host can pass every result here.
        if (requestCode == REQUEST_CODE) {
            Logger.d(TAG, "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")");
            onClosed();
        }
    }

    private void showDetailWebView(@NonNull final Activity activity, @NonNull final String url, @NonNull final BanInfo banInfo) {
        Logger.d(TAG, "showDetailWebView(" + url + ")");

        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();

        // 이용 정지 기간 문구
        String banPeriod = "";
        // banType is compared without case, and any type other than the two handled leaves the
        // period empty. For a temporary ban, the period is the two dates in the default locale's
        // medium date style, joined by " ~ ".
        if (banInfo.banType.equalsIgnoreCase("TEMPORARY")) {

            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            String beginDate = format.format(banInfo.beginDate);
            String endDate = format.format(banInfo.endDate);

            banPeriod = beginDate + " ~ " + endDate;
        } else if (banInfo.banType.equalsIgnoreCase("PERMANENT")) {
            banPeriod = language.getLocalizedStringValue("ban_permanent_label");
        }

        String encodedCsUrl = "";
        try {
            // Encoding makes csUrl one query value, so for example a '&' in it becomes %26 instead
            // of starting a new parameter of contactUrl. If encoding throws, fallbackUrl is left
            // empty.
            encodedCsUrl = URLEncoder.encode(banInfo.csUrl, "utf-8");
        } catch (Exception exception) {
            encodedCsUrl = "";
        }

        // The scheme and path match the OpenContactProtocol registered below, so when the page
        // follows this link the handler routes it to that protocol.
        String contactUrl =
                PLUGIN_NAME + "://" + PATH_OPEN_CONTACT
                        + "?type=" + OpenContactSchemeType.loadurl.toString()
                        + "&purpose=openContactForBannedUser"
                        + "&userId=" + banInfo.userId
                        + "&fallbackUrl=" + encodedCsUrl;

        BanInfoProtocol protocol = new BanInfoProtocol(
                language.getLocalizedStringValue("ban_detailpage_title"),
                language.getLocalizedStringValue("ban_description_label"),
                language.getLocalizedStringValue("ban_user_id_label"),
                banInfo.userId,
                language.getLocalizedStringValue("ban_reason_label"),
                banInfo.message,
                language.getLocalizedStringValue("ban_date_label"),
                banPeriod,

                language.getLocalizedStringValue("ban_detailpage_cs_guide_message"),
                language.getLocalizedStringValue("ban_cs_label"),
                contactUrl,
                banInfo.csInfo
        );

        WebProtocolHandler protocolHandler = new WebProtocolHandler();
        // The page asks for "getBanInfo" under the plugin name and gets the labels and values
        // packed into the protocol above.
        protocolHandler.setProtocol(PLUGIN_NAME, "getBanInfo", protocol);

        // open contact 프로토콜 호출을 위해 Open Contact 프로토콜도 추가해준다.
        protocolHandler.setProtocol(PLUGIN_NAME, PATH_OPEN_CONTACT, new OpenContactProtocol(false));

        WebViewIntentBuilder builder = new WebViewIntentBuilder(activity,
                WebViewActivity.class);
        builder.setProtocolHandler(protocolHandler);
        builder.setUrl(url);
        builder.setTitle(language.getLocalizedStringValue("ban_title"));
        builder.setDebugMode(Gamebase.isDebugMode());
        // The close is reported only when the host passes this REQUEST_CODE result to
        // onActivityResult.
        activity.startActivityForResult(builder, REQUEST_CODE);
    }

    private void onClosed() {
        Logger.d(TAG, "onClosed");

        if (closeListener != null) {
            closeListener.onClose();
            closeListener = null;
        }
    }

    public interface BanDetailCloseListener {
        void onClose();
    }

    private static class BanDetailUrl {

        private String url; // default is null

        public BanDetailUrl(@NonNull Context context) {
            try {
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    // Reads the meta-data of the app's own package. If the package lookup fails,
                    // the stack trace is printed, url stays null and the default page is used.
                    Bundle bundle = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (bundle != null) {
                        url = bundle.getString(KEY_BAN_DETAIL_URL);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        public boolean hasUrl() {
            return !TextUtils.isEmpty(url);
        }

        public String getUrl() {
            return url;
        }
    }

    private static final String TAG = "BanDetailPage";

    private static final String KEY_BAN_DETAIL_URL = "com.gamebase.ban.detail.url";
    private static final String DEFAULT_BAN_DETAIL_URL = "file:///android_asset/Gamebase/html/ban/default-gamebase-banInfo.html";

    private static final String PLUGIN_NAME = "gamebase";
    private static final String PATH_OPEN_CONTACT = "opencontact";

    /**
     * onActivityResult matches on this value alone, so other screens started by the same host must
     * use different request codes.
     */
    private static final int REQUEST_CODE = 38293;
}
