/*
 * Process-wide singleton that owns the SDK's modules and routes every public call to them.
 * activate must run first: it keeps the application context and sets up preferences, activity
 * tracking and the web view module. initialize then resets state, fills system info, points the
 * network layer at a server URL, disposes and recreates the per-run modules, loads the display
 * language, connects, fetches launching info and only after that initializes auth, IAP, push and
 * the internal report before setting the initialized flag. The nested static API classes read this
 * singleton's fields, mostly check that flag, call the module, then hand the result to the
 * caller's callback and, where present, to the internal report.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.logger.LogLevel;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.authlistener.AuthChangeListener;
import com.pridalio.android.gamebase.base.ArgumentChecker;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.credential.LoginCredentials;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus;
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions;
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo;
import com.pridalio.android.gamebase.base.utils.SdkStateReset;
import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.contact.ContactConfiguration;
import com.pridalio.android.gamebase.iaphelper.IapHelper;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration;
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingInnerCommonIndicator;
import com.pridalio.android.gamebase.launching.data.LaunchingStability;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.launching.data.LaunchingTcgbClient;
import com.pridalio.android.gamebase.listener.CoreListener;
import com.pridalio.android.gamebase.loggerhelper.LoggerHelper;
import com.pridalio.android.gamebase.modules.AnalyticsManager;
import com.pridalio.android.gamebase.modules.ImageNoticeManager;
import com.pridalio.android.gamebase.pushhelper.PushHelper;
import com.pridalio.android.gamebase.terms.GamebaseTerms;
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration;
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult;
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration;
import com.pridalio.android.gamebase.termshelper.TermsHelper;
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap;
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration;
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener;
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Built once through InstanceHolder; the private constructor leaves getInstance as the only way
 * in, so every nested API class reads and writes the same fields.
 */
public final class GamebaseCore {

    private static final String TAG = "GamebaseCore";

    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    /**
     * One more thread than the processor count the runtime reports, e.g. 4 processors give a pool
     * of 5; fixed at class load.
     */
    private static final int schedulerPoolSize = processorCount + 1;

    /**
     * Replaced by setCurrentActivity on most API calls; the weak reference lets the activity be
     * collected, after which getCurrentActivity returns null.
     */
    private WeakReference<Activity> activityRef = null;

    /**
     * Created on the first getScheduler call and reused by every later initialize, so the network
     * layer and the session manager run on one pool.
     */
    private ScheduledExecutorService scheduler;

    /**
     * True only between a fully successful initialize and the start of the next one.
     */
    private boolean initialized = false;

    /**
     * Holds the application context rather than an Activity, so the singleton does not keep an
     * activity alive.
     */
    private Context appContext;

    /**
     * Copy-on-write set: notifyListeners iterates a snapshot, so a listener added or cleared
     * during delivery does not disturb it, and adding the same report twice keeps one entry.
     */
    private CopyOnWriteArraySet<CoreListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Gamebase SDK의 사용을 시작합니다.
     *
     * @param context Android App Context.
     */
    void activate(Context context) {
        Logger.d(TAG, "Gamebase.activeApp()");

        // Rejects a null context before anything is stored.
        ArgumentChecker.checkNotNull(context, "newContext");

        // The application context is what gets stored and later cast to Application, so callers
        // may pass any Context, including an Activity.
        Context applicationContext = context.getApplicationContext();
        ArgumentChecker.checkNotNull(applicationContext, "applicationContext");

        // A second call keeps the first context and skips all setup below, so the tracker and web
        // view are registered only once per process.
        if (appContext != null) {
            Logger.v(TAG, "activeApp() is already called before.");
            return;
        }

        ArgumentChecker.validate(applicationContext, false);

        // language is built in the constructor, so it is already non-null when system info
        // receives it here.
        GamebaseSystemInfo.getInstance().initialize(applicationContext, language);

        // SharedPreference 설정
        PreferencesUtil.initialize(applicationContext);

        // The cast relies on getApplicationContext returning the Application; the tracker
        // registers with it here, and initialize later adds more callbacks to the same tracker.
        ActivityTracker.getInstance().register((Application) applicationContext);

        ContextHolder.getInstance().setContext(applicationContext);

        // webView is assigned in the constructor, so it exists here even though initialize has not
        // run.
        webView.initialize(applicationContext);

        // Assigned last on purpose. A non-null appContext is what both this method and initialize
        // treat as "activate() completed".
        appContext = applicationContext;
    }

    /**
     * Gamebase를 초기화합니다.
     *
     * @param activity          initialize를 요청한 Activity
     * @param configuration     initialize에 사용할 데이터가 설정된 configuration 객체
     * @param initializeCallback Gamebase 초기화 후 결과를 전달받는 콜백
     */
    public void initialize(
        final @NonNull Activity activity,
        final GamebaseConfiguration configuration,
        final @Nullable GamebaseDataCallback<LaunchingInfo> initializeCallback
    ) {
        // A null activity throws before any state changes.
        ArgumentChecker.checkNotNull(activity, "activity");

        // Cached before the activate check, so even an initialize that fails at once updates the
        // current activity.
        setCurrentActivity(activity);
        // Runs on every call, also when activate has not run and the method returns with an error
        // just below.
        SdkStateReset.reset();

        //콜백 wrapping
        final GamebaseDataCallback<LaunchingInfo> callback = new GamebaseDataCallback<LaunchingInfo>() {
            @Override
            public void onCallback(@Nullable LaunchingInfo data, @Nullable GamebaseException exception) {
                if (initializeCallback != null) {
                    initializeCallback.onCallback(data, exception);
                }

                Context context = getAppContext();
                // Before activate has run appContext is null, so the report falls back to the
                // activity's application context.
                context = context == null ? activity.getApplicationContext() : context;
                reportInitResult(context, configuration, data, exception);
            }
        };

        // Without activate there are no preferences, no tracker and no stored context; the run
        // ends here with ANDROID_ACTIVEAPP_NOT_CALLED, no modules are created and the initialized
        // flag is left as it was.
        if (appContext == null) {
            String message = "GamebaseInitProvider has not executed. You must call 'activeApp()' manually before calling initialize().";

            Logger.e(TAG, message);

            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                "GamebaseCore",
                GamebaseError.ANDROID_ACTIVEAPP_NOT_CALLED,
                message,
                new IllegalStateException(message)
            ));

