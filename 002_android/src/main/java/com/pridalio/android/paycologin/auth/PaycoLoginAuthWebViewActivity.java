/*
 * Runs an in-app browser for the login, join and terms-agreement web flows and turns the outcome
 * into an activity result. onCreate reads the action type, then checkThirdParty makes sure the
 * cached third-party flag is known (calling the member API if it is not) before makeInfos builds
 * the start URL and initView loads it. AuthWebViewClient intercepts navigation: redirect URIs end
 * the flow with a result, special SMS-info URLs store script callbacks, and certain page paths
 * trigger runtime permission requests. Granted permissions, incoming SMS broadcasts and stored
 * callbacks feed the phone number and verification code back into the page through JavaScript.
 */
package com.pridalio.android.paycologin.auth;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.pridalio.android.paycologin.LangType;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.api.MemberApi;
import com.pridalio.android.paycologin.env.UrlMakeHelper;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.provider.ThirdPartyInfo;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;
import com.pridalio.android.paycologin.preference.ServiceProviderPreference;
import com.pridalio.android.paycologin.util.AppInfoUtils;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;
import com.pridalio.android.paycologin.util.AuthStateUtils;
import com.pridalio.android.paycologin.util.JavascriptInvoker;
import com.pridalio.android.paycologin.util.NetworkStateUtils;
import com.pridalio.android.paycologin.util.PaycoLoginLoggerUtils;
import com.pridalio.android.paycologin.util.PaycoLoginUtils;
import com.pridalio.android.paycologin.util.PermissionUtils;
import com.pridalio.android.paycologin.util.PhoneNumberUtils;
import com.pridalio.android.paycologin.util.StringUtils;
import com.pridalio.android.paycologin.util.UrlSchemeUtils;
import com.pridalio.android.paycologin.util.Version;
import com.pridalio.android.paycologin.widget.JsAlert;
import com.pridalio.android.paycologin.widget.PaycoLoginAlertDialogBuilder;
import com.pridalio.android.paycologin.widget.TitleMenuView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Authentication WebView Activity
 */
public class PaycoLoginAuthWebViewActivity extends AuthBaseActivity {

    private static final String TAG = PaycoLoginAuthWebViewActivity.class.getSimpleName();

    /**
     * The base has no bits set below 0x1000, so adding 1, 2 or 3 only sets low bits;
     * onRequestPermissionsResult relies on this to recognise its own codes with bit masks.
     */
    private static final int BASE_REQUEST_CODE = 0x0a443000;
    private static final int READ_PHONE_NUMBER = BASE_REQUEST_CODE + 0x01;
    private static final int RECEIVE_SMS = BASE_REQUEST_CODE + 0x02;

    /**
     * These protocol markers are used only by isIntentScheme and isMarketScheme below.
     */
    private static final String INTENT_PROTOCOL_START = "intent:";
    private static final String MARKET_PROTOCOL_START = "market:";
    private static final String INTENT_PROTOCOL_INTENT = "#Intent;";

    private WebView webView = null;
    private TitleMenuView titleMenuView;
    /**
     * Stays empty until makeInfos assigns it; initView loads whatever is here.
     */
    private String url = "";
    private AuthActionType authActionType = null;
    /**
     * Random value generated per makeInfos call; the redirect's state parameter must equal it
     * exactly or the flow fails.
     */
    private String authState = "";
    private ProvisionTokenInfo provisionTokenInfo = null;
    /**
     * Result codes passed to the base class when the flow ends; makeInfos replaces the failure
     * code for LOGIN and JOIN, while SERVICE_AGREEMENT keeps RESULT_CANCELED.
     */
    private int successResponseCode = RESULT_OK;
    private int failResponseCode = RESULT_CANCELED;
    private LangType langType = LangType.KOREAN;
    private boolean readyFillSmsInfo = false;
    /**
     * Set while a system permission dialog from onPageStarted is pending, so later page loads do
     * not stack further requests; cleared when any result with this activity's base code arrives.
     */
    private boolean mIsWaitingPermissionRequest = false;
    /**
     * Names of page-supplied JavaScript functions, captured by callJsByPaycoAuth; null until the
     * page asks for them.
     */
    private String mPhoneNumberJsCallback;
    private String mSmsAuthNumberJsCallback;

