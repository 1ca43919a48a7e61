/*
 * Exposes the SDK's public calls as static methods, most of them forwarding their arguments
 * unchanged to GamebaseCore's instance or to one of its nested API holders. Results reach callers
 * through the callback passed in. Nested classes group the calls by feature, and several public
 * names differ from the core methods they call. A few calls do not go to GamebaseCore: the version
 * and debug state are answered here, the launching queries go to LaunchingManager, event handlers
 * go to GamebaseEventHandlerManager and toasts go to SimpleToast. The only state the class keeps
 * is the debug flag.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.logger.LogLevel;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.base.purchase.PurchasableConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchasableSubscriptionStatus;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.event.GamebaseEventHandler;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions;
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo;
import com.pridalio.android.gamebase.base.ui.SimpleToast;
import com.pridalio.android.gamebase.contact.ContactConfiguration;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration;
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult;
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration;
import com.pridalio.android.gamebase.toastlogger.LoggerConfiguration;
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener;

import java.util.List;
import java.util.Map;

/**
 * The SDK's public entry points. Each one hands the call to {@link GamebaseCore}.
 */
public final class Gamebase {

    /**
     * Volatile so a flag set on one thread is seen by isDebugMode on any other; it starts false,
     * so debug mode stays off until setDebugMode(true).
     */
    private static volatile boolean debugMode = false;

    /**
     * Private and never called here, so the class is used only through its static members.
     */
    private Gamebase() {
    }

    /**
     * Returns a literal held in this method, not read from build metadata; AppInfoProvider puts
     * this value in its map under sdkVersion.
     */
    public static String getSDKVersion() {
        return "2.47.0";
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Debug mode also lowers the SDK's log level to verbose.
     */
    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
        // Written with its full package name because the nested Gamebase.Logger class hides the
        // simple name Logger in this file. True maps to Log.VERBOSE and false to Log.INFO, so
        // switching debug off also replaces any level set earlier.
        com.pridalio.android.gamebase.base.log.Logger.setLogLevel(isDebugMode ? Log.VERBOSE : Log.INFO);
    }

    /**
     * Leaves the success test to GamebaseError, so callers and the SDK judge a callback's
     * exception the same way.
     */
    public static boolean isSuccess(@Nullable GamebaseException exception) {
        return GamebaseError.isSuccess(exception);
    }

    public static boolean isInitialized() {
        // Asks the GamebaseCore instance instead of keeping a flag here, so the answer follows
        // whatever state initialize leaves in the core.
        return GamebaseCore.getInstance().isInitialized();
    }

    public static void activeApp(@NonNull Context context) {
        // Passes the context straight to GamebaseCore.activate; unlike initialize, it needs no
        // activity, configuration or callback.
        GamebaseCore.getInstance().activate(context);
    }

