/*
 * Opens, closes and tracks Gamebase web views and routes their results back to the caller's
 * callbacks. Each open view is pushed as a Session on a stack. Style 0 is a full-screen
 * GamebaseWebViewActivity started for result with request code 38290. Style 1 is a popup kept on a
 * parallel popupViews stack. Full-screen views finish through a broadcast, and the host must
 * forward onActivityResult here so that onWebViewClosed can fire and clear the callback. Ignored
 * schemes are loaded from a resource on a background thread by initialize, and
 * onLaunchingInfoUpdate can later replace them; each new view copies the list into its protocol
 * handler.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.webprotocol.IgnoredSchemeProtocol;
import com.pridalio.android.gamebase.webprotocol.OneStoreProtocol;
import com.pridalio.android.gamebase.webprotocol.OpenBrowserProtocol;
import com.pridalio.android.gamebase.webprotocol.TermsCloseProtocol;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.webview.WebViewIntentBuilder;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.language.GamebaseStringSourceType;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.protocol.DismissProtocol;
import com.pridalio.android.gamebase.protocol.GetUserIdProtocol;
import com.pridalio.android.gamebase.protocol.GoBackProtocol;
import com.pridalio.android.gamebase.protocol.OpenContactProtocol;
import com.pridalio.android.gamebase.resource.ResourceManager;
import com.pridalio.android.gamebase.util.EncryptUtilKt;
import com.pridalio.android.gamebase.listener.LaunchingInfoListener;
import com.pridalio.android.gamebase.webview.GamebasePopupWebView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

final class WebViewManager implements LaunchingInfoListener {

    /**
     * Both constants are shared with GamebaseWebViewActivity's closeReceiver: the intent filter
     * action and the extra that carries the result code.
     */
    public static final String ACTION_CLOSE_WEBVIEW = "broadcast_receiver_intent_filter_close_webview";
    public static final String EXTRA_RESULT_CODE = "broadcast_close_webview_result_code";


    /**
     * One open view. style is 0 for full-screen and 1 for popup. activity is the opener, which
     * openWebView compares to decide whether an early-closed view's result will come back.
     */
    static class Session {
        String url;
        int style;
        GamebaseWebViewConfiguration configuration;
        Activity activity;
    }

    /**
     * callback, userSchemes and dataCallback belong only to the current full-screen view, and
     * onWebViewClosed resets them to null.
     */
    private GamebaseCallback callback = null;
    private List<String> userSchemes = null;
    /**
     * Copy-on-write because initialize appends from a background thread while openWebView may be
     * iterating the list on the caller's thread.
     */
    private final List<String> ignoredSchemes = new CopyOnWriteArrayList<>();
    private GamebaseDataCallback<String> dataCallback = null;
    private final Stack<GamebasePopupWebView> popupViews = new Stack<>();
    private final Stack<Session> sessions = new Stack<>();
    /**
     * Read by the auto-close in processUserSchemeEvent. closeWebView and onActivityResult set it
     * to null, so auto-close after a view ends does nothing.
     */
    private Activity activity = null;
    private boolean autoCloseOnCustomScheme = true;
    /**
     * Full-screen views that a newer one from the same activity closed, whose results have not
     * come back yet.
     */
    private int closedBeforeResult = 0;

    private GamebaseException validateUrl(@Nullable String url, @Nullable GamebaseWebViewConfiguration configuration) {
        GamebaseException exception = null;

        try {
            URI.create(url);
            if (StringUtils.isNullOrEmpty(url)) {
                throw new IllegalArgumentException("'url' is null or empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();

            String urlAsString = null != url ? url : "null";
            Logger.w("GamebaseWebView", "Invalid URL(" + urlAsString + ") : " + e.getMessage());
            exception = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseWebView", GamebaseError.WEBVIEW_INVALID_URL, urlAsString, e);

            GamebaseCore core = GamebaseCore.getInstance();
            if (core != null) {
                GamebaseInternalReport report = core.getInternalReport();
                if (report != null) {
                    report.reportInvalidUrl(url, configuration, exception);
                }
            }
        }

        return exception;
    }

    private List<String> normalizeSchemes(List<String> schemes) {
        List<String> normalizedSchemes = new ArrayList<>();

        if (null != schemes) {
            Set<String> set = new HashSet<>();
            for (String scheme : schemes) {
                if (StringUtils.isNullOrEmpty(scheme) == false) {
                    set.add(scheme.toLowerCase(Locale.ROOT));
                }
            }

            if (0 < set.size()) {
                normalizedSchemes.addAll(set);
            }
        }

        return normalizedSchemes;
    }

    private void onWebViewClosed(int resultCode) {
        // WebView 종료됨
        Logger.d("GamebaseWebView", "onClosePostProcess() " + resultCode);

        // Only a full-screen session is popped; a popup on top of the stack is left alone.
        if (sessions.isEmpty() == false) {
            Session session = sessions.peek();
            if (session.style == 0) {
                sessions.pop();
            }
        }

        userSchemes = null;
        dataCallback = null;

        // OPENED_NEW_BROWSER_BEFORE_CLOSE and UNKNOWN_ERROR pass through as their own errors. Any
        // other code that is not RESULT_OK, such as RESULT_CANCELED, becomes
        // ANDROID_ACTIVITY_DESTROYED. RESULT_OK gives a null error.
        if (callback != null) {
            // 사용자가 설정한 콜백 호출
            if (resultCode == GamebaseError.WEBVIEW_OPENED_NEW_BROWSER_BEFORE_CLOSE) {
                callback.onCallback(GamebaseError.newError("GamebaseWebView", GamebaseError.WEBVIEW_OPENED_NEW_BROWSER_BEFORE_CLOSE));
            } else if (resultCode == GamebaseError.WEBVIEW_UNKNOWN_ERROR) {
                callback.onCallback(GamebaseError.newError("GamebaseWebView", GamebaseError.WEBVIEW_UNKNOWN_ERROR));
            } else {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCallback(GamebaseError.newError("GamebaseWebView", GamebaseError.ANDROID_ACTIVITY_DESTROYED));
                } else {
                    // 성공
                    callback.onCallback(null);
                }
            }
        }
        // Clearing the callback makes each full-screen view report at most once.
        callback = null;
    }

    /**
     * 저장된 레벨 그대로의 로그를 ignore 하기 위해 로그 레벨 상태를 고려하여 로그를 출력합니다.
     *
     * @param level 로그 레벨
     * @param log 로그 내용
     */
    private void logWithLevel(int level, @NonNull String log) {
        // Raising the level to VERBOSE lets the message through whatever level is configured. The
        // previous level is restored only if the level is still VERBOSE afterwards. A level value
        // outside the switch logs nothing.
        int prevLevel = Logger.getLogLevel();
        Logger.setLogLevel(Log.VERBOSE);
        switch (level) {
            case Log.VERBOSE:
                Logger.v("GamebaseWebView", log);
                break;
            case Log.DEBUG:
                Logger.d("GamebaseWebView", log);
                break;
            case Log.INFO:
                Logger.i("GamebaseWebView", log);
                break;
            case Log.WARN:
                Logger.w("GamebaseWebView", log);
                break;
            case Log.ERROR:
                Logger.e("GamebaseWebView", log);
                break;
            case Log.ASSERT:
                Logger.wtf("GamebaseWebView", log);
                break;
        }
        if (Logger.getLogLevel() == Log.VERBOSE) {
            Logger.setLogLevel(prevLevel);
        }
    }

    public void initialize(@NonNull Context context) {
        logWithLevel(Log.VERBOSE, "Initialize GamebaseWebView asynchronously.");

        // Runs off the caller's thread. Any failure is only logged and leaves ignoredSchemes as it
        // was.
        new Thread(() -> {
            try {
                String filelistString = ResourceManager.Companion.getStringSource(GamebaseStringSourceType.FILE).loadString(context, "defaultignoredschemes.txt", true);
                // The resource text is stored encrypted and is decrypted before being parsed as
                // LaunchingInfo JSON.
                String loadedString = EncryptUtilKt.decryptAesCbc(filelistString, new String(EncryptUtilKt.hexToBytes("41316c405e386c6b2539"), "UTF-8"));

                LaunchingInfo launchingInfo = ValueObject.fromJson(loadedString, LaunchingInfo.class);
                List<String> ignoredSchemes = launchingInfo.getIgnoredSchemes();
                logWithLevel(Log.VERBOSE, "Webview ignored scheme list from resource : " + StringUtils.listToString(ignoredSchemes));

                // This appends rather than replaces, so entries already set by
                // onLaunchingInfoUpdate are kept alongside the resource list.
                this.ignoredSchemes.addAll(ignoredSchemes);
            } catch (Exception e) {
                logWithLevel(Log.WARN, "GamebaseWebView.initialize failed : " + e.getMessage());
            }
        }).start();
    }

    public void openWebBrowser(@NonNull Activity activity, @NonNull String url) {
        // An invalid URL returns silently; validateUrl has already logged and reported it.
        if (null != validateUrl(url, null)) {
            return;
        }

        if (null == activity) {
            Logger.w("GamebaseWebView", "activity should not be null!");
            return;
        }

        this.activity = activity;

        // If no app handles ACTION_VIEW for the URL, startActivity throws. That exception is
        // caught and only logged here.
        try {
            Uri schemeUri = Uri.parse(url);

            if (null != schemeUri) {
                Logger.d("GamebaseWebView", String.format("openWebBrowser : %s", url));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } else {
                Logger.w("GamebaseWebView", String.format("scheme Syntax exception : %s", url));
            }
        } catch (Exception ea) {
            ea.printStackTrace();
            Logger.w("GamebaseWebView", String.format("Exception : %s", ea.getMessage()));
        }
    }

    public void openWebView(@NonNull Activity activity, @NonNull String url, @Nullable GamebaseWebViewConfiguration configuration, GamebaseCallback callback, List<String> schemes, GamebaseDataCallback<String> dataCallback) {
        this.activity = activity;

        GamebaseException validationError = validateUrl(url, configuration);
        if (null != validationError) {
            if (null != callback) {
                callback.onCallback(validationError);
            }
            return;
        }

        // 내장 프로토콜 핸들러 등록
        WebProtocolHandler handler = new WebProtocolHandler();
        // One IgnoredSchemeProtocol instance serves every ignored scheme, registered with an empty
        // second argument.
        IgnoredSchemeProtocol ignoredSchemeProtocol = new IgnoredSchemeProtocol();

        // The handler takes a snapshot of the ignored schemes at open time, so later updates do
        // not reach a view that is already open.
        for (String ignoredScheme : ignoredSchemes) {
            handler.setProtocol(ignoredScheme, "", ignoredSchemeProtocol);
        }

        handler.setProtocol("gamebase", "dismiss", new DismissProtocol());
        handler.setProtocol("gamebase", "goback", new GoBackProtocol());
        handler.setProtocol("gamebase", "getuserid", new GetUserIdProtocol());
        handler.setProtocol("gamebase", "openbrowser", new OpenBrowserProtocol());
        handler.setProtocol("gamebase", "termsclose", new TermsCloseProtocol());
        handler.setProtocol("gamebase", "opencontact", new OpenContactProtocol());
        handler.setProtocol("onestore", "", new OneStoreProtocol());

        // WebViewActivity 실행
        WebViewIntentBuilder builder = new WebViewIntentBuilder(activity, GamebaseWebViewActivity.class);
        builder.setProtocolHandler(handler);
        builder.setUrl(url);

        // Without a configuration the view is full-screen (style 0). autoCloseOnCustomScheme then
        // keeps whatever value the previous open left in it.
        int style = 0;
        if (null != configuration) {
            builder.setTitleText(configuration.getTitleText());
            builder.setFixedFontSize(configuration.isFixedFontSize());
            builder.setScreenOrientation(configuration.getScreenOrientation());
            builder.setNavigationBarColor(configuration.getNavigationBarColor());
            builder.setNavigationBarHeight(configuration.getNavigationBarHeight());
            builder.setBackButtonVisible(configuration.isBackButtonVisible());
            builder.setBackButtonImageResource(configuration.getBackButtonImageResource());
            builder.setCloseButtonImageResource(configuration.getCloseButtonImageResource());
            builder.setDebugMode(Gamebase.isDebugMode());
            builder.setPopupCalcRule(configuration.getPopupCalcRule());
            builder.setPopupWidthRatio(configuration.getPopupWidthRatio());
            builder.setPopupHeightRatio(configuration.getPopupHeightRatio());
            builder.setPopupWidthDp(configuration.getPopupWidthDp());
            builder.setPopupHeightDp(configuration.getPopupHeightDp());
            builder.setNavigationBarVisible(configuration.isNavigationBarVisible());
            autoCloseOnCustomScheme = configuration.isAutoCloseByCustomScheme();
            builder.setAutoCloseByCustomScheme(autoCloseOnCustomScheme);
            builder.setRenderOutsideSafeArea(configuration.isRenderOutsideSafeArea());
            style = configuration.getStyle();
        }

        // Only a full-screen view on top is replaced. A popup on top stays, and the new view is
        // pushed above it.
        if (sessions.isEmpty() == false) {
            Session session = sessions.peek();
            if (session.style == 0) {
                // The old callback fires at once with OPENED_NEW_BROWSER_BEFORE_CLOSE, and its
                // session is popped. The old activity's own result still arrives later through
                // onActivityResult.
                closeWebView(activity);
                onWebViewClosed(GamebaseError.WEBVIEW_OPENED_NEW_BROWSER_BEFORE_CLOSE);
                // closeWebView cleared the activity that the new view's auto-close needs. The
                // closed view's result comes back through the activity that opened it.
                this.activity = activity;
                // Example: view 1 and then view 2 are both opened from activity X, so the counter
                // becomes 1. View 1's result arrives first and is dropped by onActivityResult, and
                // view 2's later result is handled normally.
                if (session.activity == activity) {
                    closedBeforeResult++;
                }

                Logger.w("GamebaseWebView", "Open new webview(" + url + ") before close prev webview(" + session.url + ").");

                GamebaseCore core = GamebaseCore.getInstance();
                GamebaseInternalReport report = core.getInternalReport();
                if (report != null) {
                    report.reportWebViewOpenedBeforeClose(session.url, url, session.configuration);
                }
            }
        }

        Session session = new Session();
        session.url = url;
        session.configuration = configuration;
        session.style = style;
        session.activity = activity;
        // The session is pushed before the view starts, so onActivityResult and closeWebView can
        // find it on top.
        sessions.push(session);

        switch (style) {
            case 0:
                this.callback = callback;
                userSchemes = normalizeSchemes(schemes);
                this.dataCallback = dataCallback;
                // Request code 38290 is how onActivityResult recognizes a full-screen result.
                activity.startActivityForResult(builder, 38290);
                break;
            case 1:
                // A popup gets its own callback, schemes and data callback. The manager's fields
                // stay untouched, so processUserSchemeEvent serves only full-screen views.
                GamebasePopupWebView popupWebView = new GamebasePopupWebView(activity, builder, callback, normalizeSchemes(schemes), dataCallback);
                popupViews.push(popupWebView);
                break;
            default:
                break;
        }
    }

    /**
     * The host activity must forward its results here. Dispatch depends on the style of the top
     * session. A popup on top receives every request code, not only 38290.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of a view that a newer one closed belongs to no open session.
        if (requestCode == 38290 && closedBeforeResult > 0) {
            // An early-closed view's result is consumed here without touching the current session,
            // activity or callback.
            closedBeforeResult--;
            return;
        }
        activity = null;

        if (sessions.isEmpty() == false) {
            Session session = sessions.peek();
            switch (session.style) {
                case 0:
                    if (requestCode == 38290) {
                        onWebViewClosed(resultCode);
                    }
                    break;
                case 1:
                    if (popupViews.empty() == false) {
                        GamebasePopupWebView popupWebView = popupViews.peek();
                        if (popupWebView != null) {
                            popupWebView.onActivityResult(requestCode, resultCode, data);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For a full-screen view nothing is popped here; the pop and the callback happen when the
     * result returns through onActivityResult. A popup session and its view are popped and closed
     * at once, with no callback from this method.
     */
    public void closeWebView(@NonNull Activity activity) {
        Logger.d("GamebaseWebView", "closeWebView()");

        this.activity = null;

        if (sessions.isEmpty() == false) {
            Session session = sessions.peek();
            switch (session.style) {
                case 0:
                    // WebViewActivity 종료 intentFilter 에 의해서
                    // BroadcastReceiver - closeReceiver - 로 전송됨.
                    Intent intent = new Intent(ACTION_CLOSE_WEBVIEW);
                    intent.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK);
                    // Every GamebaseWebViewActivity with a registered closeReceiver gets this
                    // broadcast and finishes with the result code it carries.
                    activity.sendBroadcast(intent);
                    break;
                case 1:
                    sessions.pop();
                    if (popupViews.empty() == false) {
                        GamebasePopupWebView popupWebView = popupViews.pop();
                        if (popupWebView != null) {
                            popupWebView.close();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void processUserSchemeEvent(WebView view, String url) {
        Logger.d("GamebaseWebView", "processUserSchemeEvent : " + url);

        // Nothing happens unless a full-screen view with a data callback and schemes is open.
        if (dataCallback == null || userSchemes == null || StringUtils.isNullOrEmpty(url)) {
            return;
        }

        for (String scheme : userSchemes) {
            if (url.toLowerCase(Locale.ROOT).startsWith(scheme.toLowerCase(Locale.ROOT))) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The callback and auto-close run on the main thread. The close goes through
                // Gamebase.WebView.closeWebView with the activity stored at open time.
                handler.post(() -> {
                    dataCallback.onCallback(url, null);
                    if (autoCloseOnCustomScheme && activity != null) {
                        Gamebase.WebView.closeWebView(activity);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo) {
        // A null list keeps the current schemes, an empty list clears them, and any other list
        // replaces them.
        List<String> schemes = launchingInfo.getIgnoredSchemes();
        if (schemes == null) {
            return;
        }

        Logger.d("GamebaseWebView", "Webview ignored scheme list from launching : " + StringUtils.listToString(schemes));

        ignoredSchemes.clear();
        if (schemes.isEmpty()) {
            return;
        }

        ignoredSchemes.addAll(schemes);
    }
}