            return;
        }

        // Preferences exist only after activate(). configuration is dereferenced here without a
        // null check, so a null configuration throws.
        PreferencesUtil.putEncryptedString("init_last_user_zone_type", configuration.getZoneType());

        // Re-initializing is allowed; clearing the flag here makes API calls made while the new
        // run is in flight fail with NOT_INITIALIZED until it succeeds.
        if (isInitialized()) {
            Logger.w(TAG, "It has already been initialized.");
            initialized = false;
        }

        Logger.d(TAG, "Gamebase SDK Version: " + Gamebase.getSDKVersion());
        Logger.d(TAG, "NHN Cloud SDK Version: " + CynoVioSdk.getSdkVersion());

        // These values are copied into system info before the network layer is set up, and the
        // server URL fallback below is read from that same system info.
        GamebaseSystemInfo.getInstance().setAppId(configuration.getAppId());
        GamebaseSystemInfo.getInstance().setAppVersion(configuration.getAppVersion());
        GamebaseSystemInfo.getInstance().setZoneType(configuration.getZoneType());
        GamebaseSystemInfo.getInstance().setGameEngine(configuration.getGameEngine());
        GamebaseSystemInfo.getInstance().setServerApiVersion(configuration.getServerApiVersion());
        GamebaseSystemInfo.getInstance().setStoreCode(configuration.getStoreCode());

        GamebaseSystemInfo.getInstance().setConfiguration(configuration);

        // Added before shutdownModules empties the registry; the new internal report is put back
        // into the registry at the end of initializeModules.
        ActivityTracker.getInstance().addCallbacks(SystemInfoRegistry.getInstance().getCallbacks());

        String serverUrl = configuration.getServerUrl();
        // A null or empty URL in the configuration falls back to the system info default, e.g. ""
        // uses getServerUrl().
        if (StringUtils.isNullOrEmpty(serverUrl)) {
            serverUrl = GamebaseSystemInfo.getInstance().getServerUrl();
        }
        // getScheduler creates the pool on the first initialize, so the network layer always
        // receives a live executor.
        NetworkManager.getInstance().initialize(serverUrl, getScheduler());

        // Old modules are torn down before new ones are created; launching, network, auth and the
        // session manager come back as the same getInstance objects, while analytics, contact and
        // terms are new objects.
        shutdownModules();
        createModules();

        // Deferred until the language module has finished loading, so everything from here on sees
        // the loaded language data.
        Runnable initSubModules = new Runnable() {
            @Override
            public void run() {
                // initialize modules
                language.setDisplayLanguageCode(configuration.getDisplayLanguageCode());

                // Both flags must be true; with enablePopup false the launching status popup stays
                // off whatever enableLaunchingStatusPopup says.
                launching.setLaunchingStatusPopupEnabled(
                    configuration.getUIPopupConfiguration().enablePopup
                        && configuration.getUIPopupConfiguration().enableLaunchingStatusPopup
                );
                // These registrations repeat on each initialize; settings, config provider,
                // language and web view are the same objects every time, while auth, contact and
                // terms are the ones createModules just assigned.
                launching.register(settings);
                launching.register(configProvider);
                launching.register(language);
                launching.register(auth);
                launching.register(contact);
                launching.register(terms);
                launching.register(webView);

                // A connect failure ends the run with null data and no launching request; the flag
                // stays false.
                network.connect((result, networkException) -> {
                    if (networkException != null) {
                        callback.onCallback(null, networkException);
                        return;
                    }

                    // Launching info is requested only after the connection succeeded; on error
                    // the data received, possibly non-null, is passed on with the exception.
                    launching.requestLaunchingInfo(activity, new GamebaseDataCallback<LaunchingInfo>() {
                        @Override
                        public void onCallback(@Nullable LaunchingInfo data, @Nullable GamebaseException exception) {
                            if (exception != null) {
                                callback.onCallback(data, exception);
                                return;
                            }

                            // Modules are initialized only after launching info arrives.
                            // initializeModules reads the launching data: stability, app type
                            // code, IAP id map, service app keys and test mode.
                            GamebaseException initException = initializeModules(activity, configuration);
                            // A module failure reports null data, drops the launching info and
                            // leaves initialized false, so the API classes keep rejecting calls.
                            if (GamebaseExceptionUtil.isError(initException)) {
                                callback.onCallback(null, initException);
                                return;
                            }

                            // Set before the caller's callback so code in that callback can
                            // already use the API classes.
                            initialized = true;

                            // 초기화가 완료된 상황
                            callback.onCallback(data, null);
                        }
                    });
                });
            }
        };

        // The whole chain starts from the language module's completion callback; nothing after
        // shutdownModules and createModules runs until it fires.
        language.initialize(activity.getApplicationContext(), new Function0<Unit>() {
            @Override
            public Unit invoke() {
                initSubModules.run();
                return null;
            }
        });
    }

    /**
     * Read by nearly every nested API method as its first guard.
     */
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Null until activate has run.
     */
    @Nullable
    public Context getAppContext() {
        return appContext;
    }

    /**
     * NOT API.
     *
     * @return 코어 스케줄러
     */
    ScheduledExecutorService getScheduler() {
        // Only the first call builds the executor; later calls, including those from later
        // initialize runs, return the same instance.
        if (scheduler == null) {
            Logger.v(TAG, "new ScheduledThreadPoolExecutor(size:" + schedulerPoolSize + ")");
            scheduler = new ScheduledThreadPoolExecutor(schedulerPoolSize);
        }

        return scheduler;
    }

    /**
     * Gamebase에서 사용되는 현재 {@link Activity}.
     *
     * @return activity
     */
    @Nullable
    public Activity getCurrentActivity() {
        // Null when no activity has been cached yet or the cached one has been collected.
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * ToastIap 객체를 반환합니다.
     *
     * @return the ToastIap
     */
    @Nullable
    public GamebaseToastIap getToastIap() {
        // Null until the first initializeModules reaches the IAP step; after a re-initialize it is
        // replaced by the new run's instance.
        return toastIap;
    }

    /**
     * InternalReport 객체를 반환합니다.
     *
     * @return the internalreport
     */
    @Nullable
    public GamebaseInternalReport getInternalReport() {
        // Null until the first initializeModules starts; it is created before auth initialization,
        // so it can exist even when that run later fails.
        return internalReport;
    }

    /**
     * Analytics 객체를 반환합니다.
     *
     * @return analytics
     */
    @Nullable
    public AnalyticsManager getAnalytics() {
        // Set by createModules, so it is non-null after any initialize that got past the activate
        // check, even one whose later steps failed.
        return analytics;
    }

    /**
     * Contact 객체를 반환합니다.
     *
     * @return contact instance.
     */
    @Nullable
    public GamebaseContact getContact() {
        // Created in createModules together with analytics, so the same null rules apply.
        return contact;
    }

    /**
     * Activity.onActivityResult()의 결과를 각 모듈에 전달합니다.
     *
     * @param requestCode Activity.onActivityResult()의 requestCode
     * @param resultCode  Activity.onActivityResult()의 resultCode
     * @param data        Activity.onActivityResult()의 Intent data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each of the three modules gets every result; auth and launching are null before the
        // first initialize and are skipped then, while webView is assigned in the constructor.
        if (auth != null) {
            auth.onActivityResult(requestCode, resultCode, data);
        }

        if (launching != null) {
            launching.onActivityResult(requestCode, resultCode, data);
        }

        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /// Components BEGIN

    @NonNull
    private final GamebaseSettings settings;

    /**
     * Handed to settings in the constructor, so settings reads its values through this provider.
     */
    @NonNull
    private final ConfigProvider configProvider;

    /**
     * Process-wide instance, passed to the session manager on each initialize.
     */
    @NonNull
    private final AppInfoProvider deviceInfo;

    /**
     * Created once; initialize reloads it and then applies the configured display language code.
     */
    @NonNull
    private final GamebaseLanguage language;

    /**
     * Assigned from the getInstance singleton in createModules; its listeners are cleared in
     * shutdownModules and added again in initializeModules.
     */
    @Nullable
    private GamebaseAuth auth;

    /**
     * A new instance per initialize, disposed by the next run's shutdownModules.
     */
    @Nullable
    private AnalyticsManager analytics;

    /**
     * Singleton; shut down in shutdownModules, prepared in createModules, then initialized in
     * initializeModules.
     */
    @Nullable
    private SessionManager sessionManager;

    /**
     * A new instance per initialize, built on the current network manager.
     */
    @Nullable
    private GamebaseContact contact;

    /**
     * Assigned only in initializeModules and only when network is non-null; a previous run's
     * instance stays until replaced.
     */
    @Nullable
    private ImageNoticeManager imageNotice;

    /**
     * A new instance per initialize, seeded from the terms values stored in encrypted preferences.
     */
    @Nullable
    private GamebaseTerms terms;

    /**
     * Assigned once in the constructor; only activate initializes it, and initialize registers it
     * with launching.
     */
    @Nullable
    private WebViewManager webView;

    /**
     * Singleton reset in shutdownModules and reassigned in createModules; the auth API reads its
     * launching status.
     */
    @Nullable
    private LaunchingManager launching;

    /**
     * Singleton assigned in createModules after NetworkManager.initialize has received the server
     * URL and scheduler.
     */
    @Nullable
    private NetworkManager network;

    /**
     * Built in initializeModules from launching data; disposed at the start of the next
     * initialize.
     */
    @Nullable
    private GamebaseToastIap toastIap;

    /**
     * Built in initializeModules after IAP; an IAP failure stops the run before this is replaced.
     */
    @Nullable
    private GamebaseToastPush toastPush;

    /**
     * Rebuilt early in each initializeModules; every report call site null-checks it because it is
     * absent before the first launching info arrives.
     */
    @Nullable
    private GamebaseInternalReport internalReport;

    /// Components END

    private static class InstanceHolder {
        /**
         * Class initialization runs once, so the instance is created on the first getInstance call
         * and concurrent first calls see the same object.
         */
        private static final GamebaseCore instance = new GamebaseCore();
    }

    /**
     * Only settings, config provider, language and web view live for the whole process. The other
     * modules are created per initialize.
     */
    private GamebaseCore() {
        settings = new GamebaseSettings();
        configProvider = new ConfigProvider();

        deviceInfo = AppInfoProvider.getInstance();
        // settings reads from the provider, so the provider is created first and linked right
        // away.
        settings.setConfigProvider(configProvider);
        language = new GamebaseLanguage();

        webView = new WebViewManager();
    }

    /**
     * The holder class loads, and the singleton is built, only when this is first called.
     */
    public static GamebaseCore getInstance() {
        return InstanceHolder.instance;
    }

    private void createModules() {
        // launching, network and auth come from their own getInstance singletons; only the field
        // assignments change here.
        launching = LaunchingManager.getInstance();
        network = NetworkManager.getInstance();
        auth = GamebaseAuth.getInstance();
        // Uses the network field assigned just above, so the two lines must keep this order.
        analytics = new AnalyticsManager(network);

        sessionManager = SessionManager.getInstance();
        // prepare() runs at creation, before sessionManager.initialize receives the network and
        // scheduler in initializeModules.
        sessionManager.prepare();

        // Built on the same network manager as analytics.
        contact = new GamebaseContact(network);

        // Stored terms state; defaults of -1 and null apply when nothing has been saved, and
        // reading works because initialize returns before this point when activate has not run.
        int infoTermsSequence = PreferencesUtil.getEncryptedInt("terms_sequence", -1);
        String infoTermsVersion = PreferencesUtil.getEncryptedString("terms_version", null);
        String infoTermsUpdatePayload = PreferencesUtil.getEncryptedString("terms_update_payload", null);
        terms = new GamebaseTerms(network, infoTermsSequence, infoTermsVersion, infoTermsUpdatePayload);
    }

    /**
     * Returns null on success or the first module error; on an error the steps below it, including
     * listener wiring and report hookup, are skipped and initialize leaves the flag false.
     */
    @Nullable
    private GamebaseException initializeModules(final @NonNull Activity activity, @NonNull GamebaseConfiguration configuration) {
        Logger.d(TAG, "initializeModules()");

        // Created first so a failure in auth, IAP or push still leaves a report object; it joins
        // the listeners only at the end, so reportInitResult uses a temporary report for such
        // failures. Stability may be null, while launching info itself is present because this
        // runs only after it arrived.
        internalReport = new GamebaseInternalReport(getAppContext(), getStability(launching), configuration.getZoneType(), launching.getLaunchingInformation().getAppTypeCode());

        // The ban popup is enabled only when both the global popup flag and the ban popup flag are
        // true; an error here stops initializeModules before analytics.
        GamebaseException exception = auth.init(appContext, launching.isTestMode(),
            configuration.getUIPopupConfiguration().enablePopup && configuration.getUIPopupConfiguration().enableBanPopup);
        if (GamebaseExceptionUtil.isError(exception)) {
            return exception;
        }

        analytics.initialize(configuration);

        // Receives the scheduler shared with the network layer and the process-wide app info
        // provider.
        sessionManager.initialize(network, getScheduler(), deviceInfo);

        // Skipped when network is null, leaving imageNotice from an earlier run or null;
        // ImageNoticeApi checks for that case.
        if (network != null) {
            imageNotice = new ImageNoticeManager(network);
        }

        // IAP
        final Map<String, String> idToCodeMap = launching.getLaunchingInformation().getIapIdMap();
        // The IAP configuration combines launching data (app key, id-to-code map, test mode) with
        // the caller's store code and zone type.
        String iapAppKey = launching.getServiceAppKey("iap");
        GamebaseToastIapConfiguration toastIapConfiguration = new GamebaseToastIapConfiguration(
            activity,
            iapAppKey,
            idToCodeMap,
            configuration.getStoreCode(),
            configuration.getZoneType(),
            launching.isTestMode()
        );
        toastIap = new GamebaseToastIap(activity, network, toastIapConfiguration);
        // An IAP error ends module setup before push is created, so toastPush still refers to the
        // previous run's object.
        exception = toastIap.initialize();
        if (GamebaseExceptionUtil.isError(exception)) {
            return exception;
        }

        // The init settings get the push type as configured, while the module below receives it
        // upper-cased.
        GamebaseToastPushInitSettings pushInitSettings = new GamebaseToastPushInitSettings(launching.getServiceAppKey("push"), configuration.getPushType(), configuration.getZoneType());
        toastPush = new GamebaseToastPush(
            activity,
            configuration.getPushType().toUpperCase(),
            pushInitSettings
        );
        exception = toastPush.initialize();
        if (GamebaseExceptionUtil.isError(exception)) {
            return exception;
        }

        // Launching, analytics, session manager and terms each hear about auth changes;
        // shutdownModules cleared the previous run's listeners, so these are not added twice.
        auth.addAuthListener(launching);
        auth.addAuthListener(analytics);
        auth.addAuthListener(sessionManager);
        auth.addAuthListener(terms);

        // Runs on each auth change: it updates the user id on CynoVioSdk and, when launching
        // supplies a common indicator, passes its optional policies on only if the indicator's use
        // flag is set.
        auth.addAuthListener(new AuthChangeListener() {
            @Override
            public void onAuthChanged(AuthToken authToken, String idPCode, String thirdIdPCode) {
                // NHN Cloud SDK의 userId를 (재)설정.
                CynoVioSdk.setUserId(authToken.getUserId());

                // A fresh list per event, so policies from an earlier event are not carried over.
                List<String> optionalPolicies = new ArrayList<>();
                LaunchingInnerCommonIndicator innerCommonIndicator = getCommonIndicator(launching);
                if (innerCommonIndicator != null) {
                    optionalPolicies.addAll(innerCommonIndicator.getOptionalPolicies());
                    if (innerCommonIndicator.isUseFlag()) {
                        CynoVioSdk.setOptionalPolicies(optionalPolicies);
                    }
                }
            }
        });

        // Lets IAP react to system info changes; shutdownModules removes all such listeners before
        // the next run.
        GamebaseSystemInfo.getInstance().addOnSystemInfoListener(toastIap);
        toastIap.setAnalytics(analytics);

        // loggers, listeners
        addListener(internalReport);

        GamebaseSystemInfo.getInstance().addOnSystemInfoListener(internalReport);

        // Puts the report back into the registry that shutdownModules cleared.
        SystemInfoRegistry.getInstance().add(internalReport);
        // Every module that reports internally gets this run's report object.
        sessionManager.setInternalReport(internalReport);
        toastIap.setInternalReport(internalReport);

        toastPush.setInternalReport(internalReport);

        analytics.setInternalReport(internalReport);

        terms.setInternalReport(internalReport);
        launching.setInternalReport(internalReport);

        // Null means success; initialize checks it with GamebaseExceptionUtil.isError.
        return null;
    }

    /**
     * Every module is null-checked because on the first initialize none have been created yet.
     * Fields are not cleared here; createModules and initializeModules replace them.
     */
    private void shutdownModules() {
        if (launching != null) {
            // Resets the launching singleton before createModules hands it back out.
            launching.reset();
        }

        if (auth != null) {
            // Clearing here is what prevents initializeModules from adding each listener a second
            // time.
            auth.clearAuthListeners();
        }

        if (toastIap != null) {
            toastIap.dispose();
        }

        // Removes the previous run's internal report, so a run that fails before initializeModules
        // finishes makes reportInitResult use a temporary report.
        clearListeners();

        // Drops the IAP and report listeners added by the previous initializeModules.
        GamebaseSystemInfo.getInstance().removeAllOnSystemInfoListener();
        SystemInfoRegistry.getInstance().clear();

        if (sessionManager != null) {
            // The session manager singleton is shut down here and prepared again in createModules.
            sessionManager.shutdown();
        }

        if (toastPush != null) {
            toastPush.dispose();
        }

        if (analytics != null) {
            analytics.dispose();
        }

        if (terms != null) {
            terms.dispose();
        }
    }

    @Nullable
    private LaunchingTcgbClient getTcgbClient(@Nullable LaunchingManager launchingManager) {
        // Each step returns null when its source is missing: no manager, no launching info, then
        // whatever getTcgbClient returns.
        if (launchingManager == null) {
            return null;
        }

        LaunchingInfo launchingInfo = launchingManager.getLaunchingInformation();
        if (launchingInfo == null) {
            return null;
        }

        return launchingInfo.getTcgbClient();
    }

    /**
     * Null when launching info or its client is missing; GamebaseInternalReport receives that null
     * as is.
     */
    @Nullable
    private LaunchingStability getStability(@Nullable LaunchingManager launchingManager) {
        LaunchingTcgbClient tcgbClient = getTcgbClient(launchingManager);
        if (tcgbClient == null) {
            return null;
        }

        return tcgbClient.getStability();
    }

    /**
     * Same null chain as getStability; the auth listener skips the optional policy update on null.
     */
    @Nullable
    private LaunchingInnerCommonIndicator getCommonIndicator(@Nullable LaunchingManager launchingManager) {
        LaunchingTcgbClient tcgbClient = getTcgbClient(launchingManager);
        if (tcgbClient == null) {
            return null;
        }

        return tcgbClient.getInnerCommonIndicator();
    }

    private void setCurrentActivity(@Nullable Activity activity) {
        // A null activity is ignored, so the previously cached activity stays current.
        if (activity == null) {
            return;
        }

        activityRef = new WeakReference<>(activity);
    }

    private void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    private void clearListeners() {
        listeners.clear();
    }

    private <T> void notifyListeners(@NonNull T obj) {
        // Every listener receives the same object; the set may hold only the internal report or
        // nothing at all.
        for (CoreListener listener : listeners) {
            listener.onEvent(obj);
        }
    }

    /**
     * Check if a given code is success code.
     * <p>
     * success code range = [200, 300).
     *
     * @param code status code
     * @return true if success
     */
    public static boolean isSuccessStatus(int code) {
        // 204 gives true; 300 and 199 give false.
        return code >= 200 && code < 300;
    }

    /**
     * 초기화 결과를 리스너에 전달하고 보고서를 구성합니다.
     *
     * @param context       context
     * @param configuration 초기화 설정
     * @param launchingInfo 런칭 정보
     * @param error         초기화 상태 오류
     */
    private void reportInitResult(
        final @NonNull Context context,
        final @NonNull GamebaseConfiguration configuration,
        final @Nullable LaunchingInfo launchingInfo,
        final @Nullable GamebaseException error
    ) {
        // One result object is shared by the listeners and by the temporary report below.
        final GamebaseCoreDataInitializeResult output = new GamebaseCoreDataInitializeResult(configuration, launchingInfo, error);

        // With an empty listener set, e.g. after shutdownModules, this delivers nothing and the
        // branch below records the result.
        notifyListeners(output);

        // When initialization fails before this run's internal report is created and registered, a
        // temporary report with no stability or app type code still records the result once it is
        // ready.
        if (internalReport == null || !listeners.contains(internalReport)) {
            new GamebaseInternalReport(context, null, configuration.getZoneType(), null)
                .runWhenReady(new Function1<GamebaseInternalReport, Unit>() {
                    @Override
                    public Unit invoke(GamebaseInternalReport report) {
                        report.reportInitializeResult(output);
                        return Unit.INSTANCE;
                    }
                });
        }
    }

    /**
     * Marks a method that needs to be logged in to call.
     * <p>
     * A method annotated with {@link LoginRequired} requires login state to call it.
     */
    @Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    private @interface LoginRequired {
        // Default message shown for methods marked with LoginRequired; the marked methods in this
        // class still perform their own checks in code.
        String notLoggedInErrorMessage() default "You did not logged in Gamebase. Please login to Gamebase first.";
    }

    /**
     * Marks a method that needs to be initialized to call.
     */
    @Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    private @interface InitRequired {
        // Methods marked with InitRequired also test isInitialized() themselves and build a
        // NOT_INITIALIZED error or return null.
        String notInitializedErrorMessage() default "Gamebase is not initialized. Please initialize Gamebase first.";
    }

    /**
     * Marks a method that caches the given activity.
     */
    @Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ActivityRequired {
        // Methods marked with ActivityRequired pass their activity to setCurrentActivity before or
        // after their own checks.
        String needActivityCacheErrorMessage() default "You need to cache activity if it is not null.";
    }

    /**
     * Direct pass-throughs to LoggerHelper with no initialized check, so logging can be set up
     * before Gamebase initialize.
     */
    public static final class LoggerApi {

        /**
         * Package-private, unlike initialize and the log methods.
         */
        static void setLoggerListener(LoggerListener listener) {
            LoggerHelper.setLoggerListener(listener);
        }

        public static void initialize(final Context context, final LoggerConfiguration loggerConfiguration) {
            LoggerHelper.initialize(context, loggerConfiguration);
        }

        public static void log(final LogLevel level, final String message) {
            LoggerHelper.log(level, message);
        }

        public static void logWithArgs(final LogLevel level, final String message, final Object... args) {
            LoggerHelper.logWithArgs(level, message, args);
        }

        public static void logWithFields(final LogLevel level, final String message, final Map<String, String> fieldSet) {
            LoggerHelper.logWithFields(level, message, fieldSet);
        }

        static void setUserField(final String key, final Object value) {
            LoggerHelper.setUserField(key, value);
        }

    }

    /**
     * Most methods check the flag, then ask for a fresh launching status before touching auth, and
     * send each outcome to the callback and then to the internal report when one exists.
     */
    public static final class AuthApi {

        @InitRequired
        @LoginRequired
        @Nullable
        static String getUserID() {
            // Only the initialized flag is checked here; the login state is left to
            // auth.getUserId.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getUserID() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            return GamebaseCore.getInstance().auth.getUserId();
        }

        @InitRequired
        @LoginRequired
        @Nullable
        public static String getAccessToken() {
            // Returns null before initialize instead of reporting an error.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getAccessToken() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            return GamebaseCore.getInstance().auth.getAccessToken();
        }

        @InitRequired
        @Nullable
        static String getLastLoggedInProvider() {
            // No LoginRequired marker; the last provider is read from auth even when logged out.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getLastLoggedInProvider() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            return GamebaseCore.getInstance().auth.getLastLoggedInProvider();
        }

        @InitRequired
        @LoginRequired
        static List<String> getAuthMappingList() {
            // Returns null, not an empty list, when not initialized.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getAuthMappingList() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            return GamebaseCore.getInstance().auth.getAuthMappingInfoKeyList();
        }

        @InitRequired
        @LoginRequired
        static String getAuthProviderUserID(String providerName) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getAuthProviderUserID() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            // A null name returns null; an empty name is passed on to auth.
            if (providerName == null) {
                return null;
            }

            // Lower-cased before lookup, e.g. "Guest" is looked up as "guest".
            return GamebaseCore.getInstance().auth.getProviderUserId(providerName.toLowerCase());
        }

        @InitRequired
        @LoginRequired
        static String getAuthProviderAccessToken(String providerName) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getAuthProviderAccessToken() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            // Null and empty names both return null before auth is asked.
            if (providerName == null || providerName.isEmpty()) {
                return null;
            }

            return GamebaseCore.getInstance().auth.getProviderAccessToken(providerName.toLowerCase());
        }

        @InitRequired
        @LoginRequired
        static AuthProviderProfile getAuthProviderProfile(String providerName) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getAuthProviderProfile() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            // Same null and empty handling as getAuthProviderAccessToken.
            if (providerName == null || providerName.isEmpty()) {
                return null;
            }

            return GamebaseCore.getInstance().auth.getProviderProfile(providerName.toLowerCase());
        }

        @InitRequired
        static BanInfo getBanInfo() {
            // Needs initialize but not login.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "getBanInfo() : Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }

            return GamebaseCore.getInstance().auth.getBanInfo();
        }

        @InitRequired
        @ActivityRequired
        static void loginForLastLoggedInProvider(@NonNull Activity activity, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // Cached before the initialized check, so a rejected call still updates the current
            // activity.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            // Computed once at call time; every report below uses this value, so a provider that
            // changes during login does not change whether the result is reported.
            final boolean willRegisterLoginResultToServer =
                GamebaseCore.getInstance().internalReport != null
                    && !StringUtils.isNullOrEmpty(Gamebase.getLastLoggedInProvider());

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "loginForLastLoggedInProvider() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, error);
                }

                // A non-null report means an earlier initializeModules ran, and createModules had
                // set auth before that, so auth can be read here.
                if (willRegisterLoginResultToServer) {
                    GamebaseCore.getInstance().internalReport.reportLogin(
                        Gamebase.getLastLoggedInProvider(),
                        GamebaseCore.getInstance().auth.getLastLoggedInIdpCode(),
                        error);
                }
                return;
            }

            // Uses the launching status already held rather than requesting one; a null status
            // skips the check and login proceeds.
            LaunchingStatus launchingStatus = GamebaseCore.getInstance().launching.getLaunchingStatus();
            // A non-2xx launching code, e.g. 503, becomes AUTH_NOT_PLAYABLE with the launching
            // code and message kept in the cause.
            if (launchingStatus != null && !isSuccessStatus(launchingStatus.getCode())) {

                GamebaseException error = GamebaseError.newError("Launching",
                    GamebaseError.AUTH_NOT_PLAYABLE, new GamebaseException("Launching", launchingStatus.getCode(), launchingStatus.getMessage()));
                if (callback != null) {
                    callback.onCallback(null, error);
                }

                if (willRegisterLoginResultToServer) {
                    GamebaseCore.getInstance().internalReport.reportLogin(
                        Gamebase.getLastLoggedInProvider(),
                        GamebaseCore.getInstance().auth.getLastLoggedInIdpCode(),
                        error
                    );
                }

                return;
            }

            // The caller's callback sees the result first, then the report gets the same
            // exception.
            GamebaseCore.getInstance().auth.loginForLastLoggedIn(activity, new GamebaseDataCallback<AuthToken>() {
                @Override
                public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (willRegisterLoginResultToServer) {
                        GamebaseCore.getInstance().internalReport.reportLogin(
                            Gamebase.getLastLoggedInProvider(),
                            GamebaseCore.getInstance().auth.getLastLoggedInIdpCode(),
                            exception
                        );
                    }
                }
            });
        }

        @InitRequired
        @ActivityRequired
        public static void login(final @NonNull Activity activity, final String providerName, @Nullable final Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // The activity is cached even when the call is rejected below.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "login() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                // The report is read when needed; before the first initialize it is null and
                // nothing is reported.
                final GamebaseInternalReport internalReport = GamebaseCore.getInstance().internalReport;
                if (internalReport != null) {
                    internalReport.reportLogin(providerName, credential, initializeError);
                }

                return;
            }

            // Unlike loginForLastLoggedInProvider, each login asks for a fresh launching status,
            // so a game put into maintenance since initialize is refused here.
            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    // A status request failure is passed on unchanged and login is not attempted.
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        final GamebaseInternalReport internalReport = GamebaseCore.getInstance().internalReport;
                        if (internalReport != null) {
                            internalReport.reportLogin(providerName, credential, exception);
                        }

                        return;
                    }

                    // Any code outside 200 to 299, e.g. 503, becomes AUTH_NOT_PLAYABLE wrapping
                    // that code.
                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        final GamebaseInternalReport internalReport = GamebaseCore.getInstance().internalReport;
                        if (internalReport != null) {
                            internalReport.reportLogin(providerName, credential, error);
                        }

                        return;
                    }

                    // Auth receives the lower-cased name while the report below keeps providerName
                    // as the caller passed it.
                    String lowerCaseProvider = providerName.toLowerCase();

                    GamebaseCore.getInstance().auth.login(activity, lowerCaseProvider, credential, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            GamebaseInternalReport internalReport = GamebaseCore.getInstance().internalReport;
                            if (internalReport != null) {
                                internalReport.reportLogin(providerName, credential, exception);
                            }
                        }
                    });
                }
            });
        }

        /**
         * internalLogin reports nothing itself, so this wrapper sends exactly one report per call,
         * including for the NOT_INITIALIZED case.
         */
        public static void loginWithCredential(final @NonNull Activity activity, final @NonNull Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            internalLogin(activity, credential, new GamebaseDataCallback<AuthToken>() {
                @Override
                public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportLoginWithCredential(credential, exception);
                    }
                }
            });
        }

        @InitRequired
        @ActivityRequired
        private static void internalLogin(@NonNull final Activity activity, @NonNull final Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // Cached before the flag check, as in the other login paths.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            // Built from the raw map before any check, so it is ready for the auth call inside the
            // status callback.
            final LoginCredentials loginCredentials = new LoginCredentials(credential);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "internalLogin() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                return;
            }

            // A fresh launching status gates the credential login, as in login.
            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage()));
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        return;
                    }

                    // Success or failure is passed through; reporting is left to whichever public
                    // method called internalLogin.
                    GamebaseCore.getInstance().auth.loginWithCredential(activity, loginCredentials, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }
                        }
                    });

                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        public static void logout(@NonNull Activity activity, final @Nullable GamebaseCallback callback) {
            // The report is read once here and passed along, so the logout result goes to the
            // report that existed at call time.
            logoutWithReport(activity, null, GamebaseCore.getInstance().internalReport, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        public static void logoutWithCredential(@NonNull Activity activity, @Nullable Map<String, Object> credential, final @Nullable GamebaseCallback callback) {
            // Same as logout, with the credential also passed to auth and to the report.
            logoutWithReport(activity, credential, GamebaseCore.getInstance().internalReport, callback);
        }

        /**
         * Takes the report as a parameter so a test can supply its own; a null activity is handled
         * here rather than thrown.
         */
        @VisibleForTesting
        static void logoutWithReport(@NonNull Activity activity, @Nullable final Map<String, Object> credential, final @Nullable GamebaseInternalReport internalReport, final @Nullable GamebaseCallback callback) {
            // A null activity yields INVALID_PARAMETER and leaves the cached activity untouched.
            if (activity == null) {
                Logger.w(TAG, "activity is null");
                GamebaseException exception = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore",
                    GamebaseError.INVALID_PARAMETER,
                    "activity is null");
                if (callback != null) {
                    callback.onCallback(exception);
                }

                if (internalReport != null) {
                    internalReport.reportLogout(exception, credential);
                }

                return;
            }

            GamebaseCore.getInstance().setCurrentActivity(activity);
            requestLogout(activity, credential, internalReport, callback);
        }

        /**
         * Accepts a null activity and passes it to auth as is; only the initialized flag is
         * checked here.
         */
        static void requestLogout(@Nullable Activity activity, @Nullable final Map<String, Object> credential, final @Nullable GamebaseInternalReport internalReport, final @Nullable GamebaseCallback callback) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "logout() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(initializeError);
                }

                if (internalReport != null) {
                    internalReport.reportLogout(initializeError, credential);
                }

                return;
            }

            // No launching status check precedes logout, unlike login and mapping.
            GamebaseCore.getInstance().auth.logout(activity, credential, new GamebaseCallback() {
                @Override
                public void onCallback(@Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(exception);
                    }

                    if (internalReport != null) {
                        internalReport.reportLogout(exception, credential);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        public static void withdraw(@NonNull Activity activity, final @Nullable GamebaseCallback callback) {
            // The null check comes before setCurrentActivity, so a null activity never replaces
            // the cached one.
            if (activity == null) {
                Logger.w(TAG, "activity is null");
                GamebaseException error = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.INVALID_PARAMETER, "activity is null");
                if (callback != null) {
                    callback.onCallback(error);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportWithdraw(error);
                }

                return;
            }

            GamebaseCore.getInstance().setCurrentActivity(activity);

            // The flag is checked after the activity is cached.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "withdraw() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(initializeError);
                }
                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportWithdraw(initializeError);
                }

                return;
            }

            // Withdraw skips the launching status check and goes straight to auth.
            GamebaseCore.getInstance().auth.withdraw(activity, new GamebaseCallback() {
                @Override
                public void onCallback(@Nullable GamebaseException error) {
                    if (callback != null) {
                        callback.onCallback(error);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportWithdraw(error);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void addMappingWithCredential(@NonNull Activity activity, final @NonNull Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // Same shape as login: cache activity, check the flag, ask for launching status, then
            // call auth.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "addMapping() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportAddMappingWithCredential(credential, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingWithCredential(credential, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingWithCredential(credential, error);
                        }

                        return;
                    }

                    // Credentials are wrapped only once the launching status passed.
                    LoginCredentials loginCredentials = new LoginCredentials(credential);
                    GamebaseCore.getInstance().auth.addMappingWithCredential(activity, loginCredentials, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            if (GamebaseCore.getInstance().internalReport != null) {
                                GamebaseCore.getInstance().internalReport.reportAddMappingWithCredential(credential, exception);
                            }
                        }
                    });
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void addMapping(@NonNull Activity activity, final String providerName, @Nullable final Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // The provider name reaches auth as the caller gave it, without lower-casing.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "addMapping() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportAddMapping(providerName, credential, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMapping(providerName, credential, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMapping(providerName, credential, error);
                        }

                        return;
                    }

                    // Callback first, then a report with the same provider name, credential and
                    // exception.
                    GamebaseCore.getInstance().auth.addMapping(activity, providerName, credential, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            if (GamebaseCore.getInstance().internalReport != null) {
                                GamebaseCore.getInstance().internalReport.reportAddMapping(providerName, credential, exception);
                            }
                        }
                    });
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void removeMapping(@NonNull Activity activity, final String providerName, final @Nullable GamebaseCallback callback) {
            // Unlike the other mapping calls, this one sends nothing to the internal report.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "removeMapping() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(error);
                        }

                        return;
                    }

                    // The caller's callback goes straight to auth, so its result is not wrapped or
                    // reported here.
                    GamebaseCore.getInstance().auth.removeMapping(activity, providerName, callback);
                }
            });

        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void addMappingForcibly(@NonNull Activity activity, @NonNull final String idP, @NonNull final String ticket, @Nullable final Map<String, Object> credential, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // Report calls below pass ticket before idP, the reverse of the auth call's argument
            // order.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "addMappingForcibly() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportAddMappingForcibly(ticket, idP, credential, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForcibly(ticket, idP, credential, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForcibly(ticket, idP, credential, error);
                        }

                        return;
                    }

                    GamebaseCore.getInstance().auth.addMappingForcibly(activity, idP, ticket, credential, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            if (GamebaseCore.getInstance().internalReport != null) {
                                GamebaseCore.getInstance().internalReport.reportAddMappingForcibly(ticket, idP, credential, exception);
                            }
                        }
                    });
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void addMappingForciblyWithCredential(@NonNull Activity activity, @NonNull final Map<String, Object> credential, final @NonNull String forcingMappingKey, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // Same gating as addMappingForcibly, keyed by the forcing mapping key instead of a
            // provider and ticket.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "addMappingForcibly() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithCredential(forcingMappingKey, credential, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithCredential(forcingMappingKey, credential, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithCredential(forcingMappingKey, credential, error);
                        }

                        return;
                    }

                    // The raw map is kept for the report while auth receives the wrapped
                    // credentials.
                    LoginCredentials loginCredentials = new LoginCredentials(credential);
                    GamebaseCore.getInstance().auth.addMappingForcibly(activity, loginCredentials, forcingMappingKey, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            if (GamebaseCore.getInstance().internalReport != null) {
                                GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithCredential(forcingMappingKey, credential, exception);
                            }
                        }
                    });
                }
            });
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void addMappingForciblyWithTicket(@NonNull Activity activity, @NonNull final ForcingMappingTicket forcingMappingTicket, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // The ticket object itself goes to auth and to the report; no credential map is built
            // here.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "addMappingForcibly() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithTicket(forcingMappingTicket, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().launching.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
                @Override
                public void onCallback(@Nullable LaunchingStatus data, @Nullable GamebaseException exception) {
                    if (exception != null) {
                        if (callback != null) {
                            callback.onCallback(null, exception);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithTicket(forcingMappingTicket, exception);
                        }

                        return;
                    }

                    if (!isSuccessStatus(data.getCode())) {
                        GamebaseException error = GamebaseError.newError(
                            "Launching",
                            GamebaseError.AUTH_NOT_PLAYABLE,
                            new GamebaseException("Launching", data.getCode(), data.getMessage())
                        );
                        if (callback != null) {
                            callback.onCallback(null, error);
                        }

                        if (GamebaseCore.getInstance().internalReport != null) {
                            GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithTicket(forcingMappingTicket, error);
                        }

                        return;
                    }

                    GamebaseCore.getInstance().auth.addMappingForcibly(activity, forcingMappingTicket, new GamebaseDataCallback<AuthToken>() {
                        @Override
                        public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                            if (callback != null) {
                                callback.onCallback(data, exception);
                            }

                            if (GamebaseCore.getInstance().internalReport != null) {
                                GamebaseCore.getInstance().internalReport.reportAddMappingForciblyWithTicket(forcingMappingTicket, exception);
                            }
                        }
                    });
                }
            });
        }

        @InitRequired
        @ActivityRequired
        public static void loginWithTicket(final @NonNull Activity activity, final @NonNull ForcingMappingTicket forcingMappingTicket, final @Nullable GamebaseDataCallback<AuthToken> callback) {
            // The ticket is turned into a credential map: its IdP code as the provider, its access
            // token, and a flag to ignore an existing login.
            final HashMap<String, Object> credential = new HashMap<>();
            credential.put("provider_name", forcingMappingTicket.idPCode);
            credential.put("gamebase_access_token", forcingMappingTicket.accessToken);
            credential.put("ignore_already_logged_in", Boolean.TRUE);

            // Goes through internalLogin, so it gets the same flag and launching status gating as
            // loginWithCredential.
            internalLogin(activity, credential, new GamebaseDataCallback<AuthToken>() {
                @Override
                public void onCallback(@Nullable AuthToken data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportLoginWithTicket(credential, forcingMappingTicket, exception);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        static void queryTransferAccount(final GamebaseDataCallback<TransferAccountInfo> callback) {
            // Needs no activity and no launching status check; the report receives null info on
            // the NOT_INITIALIZED path.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "queryTransferAccount() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportQueryTransferAccount(null, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.queryTransferAccount(new GamebaseDataCallback<TransferAccountInfo>() {
                @Override
                public void onCallback(@Nullable TransferAccountInfo data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportQueryTransferAccount(data, exception);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        static void issueTransferAccount(final GamebaseDataCallback<TransferAccountInfo> callback) {
            // Same flow as queryTransferAccount, with the issue report method.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "issueTransferAccount() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportIssueTransferAccount(null, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.issueTransferAccount(new GamebaseDataCallback<TransferAccountInfo>() {
                @Override
                public void onCallback(@Nullable TransferAccountInfo data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportIssueTransferAccount(data, exception);
                    }
                }
            });
        }

        @InitRequired
        static void renewTransferAccount(final TransferAccountRenewConfiguration configuration, final GamebaseDataCallback<TransferAccountInfo> callback) {
            // Marked InitRequired only; the renew configuration is passed to both auth and the
            // report.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "renewTransferAccount() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportRenewTransferAccount(configuration, null, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.renewTransferAccount(configuration, new GamebaseDataCallback<TransferAccountInfo>() {
                @Override
                public void onCallback(@Nullable TransferAccountInfo data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportRenewTransferAccount(configuration, data, exception);
                    }
                }
            });
        }

        @InitRequired
        static void transferAccountWithIdPLogin(final String accountId, final String accountPassword, final GamebaseDataCallback<AuthToken> callback) {
            // The report receives the account id and resulting token, never the password.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "transferAccountWithIdPLogin() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportTransferAccountWithIdPLogin(accountId, null, initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.transferAccountWithIdPLogin(accountId, accountPassword, new GamebaseDataCallback<AuthToken>() {
                @Override
                public void onCallback(AuthToken data, GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportTransferAccountWithIdPLogin(accountId, data, exception);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        static void requestTemporaryWithdrawal(@Nullable final GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
            // The report receives only the exception, not the withdrawal info.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "requestTemporaryWithdrawal() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(null, initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportRequestTemporaryWithdrawal(initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.requestTemporaryWithdrawal(new GamebaseDataCallback<TemporaryWithdrawalInfo>() {
                @Override
                public void onCallback(@Nullable TemporaryWithdrawalInfo data, @Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportRequestTemporaryWithdrawal(exception);
                    }
                }
            });
        }

        @InitRequired
        @LoginRequired
        static void cancelTemporaryWithdrawal(@Nullable final GamebaseCallback callback) {
            // Callback-only result; the report receives the exception, null on success.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "cancelTemporaryWithdrawal() : Gamebase is not initialized. Please initialize Gamebase first.");
                GamebaseException initializeError = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);
                if (callback != null) {
                    callback.onCallback(initializeError);
                }

                if (GamebaseCore.getInstance().internalReport != null) {
                    GamebaseCore.getInstance().internalReport.reportCancelTemporaryWithdrawal(initializeError);
                }

                return;
            }

            GamebaseCore.getInstance().auth.cancelTemporaryWithdrawal(new GamebaseCallback() {
                @Override
                public void onCallback(@Nullable GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(exception);
                    }

                    if (GamebaseCore.getInstance().internalReport != null) {
                        GamebaseCore.getInstance().internalReport.reportCancelTemporaryWithdrawal(exception);
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: initialized, image notice module present, activity non-null; each
     * failure goes only to the callback.
     */
    public static class ImageNoticeApi {

        @InitRequired
        @ActivityRequired
        static void showImageNotices(@Nullable Activity activity, @Nullable ImageNoticeConfiguration configuration, @Nullable GamebaseCallback callback, @Nullable GamebaseDataCallback<String> openCallback) {
            // This path asks Gamebase.isInitialized rather than reading the flag here.
            if (!Gamebase.isInitialized()) {
                if (callback != null) {
                    callback.onCallback(GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED));
                }

                return;
            }

            // Can be null after initialize when network was null while initializeModules ran.
            if (GamebaseCore.getInstance().imageNotice == null) {
                if (callback != null) {
                    callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore",
                        GamebaseError.NOT_INITIALIZED,
                        "'GamebaseCore.getInstance().imageNotice' is null"));
                }

                return;
            }

            if (activity == null) {
                if (callback != null) {
                    callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore",
                        GamebaseError.INVALID_PARAMETER,
                        "activity is null"));
                }

                return;
            }

            // The activity is cached only after all three checks pass.
            GamebaseCore.getInstance().setCurrentActivity(activity);
            GamebaseCore.getInstance().imageNotice.showImageNotices(activity, configuration, callback, openCallback);
        }

        @ActivityRequired
        static void closeImageNotices(@NonNull Activity activity) {
            // No initialized check; a missing module is logged and sent to the internal report
            // helper instead of failing.
            if (GamebaseCore.getInstance().imageNotice == null) {
                GamebaseInternalReportKt.sendInternalReport("closeImageNotices", "'GamebaseCore.getInstance().imageNotice' is null", null, null);
                Logger.w(TAG, "'GamebaseCore.getInstance().imageNotice' is null");
                return;
            }

            GamebaseCore.getInstance().setCurrentActivity(activity);
            GamebaseCore.getInstance().imageNotice.closeImageNotices(activity);
        }
    }

    /**
     * webView is assigned in the constructor, so these calls work before initialize.
     */
    public static class WebViewApi {

        @ActivityRequired
        public static void openWebBrowser(@NonNull final Activity activity, @NonNull String url) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            // No null check here; the constructor's assignment is what this relies on.
            GamebaseCore.getInstance().webView.openWebBrowser(activity, url);
        }

        @ActivityRequired
        public static void openWebView(@NonNull final Activity activity, @NonNull final String url, @Nullable final GamebaseWebViewConfiguration configuration, final GamebaseCallback callback, final List<String> schemeList, final GamebaseDataCallback<String> webViewEventCallback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            GamebaseCore.getInstance().webView.openWebView(activity, url, configuration, callback, schemeList, webViewEventCallback);
        }

        @ActivityRequired
        public static void closeWebView(@NonNull final Activity activity) {
            // The activity is cached before the null check, so it updates the current activity
            // even when nothing else happens.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            if (GamebaseCore.getInstance().webView == null) {
                return;
            }

            GamebaseCore.getInstance().webView.closeWebView(activity);
        }

        public static void processUserSchemeEvent(WebView webView, String url) {
            // The WebView parameter and the webView field differ; the qualified reference reaches
            // the field, the manager.
            if (GamebaseCore.getInstance().webView == null) {
                return;
            }

            // Forwards the WebView and URL to the manager's scheme handling.
            GamebaseCore.getInstance().webView.processUserSchemeEvent(webView, url);
        }
    }

    /**
     * These methods pass the flag and the terms module to TermsHelper, which makes the initialized
     * decision.
     */
    static class TermsApi {

        @InitRequired
        @ActivityRequired
        static void showTermsView(@NonNull Activity activity, @Nullable GamebaseTermsConfiguration configuration, @Nullable GamebaseDataCallback<GamebaseDataContainer> termsCallback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            // Passes the current flag value rather than checking it here.
            TermsHelper.showTermsView(GamebaseCore.getInstance().isInitialized(), GamebaseCore.getInstance().terms, activity, configuration, termsCallback);
        }

        @InitRequired
        @ActivityRequired
        static void queryTerms(@NonNull Activity activity, @Nullable GamebaseDataCallback<GamebaseQueryTermsResult> termsStatusCallback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            TermsHelper.queryTerms(GamebaseCore.getInstance().isInitialized(), GamebaseCore.getInstance().terms, termsStatusCallback);
        }

        @InitRequired
        @ActivityRequired
        static void updateTerms(@NonNull Activity activity, @NonNull GamebaseUpdateTermsConfiguration configuration, @Nullable GamebaseCallback callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            TermsHelper.updateTerms(GamebaseCore.getInstance().isInitialized(), GamebaseCore.getInstance().terms, configuration, callback);
        }

        static boolean isShowingTermsView() {
            // No flag is passed; TermsHelper decides from the terms module alone.
            return TermsHelper.isShowingTermsView(GamebaseCore.getInstance().terms);
        }

    }

    /**
     * Each method caches the activity and hands the possibly null IAP module to IapHelper, which
     * does the checking.
     */
    public static final class IapApi {

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestPurchasableItemList(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestPurchasableItemList(GamebaseCore.getInstance().toastIap, activity, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestItemList(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestItemList(GamebaseCore.getInstance().toastIap, activity, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestPurchase(Activity activity, String itemID, GamebaseDataCallback<PurchasableReceipt> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            // Plain purchase uses the same helper as the payload variant with a null payload.
            IapHelper.requestPurchase(GamebaseCore.getInstance().toastIap, activity, itemID, null, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestPurchaseWithPayload(Activity activity, String itemID, String payload, GamebaseDataCallback<PurchasableReceipt> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            // Identical to requestPurchase except that the payload is forwarded.
            IapHelper.requestPurchase(GamebaseCore.getInstance().toastIap, activity, itemID, payload, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestPurchaseById(Activity activity, long itemSeq, GamebaseDataCallback<PurchasableReceipt> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            // Purchases by item sequence number rather than by item id.
            IapHelper.requestPurchaseById(GamebaseCore.getInstance().toastIap, activity, itemSeq, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestNotConsumedItems(Activity activity, PurchasableConfiguration configuration, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestNotConsumedItems(GamebaseCore.getInstance().toastIap, activity, configuration, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestActivatedPurchases(Activity activity, PurchasableConfiguration configuration, GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestActivatedPurchases(GamebaseCore.getInstance().toastIap, activity, configuration, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestSubscriptionsStatus(@NonNull Activity activity, @NonNull PurchasableConfiguration configuration, @NonNull GamebaseDataCallback<List<PurchasableSubscriptionStatus>> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestSubscriptionsStatus(GamebaseCore.getInstance().toastIap, activity, configuration, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void requestRetryTransaction(Activity activity, GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            IapHelper.requestRetryTransaction(GamebaseCore.getInstance().toastIap, activity, callback);
        }

    }

    /**
     * Each method caches the activity and passes the possibly null push module to PushHelper.
     */
    public static final class PushApi {

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void registerPush(Activity activity, PushConfiguration configuration, GamebaseCallback callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            PushHelper.registerPush(GamebaseCore.getInstance().toastPush, activity, configuration, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void registerPushWithOptions(Activity activity, PushConfiguration configuration, GamebaseNotificationOptions notificationOptions, GamebaseCallback callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            PushHelper.registerPushWithOptions(GamebaseCore.getInstance().toastPush, activity, configuration, notificationOptions, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void queryPush(Activity activity, GamebaseDataCallback<PushConfiguration> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            PushHelper.queryPush(GamebaseCore.getInstance().toastPush, activity, callback);
        }

        @InitRequired
        @LoginRequired
        @ActivityRequired
        static void queryTokenInfo(Activity activity, GamebaseDataCallback<GamebasePushTokenInfo> callback) {
            GamebaseCore.getInstance().setCurrentActivity(activity);
            PushHelper.queryTokenInfo(GamebaseCore.getInstance().toastPush, activity, callback);
        }

        /**
         * Takes a Context, not an Activity, so the cached activity is left unchanged.
         */
        static GamebaseNotificationOptions getNotificationOptions(Context context) {
            return PushHelper.getNotificationOptions(GamebaseCore.getInstance().toastPush, context);
        }

        /**
         * The result comes through the callback from PushHelper.
         */
        static void queryNotificationAllowed(Context context, GamebaseDataCallback<Boolean> callback) {
            PushHelper.queryNotificationAllowed(GamebaseCore.getInstance().toastPush, context, callback);
        }

    }

    public static class LanguageApi {

        @Nullable
        public static String getDisplayLanguageCode() {
            // Returns null before initialize rather than the language module's current code.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.");
                return null;
            }
            return GamebaseCore.getInstance().language.getDisplayLanguageCode();
        }

        public static void setDisplayLanguageCode(String languageCode) {
            // Before initialize the new code is dropped with only a warning.
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.");
                return;
            }
            GamebaseCore.getInstance().language.setDisplayLanguageCode(languageCode);
        }

    }

    /**
     * Both methods check the flag, then the contact module, and fall back to a default
     * configuration when none is given.
     */
    public static class ContactApi {

        @InitRequired
        static void requestContact(@Nullable final ContactConfiguration configuration, @Nullable final GamebaseDataCallback<String> callback) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.");
                if (callback != null) {
                    callback.onCallback(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED,
                        "Gamebase is not initialized. Please initialize Gamebase first."));
                }

                return;
            }

            // Covers a contact module that was never created even though the flag is set.
            if (GamebaseCore.getInstance().contact == null) {
                Logger.w(TAG, "'GamebaseCore.getInstance().contact' is null");
                if (callback != null) {
                    callback.onCallback(null, GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED,
                        "'GamebaseCore.getInstance().contact' is null"));
                }

                return;
            }

            // A null configuration becomes a default built by ContactConfiguration.newBuilder().
            ContactConfiguration gamebaseContactConfiguration = configuration != null
                ? configuration
                : ContactConfiguration.newBuilder().build();

            // The result is passed to the callback and not reported internally.
            GamebaseCore.getInstance().contact.contactWithoutActivity(gamebaseContactConfiguration, new GamebaseDataCallback<String>() {
                @Override
                public void onCallback(String data, GamebaseException exception) {
                    if (callback != null) {
                        callback.onCallback(data, exception);
                    }

                }
            });

        }

        @InitRequired
        @ActivityRequired
        static void openContact(final @NonNull Activity activity, @Nullable final ContactConfiguration configuration, final @Nullable GamebaseCallback callback) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "Gamebase is not initialized. Please initialize Gamebase first.");
                if (callback != null) {
                    callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED,
                        "Gamebase is not initialized. Please initialize Gamebase first."));
                }

                return;
            }

            if (GamebaseCore.getInstance().contact == null) {
                Logger.w(TAG, "'GamebaseCore.getInstance().contact' is null");
                if (callback != null) {
                    callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED,
                        "'GamebaseCore.getInstance().contact' is null"));
                }

                return;
            }

            // Cached only after both checks pass, unlike the auth methods.
            GamebaseCore.getInstance().setCurrentActivity(activity);

            ContactConfiguration gamebaseContactConfiguration = configuration != null
                ? configuration
                : ContactConfiguration.newBuilder().build();

            GamebaseCore.getInstance().contact.openContact(activity, gamebaseContactConfiguration, new GamebaseCallback() {
                @Override
                public void onCallback(@Nullable GamebaseException error) {
                    if (callback != null) {
                        callback.onCallback(error);
                    }
                }
            });
        }
    }

    public static final class MarketingApi {

        /**
         * No initialized check; settings is created in the constructor, so this works at any time.
         */
        public static boolean isMarketingAgreed() {
            return GamebaseCore.getInstance().settings.isMarketingAgreed();
        }

        static void setMarketingAgreed(boolean isMarketingAgreed) {
            // Stored in settings without any initialize or login check.
            GamebaseCore.getInstance().settings.setMarketingAgreed(isMarketingAgreed);
        }

    }

    public static class UserDataApi {

        @InitRequired
        static void setGameUserData(GameUserData data) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "setGameUserData() : Gamebase is not initialized. Please initialize Gamebase first.");
                return;
            }

            // analytics is created and initialized in every initialize run that reaches this
            // point. The flag check guarantees it is present.
            GamebaseCore.getInstance().analytics.setGameUserData(data);
        }

        @InitRequired
        static void traceLevelUp(LevelUpData data) {
            if (!GamebaseCore.getInstance().isInitialized()) {
                Logger.w(TAG, "traceLevelUp() : Gamebase is not initialized. Please initialize Gamebase first.");
                return;
            }

            // Same guard as setGameUserData; before initialize the data is dropped with a warning.
            GamebaseCore.getInstance().analytics.traceLevelUp(data);
        }

    }

}