    public static void initialize(@NonNull Activity activity, @NonNull GamebaseConfiguration configuration,
                                  @Nullable GamebaseDataCallback<LaunchingInfo> callback) {
        // Hands all three arguments to the core unchanged; the callback is typed to receive a
        // LaunchingInfo and may be null.
        GamebaseCore.getInstance().initialize(activity, configuration, callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards all three values unchanged. The platform passes a null data intent when a
        // result carries none, and no null check is made here.
        GamebaseCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Auth

    public static void login(@NonNull Activity activity, @NonNull String providerName,
                             @Nullable Map<String, Object> credential, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // The login calls pass the activity, provider name, optional credential map and callback
        // to GamebaseCore.AuthApi in the order they arrive.
        GamebaseCore.AuthApi.login(activity, providerName, credential, callback);
    }

    public static void loginWithCredential(@NonNull Activity activity, @NonNull Map<String, Object> credential,
                                           @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Unlike login, no provider name is passed, and the credential map is required instead of
        // nullable.
        GamebaseCore.AuthApi.loginWithCredential(activity, credential, callback);
    }

    public static void loginWithTicket(@NonNull Activity activity, @NonNull ForcingMappingTicket ticket,
                                       @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Forwards a ForcingMappingTicket in place of a provider and credential; the same ticket
        // type also feeds addMappingForciblyWithTicket below.
        GamebaseCore.AuthApi.loginWithTicket(activity, ticket, callback);
    }

    public static void loginForLastLoggedInProvider(@NonNull Activity activity, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Takes no provider argument; choosing the provider is left to
        // AuthApi.loginForLastLoggedInProvider.
        GamebaseCore.AuthApi.loginForLastLoggedInProvider(activity, callback);
    }

    public static void logout(@NonNull Activity activity, @Nullable GamebaseCallback callback) {
        GamebaseCore.AuthApi.logout(activity, callback);
    }

    public static void logoutWithCredential(@NonNull Activity activity, @Nullable Map<String, Object> credential,
                                            @Nullable GamebaseCallback callback) {
        // Same as logout, with an optional credential map passed through; null is allowed here.
        GamebaseCore.AuthApi.logoutWithCredential(activity, credential, callback);
    }

    public static void withdraw(@NonNull Activity activity, @Nullable GamebaseCallback callback) {
        GamebaseCore.AuthApi.withdraw(activity, callback);
    }

    public static void addMapping(@NonNull Activity activity, @NonNull String providerName,
                                  @Nullable Map<String, Object> credential, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // The mapping calls mirror the login calls' argument shapes and their callbacks also carry
        // an AuthToken; only removeMapping takes a plain GamebaseCallback.
        GamebaseCore.AuthApi.addMapping(activity, providerName, credential, callback);
    }

    public static void addMappingWithCredential(@NonNull Activity activity, @NonNull Map<String, Object> credential,
                                                @Nullable GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMappingWithCredential(activity, credential, callback);
    }

    public static void removeMapping(@NonNull Activity activity, @NonNull String providerName, @Nullable GamebaseCallback callback) {
        GamebaseCore.AuthApi.removeMapping(activity, providerName, callback);
    }

    public static void addMappingForcibly(@NonNull Activity activity, @NonNull String providerName, @NonNull String forcingMappingKey,
                                          @Nullable Map<String, Object> credential, @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Here the forcing key comes before the credential map, while
        // addMappingForciblyWithCredential takes the map first. Each wrapper forwards in its own
        // order, so a change must keep both signatures in step with AuthApi.
        GamebaseCore.AuthApi.addMappingForcibly(activity, providerName, forcingMappingKey, credential, callback);
    }

    public static void addMappingForciblyWithCredential(@NonNull Activity activity, @NonNull Map<String, Object> credential,
                                                        @NonNull String forcingMappingKey, @Nullable GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMappingForciblyWithCredential(activity, credential, forcingMappingKey, callback);
    }

    public static void addMappingForciblyWithTicket(@NonNull Activity activity, @NonNull ForcingMappingTicket ticket,
                                                    @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Takes a ticket in place of the provider name, forcing key and credential that the other
        // forcing calls accept.
        GamebaseCore.AuthApi.addMappingForciblyWithTicket(activity, ticket, callback);
    }

    public static String getUserID() {
        return GamebaseCore.AuthApi.getUserID();
    }

    /**
     * These getters return AuthApi's answer directly and are annotated nullable, so callers check
     * for null before use.
     */
    @Nullable
    public static String getAccessToken() {
        return GamebaseCore.AuthApi.getAccessToken();
    }

    @Nullable
    public static String getLastLoggedInProvider() {
        return GamebaseCore.AuthApi.getLastLoggedInProvider();
    }

    @Nullable
    public static List<String> getAuthMappingList() {
        return GamebaseCore.AuthApi.getAuthMappingList();
    }

    /**
     * The provider-keyed getters pass the name through unchecked, so an unknown name is left to
     * AuthApi to resolve.
     */
    @Nullable
    public static String getAuthProviderUserID(String providerName) {
        return GamebaseCore.AuthApi.getAuthProviderUserID(providerName);
    }

    @Nullable
    public static String getAuthProviderAccessToken(String providerName) {
        return GamebaseCore.AuthApi.getAuthProviderAccessToken(providerName);
    }

    @Nullable
    public static AuthProviderProfile getAuthProviderProfile(String providerName) {
        return GamebaseCore.AuthApi.getAuthProviderProfile(providerName);
    }

    @Nullable
    public static BanInfo getBanInfo() {
        return GamebaseCore.AuthApi.getBanInfo();
    }

    public static void queryTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        // The transfer-account calls take no Activity and carry no nullability annotations, and
        // each passes its callback straight to AuthApi.
        GamebaseCore.AuthApi.queryTransferAccount(callback);
    }

    public static void issueTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        GamebaseCore.AuthApi.issueTransferAccount(callback);
    }