    /**
     * Registered in onResume and unregistered in onPause, so SMS broadcasts are only handled while
     * the activity is in the foreground.
     */
    private BroadcastReceiver phoneSmsNotiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkPhoneSms(intent);
        }
    };

    /**
     * Kept so onDestroy can dismiss a script dialog still on screen when the activity goes away.
     */
    private JsAlert mJsAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view or URL is built, because titles, dialogs and the server language
        // code all depend on it.
        langType = PaycoLoginConfig.getLangType();

        setContentView(R.layout.com_pridalio_android_paycologin_auth_webview);

        titleMenuView = findViewById(R.id.com_pridalio_android_paycologin_title_menu_view);

        attachEvents();

        // LOGIN, JOIN or SERVICE_AGREEMENT decides the URL and failure code chosen in makeInfos;
        // any other value leaves the URL empty.
        authActionType = (AuthActionType) getIntent().getSerializableExtra("authActionType");

        // The page is not loaded here; loading waits until the third-party flag is resolved,
        // possibly after a network round trip.
        checkThirdParty();
    }

    private void checkThirdParty() {
        final ServiceProviderPreference pref = ServiceProviderPreference.get();
        // A null flag means it was never fetched; once stored as true or false, later launches
        // skip the API call and build the page at once.
        if (pref.isThirdParty() == null) {
            checkThirdPartyInternal(new HttpExecutor.OnResponseListener<JSONObject>() {

                @Override
                public void onSuccess(@NonNull final ApiResult<JSONObject> result) {
                    // The listener may be called off the main thread, so all view work and result
                    // handling is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (result.getData() == null) {
                                    PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getThirdPartyYn() API data is null");

                                    doPostActions(failResponseCode);
                                    return;
                                }

                                ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo(result.getData());
                                // Only the exact strings "Y" and "N" are accepted; both cache the
                                // answer and continue with the same makeInfos then initView
                                // sequence, so the order of those two calls matters because
                                // initView loads the URL makeInfos sets.
                                if ("Y".equals(thirdPartyInfo.getThirdPartyYn())) {
                                    pref.setThirdParty(true);
                                    makeInfos(authActionType);
                                    initView();

                                } else if ("N".equals(thirdPartyInfo.getThirdPartyYn())) {
                                    pref.setThirdParty(false);
                                    makeInfos(authActionType);
                                    initView();

                                } else {
                                    // Any other value, including null, ends the flow with the
                                    // action's failure code without showing the page.
                                    PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getThirdPartyYn() API call not success:");

                                    doPostActions(failResponseCode);
                                }
                            } catch (Exception e) {
                                // Parsing or setup errors from the steps above are treated the
                                // same as an unexpected answer.
                                PaycoLoginLoggerUtils.printError(TAG, result.getData(), "MemberApi.getThirdPartyYn() API call not success:");

                                doPostActions(failResponseCode);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull final Exception exception) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.e(TAG,"MemberApi.getThirdPartyYn() API call not success:" + exception.getMessage());

                            // Unlike a bad answer, a transport failure shows the error dialog
                            // first and reports RESULT_CANCELED only after the user confirms.
                            showWebViewError(RESULT_CANCELED);
                        }
                    });
                }
            });
        } else {
            makeInfos(authActionType);
            initView();
        }
    }

    /**
     * Sends the configured service provider code and client id; the answer arrives through the
     * listener.
     */
    private void checkThirdPartyInternal(HttpExecutor.OnResponseListener<JSONObject> onResponseListener) {
        MemberApi.getThirdPartyYn(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId(), onResponseListener);
    }

    /**
     * Must run after makeInfos, since it loads the url field as it stands at this point.
     */
    private void initView() {
        webView = findViewById(R.id.com_pridalio_android_paycologin_auth_webview);
        webView.setWebViewClient(new AuthWebViewClient());

        WebSettings webSettings = webView.getSettings();

        // JavaScript is required because the SDK talks to the page through javascript: URLs and
        // JavascriptInvoker.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Remote inspection is switched on only when debug is configured and the platform is
        // KitKat or newer, where the API exists.
        if (PaycoLoginConfig.isDebugEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Disable password saving on API 18 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
        }

        // Appends an SDK marker and version to the default user agent so the server can tell
        // requests from this SDK.
        String userAgent = AppInfoUtils.getUserAgentString(webView, "PAYCOLOGINSDK", "1.5.9");
        webSettings.setUserAgentString(userAgent);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Logger.d(TAG, "Show javascript alert: " + message);
                mJsAlert = JsAlert.showCheckAlert(view, message, langType, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Logger.d(TAG, "Show javascript confirm alert: " + message);
                mJsAlert = JsAlert.showConfirmAlert(view, message, langType, result);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                displayTitle(title);
                super.onReceivedTitle(view, title);
            }
        });

        Logger.d(TAG, "open url : " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first and only leaves the activity once WebView cannot
        // go back, which clearWebViewHistory can force.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * WebViewClient subclass loaded in AuthWebViewActivity's WebView.
     */
    private class AuthWebViewClient extends WebViewClient {

        /**
         * Any load error, including for subresources on this deprecated callback, shows the error
         * dialog and ends with RESULT_CANCELED after confirmation.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showWebViewError(RESULT_CANCELED);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (view == null || url == null) {
                return;
            }

            // While a permission dialog is pending, no new request is made even if the page
            // changes.
            if (mIsWaitingPermissionRequest) {
                return;
            }

            PermissionUtils.Request request = null;

            // The first matching branch wins: the certify page during JOIN asks only for SMS
            // receipt, while the same page in other actions falls to the third branch and asks for
            // both phone number and SMS.
            if (hasPath(url, "/certificate/mobile/certify.nhn") && authActionType == AuthActionType.JOIN) {
                request = new PermissionUtils.Request(RECEIVE_SMS, Manifest.permission.RECEIVE_SMS);
            } else if (hasPath(url, "/joinMobileIdForPay.nhn")) {
                String phoneNumberPermission = PermissionUtils.getPhoneNumberPermission(getApplicationContext());
                request = new PermissionUtils.Request(READ_PHONE_NUMBER, phoneNumberPermission);
            } else if (hasPath(url, "/certificate/mobile/certify.nhn") ||
                    hasPath(url, "/joinMobile.nhn") ||
                    hasPath(url, "/phoneOwnerFindPwd.nhn") ||
                    hasPath(url, "/certificate/phoneOwner/certifyPreprocess.nhn")) {
                String phoneNumberPermission = PermissionUtils.getPhoneNumberPermission(getApplicationContext());
                request = new PermissionUtils.Request(BASE_REQUEST_CODE + 0x03, phoneNumberPermission, Manifest.permission.RECEIVE_SMS);
            }

            // requestPermissionsIfPermissionsAbsent returns true only when it actually asked, so
            // an already-granted set leaves the waiting flag clear.
            if (request != null) {
                boolean isRequestPermission = PermissionUtils.requestPermissionsIfPermissionsAbsent(PaycoLoginAuthWebViewActivity.this, request);

                if (isRequestPermission) {
                    mIsWaitingPermissionRequest = true;
                }
            }
        }

        /**
         * Compares the whole encoded path exactly, so query strings are ignored but a different
         * prefix or trailing slash will not match.
         */
        private boolean hasPath(String url, String path) {
            return path.equals(Uri.parse(url).getEncodedPath());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // History is cleared after the load completes so the page just finished becomes the
            // first entry.
            clearWebViewHistory(view, url);
            if (StringUtils.isNotBlank(view.getTitle())) {
                displayTitle(view.getTitle());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url == null) {
                view.loadUrl(url);
                return false;
            }

            // Blank pages are left to WebView's default handling.
            if (url.startsWith("about:blank")) {
                return false;
            }

            // Intent and market links are handed to UrlSchemeUtils instead of being loaded in this
            // WebView.
            if (UrlSchemeUtils.isIntentOrMarketScheme(url)) {
                UrlSchemeUtils.handlingIntentOrMarketScheme(view, url);
            } else if (url.startsWith(PaycoLoginConfig.getAuthRedirectUri())) {
                Uri uri = Uri.parse(url);

                String error = uri.getQueryParameter("error");
                if (error != null) {
                    String description = uri.getQueryParameter("error_description");
                    Logger.e(TAG, description != null ? description : "Failed to get authorization code");
                    doPostActions(failResponseCode);
                    return true;
                }

                String state = uri.getQueryParameter("state");
                // A blank or different state means the redirect was not produced for the request
                // this activity started.
                if (StringUtils.isBlank(state) || !state.equals(authState)) {
                    Logger.e(TAG, "AuthState does not match.");
                    doPostActions(failResponseCode);
                    return true;
                }

                String code = uri.getQueryParameter("code");
                if (StringUtils.isBlank(code)) {
                    Logger.e(TAG, "AuthWebView response code not found:url=" + url);
                    doPostActions(failResponseCode);
                    return true;
                }

                // serviceExtra is optional; a blank value is normalised to an empty string so the
                // trim below cannot fail.
                String extraInfo = uri.getQueryParameter("serviceExtra");
                if (StringUtils.isBlank(extraInfo)) {
                    extraInfo = "";
                }

                // Code and extra info are trimmed before token exchange; the action type is passed
                // along so the base class can report the matching result.
                getUserTokenInfos(code.trim(),
                        extraInfo.trim(),
                        failResponseCode,
                        successResponseCode,
                        authActionType);
            } else if (url.startsWith(PaycoLoginConfig.getAuthAgreementRedirectUri())) {
                // Agreement completion returns the provision token received in the intent, updated
                // with serviceExtra when present, under the agreement success result code.
                Uri uri = Uri.parse(url);

                String extraInfo = uri.getQueryParameter("serviceExtra");
                if (StringUtils.isNotBlank(extraInfo)) {
                    provisionTokenInfo.setExtraInfo(extraInfo);
                }

                Intent intent = new Intent();
                intent.putExtra("provisionTokenInfo", provisionTokenInfo);
                setResult(AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.toResultCode(), intent);
                finish();
            } else if (url.startsWith(PaycoLoginConstants.AUTH_SMS_INFO_BY_PHONE_NUMBER) ||
                    url.startsWith(PaycoLoginConstants.AUTH_SMS_INFO_BY_SMS_AUTH_NUMBER)) {
                // These special URLs are never navigated to; they only register callbacks for
                // phone number and SMS code filling.
                callJsByPaycoAuth(url);
            } else {
                // All other http navigation is loaded explicitly in the same WebView and the event
                // is consumed by returning true below.
                view.loadUrl(url);
            }

            return true;
        }

    }

    /**
     * Check Intent Scheme
     *
     * @param url String
     * @return boolean
     */
    private boolean isIntentScheme(String url) {
        Logger.d(TAG, "isIntentScheme : " + url);
        if (url.startsWith(INTENT_PROTOCOL_START)) {
            final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
            // True only when the URL starts with the intent prefix and also contains the intent
            // marker; the text between the two is only logged.
            final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
            if (customUrlEndIndex < 0) {
                return false;
            } else {
                final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);
                Logger.d(TAG, "customUrl :: " + customUrl);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Check Market Scheme
     *
     * @param url String
     * @return boolean
     */
    private boolean isMarketScheme(String url) {
        return url.startsWith(MARKET_PROTOCOL_START);
    }

    private void attachEvents() {
        titleMenuView.setTitleClickListener(new TitleMenuView.TitleClickListener() {
            @Override
            public void onTitleClicked(TitleMenuView.TitleEventType type) {
                // The left title button follows the back logic above, while the right one closes
                // the activity directly without setting a result.
                if (TitleMenuView.TitleEventType.LEFT.equals(type)) {
                    onBackPressed();
                } else if (TitleMenuView.TitleEventType.RIGHT.equals(type)) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the platform SMS broadcast so codes can be filled automatically.
        final IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(phoneSmsNotiReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        // Unregistering here mirrors the registration in onResume; an unmatched unregister would
        // throw.
        unregisterReceiver(phoneSmsNotiReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing avoids a leaked window when the activity is destroyed with a script dialog
        // showing.
        if (mJsAlert != null) {
            mJsAlert.dismiss();
            mJsAlert = null;
        }
    }

    private void displayTitle(String title) {
        // When the page title equals the localized error text, the configured app name is shown
        // instead; any other title is shown trimmed.
        if (AuthLocaleUtils.getStringLocaleLang(this, langType, R.string.com_pridalio_android_paycologin_webview_error).equals(title.trim())) {
            titleMenuView.setCenterTitle(PaycoLoginConfig.getAppName());
        } else {
            titleMenuView.setCenterTitle(title.trim());
        }
    }

    /**
     * Create url address
     */
    private void makeInfos(AuthActionType authActionType) {
        // A fresh state is made for each call, so the redirect is checked against this latest
        // value.
        authState = AuthStateUtils.generateAuthState();

        switch (authActionType) {
            case LOGIN:

                Uri.Builder authLoginUrl = UrlManager.getAuthLoginUrl(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId(), PaycoLoginConfig.getAuthRedirectUri(),
                        "Y", langType.getServerCode(), authState).buildUpon();
                // LOGIN sends a version string adjusted for the environment type, whereas JOIN
                // below sends the bare version.
                authLoginUrl.appendQueryParameter("sdkVersion", Version.makeVersionAppendingByEnvType("1.5.9", PaycoLoginConfig.getEnvType()));
                this.url = authLoginUrl.build().toString();

                failResponseCode = AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode();
                break;

            case JOIN:

                Uri.Builder joinUrl = UrlManager.getAuthJoinUrl(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId(), PaycoLoginConfig.getAuthRedirectUri(),
                        "Y", langType.getServerCode(), authState).buildUpon();
                joinUrl.appendQueryParameter("sdkVersion", "1.5.9");
                this.url = joinUrl.build().toString();

                failResponseCode = AuthCallbackResultCodeOffset.JOIN_FAIL.toResultCode();
                break;

            case SERVICE_AGREEMENT:
                // The provision token must be supplied in the launching intent under this key; it
                // is reused when the agreement redirect returns.
                provisionTokenInfo = (ProvisionTokenInfo) getIntent().getSerializableExtra("provisionTokenInfo");

                this.url = UrlMakeHelper.getTermsUrl(provisionTokenInfo.getProvisionToken(), langType.getServerCode());
                break;

            // Unknown actions leave url empty and the failure code at its default.
            default:
                break;
        }
    }

    private void showWebViewError(int resCode) {
        // Nothing is shown once the activity is finishing, which avoids adding a dialog to a
        // closing window.
        if (isFinishing()) return;

        findViewById(R.id.com_pridalio_android_paycologin_auth_webview_empty).setVisibility(View.VISIBLE);

        int errorMsg = R.string.com_pridalio_android_paycologin_webview_error_msg;

        // The generic error message is replaced with a no-network message when no data connection
        // is available.
        if (!NetworkStateUtils.isDataConnected(this)) {
            errorMsg = R.string.com_pridalio_android_paycologin_network_state_not_available;
        }

        new PaycoLoginAlertDialogBuilder(this)
                .setMessage(AuthLocaleUtils.getStringLocaleLang(this, langType, errorMsg))
                .setPositiveButton(AuthLocaleUtils.getStringLocaleLang(this, langType, R.string.com_pridalio_android_paycologin_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result is reported only after the user dismisses the dialog
                                // with the confirm button.
                                doPostActions(resCode);
                            }
                        })
                .create().show();
    }

    /**
     * Payco의 화면 중 '이전단계'버튼을 제공하지 않는 경우에 한해 이전 화면으로 이동할 수 없게 한다
     *
     * @param view WebView
     * @param url  현재 페이지 URL
     */
    private void clearWebViewHistory(WebView view, String url) {
        String back = null;

        try {
            Uri uri = Uri.parse(url);
            back = uri.getQueryParameter("isBackButton");
        } catch (Exception e) {
            String errorMessage = e.getMessage() + "|| Error URL=" + url;
            Logger.e(TAG, errorMessage, e);
        }

        // Pages without isBackButton leave history untouched; only a value of false, ignoring case
        // and surrounding spaces, clears it.
        if (back == null) {
            return;
        }

        if (back.trim().equalsIgnoreCase("false")) {
            view.clearHistory();
        }
    }

    /**
     * SMS 메세지를 읽어 저장된 PAYCO 번호이고 Application 번호인 경우 인증번호를 전송된 메시지에서 가져옵니다.
     *
     * @param intent Intent
     */
    private void checkPhoneSms(Intent intent) {
        // The receiver is only registered for this action, but the check keeps the method from
        // handling any other intent.
        if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
            return;

        StringBuilder smsMsg = new StringBuilder();
        String from = "";

        //SMS 메세지 가져오기
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A long SMS arrives as several PDUs; each is decoded into its own message in the same
            // order.
            Object[] pdusObj = (Object[]) bundle.get("pdus");

            SmsMessage[] messages = new SmsMessage[pdusObj.length];
            for (int i = 0; i < pdusObj.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
            }

            //SMS 번호, 메세지 가져오기
            for (SmsMessage smsMessage : messages) {
                // Bodies accumulate, so after each part the check sees all text so far; for a
                // two-part message the code is found once the second part completes it.
                smsMsg.append(smsMessage.getMessageBody().trim());
                from = smsMessage.getDisplayOriginatingAddress().trim();

                // The sender is taken from the current part and checked together with the combined
                // text.
                checkAuthMobileNumber(smsMsg.toString(), from);
            }
        }
        // Reset after every handled broadcast.
        readyFillSmsInfo = false;
    }

    /**
     * Check Payco PhoneNumber And Application Auth Number
     *
     * @param msg  SMS Message
     * @param from PhoneNumber
     */
    private void checkAuthMobileNumber(String msg, String from) {
        String result = "";

        // The message must contain the bracketed marker before any code is extracted.
        if (StringUtils.isNotBlank(msg) && msg.contains("[PAYCO]")) {
            // Takes the text between the last '[' and last ']', so for a message ending in
            // "[123456]" the result is 123456.
            result = msg.substring(msg.lastIndexOf("[") + 1, msg.lastIndexOf("]"));
            // The extracted code is used only if it passes the format check and the sender equals
            // the fixed number exactly.
            if (PaycoLoginUtils.checkPhoneSmsAuthNumber(result) && from.equals("15000000")) {
                callJsBySmsAuthNumber(result);
            }
        }
    }

    /**
     * 고객사(가맹점) 앱에서 받은 인증번호를 WebView에 보낸다. App SMS 인증번호를 js함수에 넘긴다.
     *
     * @param result 인증번호
     */
    private void callJsBySmsAuthNumber(String result) {
        if (webView == null) return;
        // Calls the page's fillSmsInfo function with "0" as the first argument and the code as the
        // second.
        webView.loadUrl(String.format("javascript:fillSmsInfo(\"0\", \"%1$s\");", result));
    }

    /**
     * 거래(본인인증) 웹에서 고객사에서 제공한 정보를 조회하기 위한 호출을 확인하고, WebView와 SDK간 통신을 위한 콜백 메소드를 저장한다.
     */
    private void callJsByPaycoAuth(String url) {
        Uri uri = Uri.parse(url);
        // The origin is built from the page currently shown in the WebView as scheme, authority
        // and a trailing slash.
        Uri page = Uri.parse(String.valueOf(webView.getUrl()));
        String origin = page.getScheme() + "://" + page.getEncodedAuthority() + "/";
        String callback = uri.getQueryParameter(PaycoLoginConstants.AUTH_SMS_INFO_CALLBACK_KEY);
        // The request is ignored unless that origin is a case-insensitive prefix of the auth token
        // URL and the callback is a dotted JavaScript identifier path such as a.b_c.$d, which
        // keeps arbitrary script out of the later call.
        if (!UrlManager.getAuthTokenUrl().regionMatches(true, 0, origin, 0, origin.length())
                || callback == null || !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            return;
        }

        // The host decides which callback is stored; the phone number is sent at once only if
        // permission is already held, otherwise it follows the grant in
        // onRequestPermissionsResult.
        if (uri.getHost().equals(PaycoLoginConstants.AUTH_SMS_INFO_BY_PHONE_NUMBER_HOST)) {
            mPhoneNumberJsCallback = callback;

            String phoneNumberPermission = PermissionUtils.getPhoneNumberPermission(getApplicationContext());
            if (PermissionUtils.hasPermission(this, phoneNumberPermission)) {
                callJsByFillMobileNumber();
            }
        } else if (uri.getHost().equals(PaycoLoginConstants.AUTH_SMS_INFO_BY_SMS_AUTH_NUMBER_HOST)) {
            // The SMS code callback is stored only; nothing is sent from here.
            mSmsAuthNumberJsCallback = callback;
        }
    }

    /**
     * 저장된 js 콜백이 있고 유효한 휴대폰 번호가 있으면 국가번호를 붙여 WebView에 전달한다
     */
    private void callJsByFillMobileNumber() {
        // Without a stored callback from the page, there is no function to deliver the number to.
        if (mPhoneNumberJsCallback == null) {
            Logger.e(TAG, "Not found javascript callback for filling phone number");
            return;
        }

        String mobileNumber = AppInfoUtils.getValidMobileNumber();
        if (StringUtils.isNotBlank(mobileNumber)) {
            // A blank number sends nothing; otherwise the Korean country calling code is added
            // before the callback is invoked with "0" and the number.
            mobileNumber = PhoneNumberUtils.withCountryCallingCode(Locale.KOREA, mobileNumber);
            JavascriptInvoker.invoke(webView, mPhoneNumberJsCallback, "0", mobileNumber);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Requests made by other parts of the app lack the base bits and are ignored here.
        if ((requestCode & BASE_REQUEST_CODE) != BASE_REQUEST_CODE) {
            return;
        }

        // Any result for this activity's codes ends the wait, whether granted or denied.
        mIsWaitingPermissionRequest = false;

        // Also true for the combined phone number + SMS request
        boolean isReadPhoneNumber = (requestCode & READ_PHONE_NUMBER) == READ_PHONE_NUMBER;
        // READ_PHONE_NUMBER and the combined request share the low bit 1, so base+3 masked with
        // base+1 gives base+1 and passes, while the SMS-only code base+2 gives base and fails.
        if (isReadPhoneNumber) {
            String phoneNumberPermission = PermissionUtils.getPhoneNumberPermission(getApplicationContext());

            // Only a grant of the phone number permission itself triggers filling; an SMS grant in
            // the same result does not.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(phoneNumberPermission) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callJsByFillMobileNumber();
                }
            }
        }
    }
}