    public static void renewTransferAccount(TransferAccountRenewConfiguration configuration,
                                            GamebaseDataCallback<TransferAccountInfo> callback) {
        // The renewal configuration is forwarded as given, and nothing in this wrapper checks its
        // contents.
        GamebaseCore.AuthApi.renewTransferAccount(configuration, callback);
    }

    public static void transferAccountWithIdPLogin(String accountId, String accountPassword,
                                                   GamebaseDataCallback<AuthToken> callback) {
        // The account id and password strings reach AuthApi exactly as passed, and the callback
        // receives an AuthToken like the login calls.
        GamebaseCore.AuthApi.transferAccountWithIdPLogin(accountId, accountPassword, callback);
    }

    /**
     * Groups the temporary-withdrawal calls under their own nested name; the public methods map to
     * AuthApi's requestTemporaryWithdrawal and cancelTemporaryWithdrawal.
     */
    public static final class TemporaryWithdrawal {
        public static void requestWithdrawal(@Nullable GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
            // Its callback is typed to carry a TemporaryWithdrawalInfo, while cancelWithdrawal
            // below uses a plain GamebaseCallback.
            GamebaseCore.AuthApi.requestTemporaryWithdrawal(callback);
        }

        public static void cancelWithdrawal(@Nullable GamebaseCallback callback) {
            GamebaseCore.AuthApi.cancelTemporaryWithdrawal(callback);
        }
    }

    // Language, marketing, analytics

    public static String getDisplayLanguageCode() {
        // Reads and writes of the display language both go through LanguageApi, and this class
        // keeps no copy of the code.
        return GamebaseCore.LanguageApi.getDisplayLanguageCode();
    }

    public static void setDisplayLanguageCode(String languageCode) {
        GamebaseCore.LanguageApi.setDisplayLanguageCode(languageCode);
    }

    /** Adds a handler of the SDK's events (purchase updates, push messages). */
    public static void addEventHandler(GamebaseEventHandler handler) {
        // Bypasses GamebaseCore and registers the handler with the static
        // GamebaseEventHandlerManager.
        GamebaseEventHandlerManager.addEventHandler(handler);
    }

    public static boolean isMarketingAgreed() {
        // Marketing consent is read and written through MarketingApi, and this class stores none
        // of it.
        return GamebaseCore.MarketingApi.isMarketingAgreed();
    }

    public static void setMarketingAgreed(boolean isMarketingAgreed) {
        GamebaseCore.MarketingApi.setMarketingAgreed(isMarketingAgreed);
    }

    /**
     * Analytics forwards game-user and level-up data to UserDataApi, so the public group name and
     * the core holder name differ.
     */
    public static final class Analytics {
        public static void setGameUserData(GameUserData data) {
            GamebaseCore.UserDataApi.setGameUserData(data);
        }

        public static void traceLevelUp(LevelUpData data) {
            GamebaseCore.UserDataApi.traceLevelUp(data);
        }
    }

    /**
     * Unlike the other groups, Launching reads from the LaunchingManager instance instead of
     * GamebaseCore.
     */
    public static final class Launching {
        public static LaunchingInfo getLaunchingInformations() {
            // The plural public name maps to the manager's singular getLaunchingInformation, and
            // callers depend on the public spelling.
            return LaunchingManager.getInstance().getLaunchingInformation();
        }

        @Nullable
        public static LaunchingStatus getLaunchingStatus() {
            // Marked nullable, so callers check for null before reading a status.
            return LaunchingManager.getInstance().getLaunchingStatus();
        }
    }

    public static final class WebView {
        public static void showWebView(@NonNull Activity activity, @NonNull String url) {
            // The short form passes null for the configuration, close callback, scheme list and
            // event callback, leaving any defaults to the full overload's callee.
            showWebView(activity, url, null, null, null, null);
        }

        public static void showWebView(@NonNull Activity activity, @NonNull String url,
                                       @Nullable GamebaseWebViewConfiguration configuration,
                                       @Nullable GamebaseCallback onCloseCallback,
                                       @Nullable List<String> schemeList,
                                       @Nullable GamebaseDataCallback<String> onEventCallback) {
            // Forwards all six arguments to WebViewApi.openWebView in the same order; the scheme
            // list and event callback are nullable and passed through unchanged.
            GamebaseCore.WebViewApi.openWebView(activity, url, configuration, onCloseCallback, schemeList, onEventCallback);
        }

        public static void openWebBrowser(@NonNull Activity activity, @NonNull String url) {
            // Uses WebViewApi.openWebBrowser instead of openWebView.
            GamebaseCore.WebViewApi.openWebBrowser(activity, url);
        }

        public static void closeWebView(@NonNull Activity activity) {
            GamebaseCore.WebViewApi.closeWebView(activity);
        }
    }

    public static final class ImageNotice {
        public static void showImageNotices(@NonNull Activity activity, @Nullable ImageNoticeConfiguration configuration,
                                            @Nullable GamebaseCallback onCloseCallback,
                                            @Nullable GamebaseDataCallback<String> onEventCallback) {
            // The configuration and both callbacks are nullable and reach ImageNoticeApi
            // unchanged; closeImageNotices below needs only the activity.
            GamebaseCore.ImageNoticeApi.showImageNotices(activity, configuration, onCloseCallback, onEventCallback);
        }

        public static void closeImageNotices(@NonNull Activity activity) {
            GamebaseCore.ImageNoticeApi.closeImageNotices(activity);
        }
    }

    public static final class Terms {
        public static void showTermsView(@NonNull Activity activity, @Nullable GamebaseTermsConfiguration configuration,
                                         @Nullable GamebaseDataCallback<GamebaseDataContainer> callback) {
            // The terms calls go to TermsApi; the callback of showTermsView carries a
            // GamebaseDataContainer, and the callback of queryTerms carries a
            // GamebaseQueryTermsResult.
            GamebaseCore.TermsApi.showTermsView(activity, configuration, callback);
        }

        public static void queryTerms(@NonNull Activity activity, @Nullable GamebaseDataCallback<GamebaseQueryTermsResult> callback) {
            GamebaseCore.TermsApi.queryTerms(activity, callback);
        }

        public static void updateTerms(@NonNull Activity activity, @NonNull GamebaseUpdateTermsConfiguration configuration,
                                       @Nullable GamebaseCallback callback) {
            // The only terms call whose configuration is required instead of nullable; its
            // callback is a plain GamebaseCallback.
            GamebaseCore.TermsApi.updateTerms(activity, configuration, callback);
        }

        public static boolean isShowingTermsView() {
            // Returns TermsApi's flag at once, while the other terms calls report through
            // callbacks.
            return GamebaseCore.TermsApi.isShowingTermsView();
        }
    }

    public static final class Contact {
        public static void requestContactURL(@Nullable ContactConfiguration configuration, @Nullable GamebaseDataCallback<String> callback) {
            // The public name requestContactURL maps to ContactApi.requestContact, whose callback
            // is typed to carry a String; it needs no Activity, unlike openContact.
            GamebaseCore.ContactApi.requestContact(configuration, callback);
        }

        public static void openContact(@NonNull Activity activity, @Nullable ContactConfiguration configuration,
                                       @Nullable GamebaseCallback callback) {
            GamebaseCore.ContactApi.openContact(activity, configuration, callback);
        }
    }

    public static final class Purchase {
        public static void requestItemListPurchasable(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            // The purchase names differ from IapApi's: this one calls requestPurchasableItemList
            // and the next calls requestItemList, so searching by public name will not find the
            // core methods.
            GamebaseCore.IapApi.requestPurchasableItemList(activity, callback);
        }

        public static void requestItemListAtIAPConsole(Activity activity, GamebaseDataCallback<List<PurchasableItem>> callback) {
            GamebaseCore.IapApi.requestItemList(activity, callback);
        }

        public static void requestPurchase(Activity activity, String gamebaseProductId, GamebaseDataCallback<PurchasableReceipt> callback) {
            // Three purchase entry points differ only in how the product is named: a product id, a
            // product id with a payload, or a numeric item sequence.
            GamebaseCore.IapApi.requestPurchase(activity, gamebaseProductId, callback);
        }

        public static void requestPurchaseWithPayload(Activity activity, String gamebaseProductId, String payload,
                                                      GamebaseDataCallback<PurchasableReceipt> callback) {
            GamebaseCore.IapApi.requestPurchaseWithPayload(activity, gamebaseProductId, payload, callback);
        }

        public static void requestPurchaseByItemSeq(Activity activity, long itemSeq, GamebaseDataCallback<PurchasableReceipt> callback) {
            // Forwards the long item sequence unchanged to IapApi.requestPurchaseById.
            GamebaseCore.IapApi.requestPurchaseById(activity, itemSeq, callback);
        }

        public static void requestItemListOfNotConsumed(Activity activity, PurchasableConfiguration configuration,
                                                        GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            // The three calls that take a configuration pass the same PurchasableConfiguration
            // type through; this one maps to requestNotConsumedItems.
            GamebaseCore.IapApi.requestNotConsumedItems(activity, configuration, callback);
        }

        public static void requestActivatedPurchases(Activity activity, PurchasableConfiguration configuration,
                                                     GamebaseDataCallback<List<PurchasableReceipt>> callback) {
            GamebaseCore.IapApi.requestActivatedPurchases(activity, configuration, callback);
        }

        public static void requestSubscriptionsStatus(Activity activity, PurchasableConfiguration configuration,
                                                      GamebaseDataCallback<List<PurchasableSubscriptionStatus>> callback) {
            GamebaseCore.IapApi.requestSubscriptionsStatus(activity, configuration, callback);
        }

        public static void requestRetryTransaction(Activity activity, GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
            // Retry takes no configuration and reports a PurchasableRetryTransactionResult through
            // its callback.
            GamebaseCore.IapApi.requestRetryTransaction(activity, callback);
        }
    }

    public static final class Push {
        public static void registerPush(Activity activity, PushConfiguration configuration, GamebaseCallback callback) {
            // The push calls take an Activity for registration and queries, but only a Context for
            // the two notification calls at the end.
            GamebaseCore.PushApi.registerPush(activity, configuration, callback);
        }

        public static void registerPushWithOptions(Activity activity, PushConfiguration configuration,
                                                   GamebaseNotificationOptions options, GamebaseCallback callback) {
            // Like registerPush, but the GamebaseNotificationOptions go to
            // PushApi.registerPushWithOptions as a fourth argument.
            GamebaseCore.PushApi.registerPushWithOptions(activity, configuration, options, callback);
        }

        public static void queryPush(Activity activity, GamebaseDataCallback<PushConfiguration> callback) {
            GamebaseCore.PushApi.queryPush(activity, callback);
        }

        public static void queryTokenInfo(Activity activity, GamebaseDataCallback<GamebasePushTokenInfo> callback) {
            GamebaseCore.PushApi.queryTokenInfo(activity, callback);
        }

        public static GamebaseNotificationOptions getNotificationOptions(Context context) {
            // Returns the options at once from PushApi, while queryNotificationAllowed below
            // reports through a Boolean callback.
            return GamebaseCore.PushApi.getNotificationOptions(context);
        }

        public static void queryNotificationAllowed(Context context, GamebaseDataCallback<Boolean> callback) {
            GamebaseCore.PushApi.queryNotificationAllowed(context, callback);
        }
    }

    public static final class Logger {
        /**
         * Hands the context and configuration to LoggerApi; the log calls below pass their level
         * and message through unchanged.
         */
        public static void initialize(Context context, LoggerConfiguration configuration) {
            GamebaseCore.LoggerApi.initialize(context, configuration);
        }

        public static void log(LogLevel level, String message) {
            GamebaseCore.LoggerApi.log(level, message);
        }

        public static void logWithArgs(LogLevel level, String message, Object... args) {
            // The varargs array reaches LoggerApi as one Object[] argument, so its elements are
            // neither unpacked nor formatted here.
            GamebaseCore.LoggerApi.logWithArgs(level, message, args);
        }

        public static void logWithFields(LogLevel level, String message, Map<String, String> fields) {
            GamebaseCore.LoggerApi.logWithFields(level, message, fields);
        }

        public static void setLoggerListener(LoggerListener listener) {
            // The listener and user fields go to LoggerApi as given, and setUserField accepts any
            // Object value.
            GamebaseCore.LoggerApi.setLoggerListener(listener);
        }

        public static void setUserField(String key, Object value) {
            GamebaseCore.LoggerApi.setUserField(key, value);
        }
    }

    public static final class Util {
        public static void showToast(@NonNull Context context, String message, int duration) {
            // Calls SimpleToast directly, bypassing GamebaseCore, and passes the duration through
            // as an int without checks.
            SimpleToast.showToast(context, message, duration);
        }
    }
}
