package com.cynovio.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.LocalBroadcastManager;
import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.push.audit.PushAuditLogger;
import com.cynovio.android.push.flow.RegisterTokenFlow;
import com.cynovio.android.push.internal.PushPreferences;
import com.cynovio.android.push.listener.OnReceiveMessageListener;
import com.cynovio.android.push.listener.PushListener;
import com.cynovio.android.push.listener.PushListenerManager;
import com.cynovio.android.push.tag.UserTagCallback;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.UiThreadHelper;

import java.util.Set;

/**
 * This class performs Push functions such as initialization of Push module, token management, and user tag management.
 */
public final class CynoVioPush {
    private static final String TAG = "CynoVioPush";

    /**
     * The single active instance, guarded by the class lock. It stays null until the first
     * initialize with a valid configuration and is replaced by every later one. Every public entry
     * point checks it before doing anything else.
     */
    private static CynoVioPushInstance pushInstance;
    /**
     * Set after a successful registration. It is cleared on unregister and whenever syncUserId
     * sees the user id change. The user id receiver re-registers the token only while this is
     * true.
     */
    private static boolean tokenRegistered;

    /**
     * Listens for the SDK core's local user id change broadcast. It is registered once, on the
     * first valid initialize, and never unregistered here.
     */
    @NonNull
    private static final BroadcastReceiver userIdChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new id is read from the SDK rather than from the intent, and it is read before
            // the lock is taken.
            String userId = CynoVioSdk.getUserId();
            synchronized (CynoVioPush.class) {
                if (pushInstance == null) {
                    return;
                }

                pushInstance.setUserId(userId);
                PushLog.i(TAG, "User id has been changed : " + userId);

                // Re-registers only when a token was registered before, the new id is non-empty
                // and no tenant is set. In every other case, including a logout to an empty id,
                // the instance's id is updated and nothing else happens.
                if (!tokenRegistered || TextUtils.isEmpty(userId) || pushInstance.getTenant() != null) {
                    return;
                }

                // A null agreement means the re-registration sends no agreement of its own.
                new RegisterTokenFlow(context, pushInstance, null, new RegisterTokenCallback() {
                    @Override
                    public void onRegister(@NonNull PushResult result, @Nullable TokenInfo tokenInfo) {
                        if (result.isSuccess()) {
                            // The id is stored only after the server accepted the token under it.
                            // A failure leaves the previously stored id in place and is
                            // audit-logged.
                            PushPreferences.getPreferences(context).putUserId(userId);
                        } else {
                            PushAuditLogger.traceError(context, "REGISTER",
                                    "Failed  to update token by changed user id event", null, result.getCause());
                        }
                    }
                }).execute();
            }
        }
    };

    /**
     * Initialize the Push module with the Push configuration and FCM push type.
     *
     * @param configuration Configuration information required for Push operation.
     */
    @Deprecated
    @AnyThread
    public static synchronized void initialize(@NonNull CynoVioPushConfiguration configuration) {
        // This overload always uses the "FCM" push type.
        initialize("FCM", configuration);
    }

    /**
     * Initialize the Push module with the Push configuration and the given push type.
     *
     * @param pushType      Push type.
     * @param configuration Configuration information required for Push operation.
     */
    @AnyThread
    public static synchronized void initialize(@NonNull String pushType,
                                               @NonNull CynoVioPushConfiguration configuration) {

        // A missing app key, zone, country or language returns before anything is stored or
        // replaced. Any earlier instance stays active unchanged.
        if (TextUtil.isEmpty(configuration.getAppKey()) || configuration.getServiceZone() == null ||
                TextUtil.isEmpty(configuration.getCountry()) || TextUtil.isEmpty(configuration.getLanguage())) {
            PushLog.e(TAG, "Invalid configuration.");
            return;
        }

        // The application context is preferred so that the preferences and the receiver
        // registration do not hold on to an Activity.
        Context context = configuration.getContext();
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        // Each initialize overwrites the stored configuration, even when the push type is the
        // same.
        PushPreferences preferences = PushPreferences.getPreferences(context);
        preferences.putAppKey(configuration.getAppKey());
        preferences.putServiceZone(configuration.getServiceZone());
        preferences.putCountry(configuration.getCountry());
        preferences.putLanguage(configuration.getLanguage());

        // The receiver is registered only on the first initialize, so repeated calls do not
        // register it twice. On a repeat call the outgoing instance gets setActive(false) before its
        // replacement is created.
        if (pushInstance == null) {
            IntentFilter filter = new IntentFilter(CynoVioSdk.ACTION_USER_ID_CHANGED);
            LocalBroadcastManager.getInstance(context).registerReceiver(userIdChangedReceiver, filter);

        } else {
            pushInstance.setActive(false);
        }

        pushInstance = CynoVioPushInstance.newInstance(pushType, configuration);
        pushInstance.setActive(true);
        // The new instance starts with the current SDK user id, so the next syncUserId sees a
        // change only if the id moves after this call.
        pushInstance.setUserId(CynoVioSdk.getUserId());
    }

    /**
     * Returns whether the Push module has been initialized.
     *
     * @return returns true only if the Push module is initialized, otherwise returns false.
     */
    public static synchronized boolean isInitialized() {
        return pushInstance != null;
    }

    /**
     * Registers the push token.
     *
     * @param context  Context to use to register token.
     * @param callback Callback for result of token registration operation.
     */
    @AnyThread
    public static void registerToken(@NonNull Context context, @NonNull RegisterTokenCallback callback) {
        // Registers without a push agreement.
        registerToken(context, null, callback);
    }

    /**
     * Registers the push token with the given push agreement.
     *
     * @param context   Context to use to register token.
     * @param agreement Push agreement.
     * @param callback  Callback for result of token registration operation.
     */
    @AnyThread
    public static synchronized void registerToken(@NonNull final Context context,
                                                  @Nullable CynoVioPushAgreement agreement,
                                                  @NonNull final RegisterTokenCallback callback) {
        // When not initialized, the callback still runs, posted to the UI thread, with a
        // not-initialized result and null token info. The methods below use the same pattern.
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onRegister(result, null);
                }
            });
            return;
        }

        // Catches user id changes made without a broadcast. A change also resets tokenRegistered
        // before the request is made.
        syncUserId(CynoVioSdk.getUserId());
        pushInstance.registerToken(context, agreement, new RegisterTokenCallback() {
            @Override
            public void onRegister(@NonNull PushResult result, @Nullable TokenInfo tokenInfo) {
                // The registered flag is set only when the result succeeds and carries token info.
                if (result.isSuccess() && tokenInfo != null) {
                    tokenRegistered = true;

                    CynoVioPushTenant tenant = pushInstance.getTenant();
                    // The registered user id is persisted unless a tenant is set and the tenant id
                    // appears in the token.
                    if (tenant == null || !tokenInfo.getToken().contains(tenant.getId())) {
                        PushPreferences.getPreferences(context).putUserId(tokenInfo.getUserId());
                    }
                }
                // The caller's callback runs for every outcome, after the state above has been
                // updated.
                callback.onRegister(result, tokenInfo);
            }
        });
    }

    /**
     * Queries the push token information.
     *
     * @param context  Context to use to query.
     * @param callback Callback to receive the result of the query.
     */
    @AnyThread
    public static synchronized void queryTokenInfo(@NonNull final Context context,
                                                   @NonNull final QueryTokenInfoCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onQuery(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.queryTokenInfo(context, callback);
    }

    /**
     * Unregisters the push token.
     *
     * @param context  Context to use to unregister token.
     * @param callback Callback for result of unregister operation.
     */
    @AnyThread
    public static synchronized void unregisterToken(@NonNull final Context context,
                                                    @NonNull final UnregisterTokenCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onUnregister(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.unregisterToken(context, new UnregisterTokenCallback() {
            @Override
            public void onUnregister(@NonNull PushResult result, @Nullable String unregisteredToken) {
                if (result.isSuccess() && unregisteredToken != null) {
                    CynoVioPushTenant tenant = pushInstance.getTenant();
                    // The stored user id is cleared unless a tenant is set and the tenant id
                    // appears in the unregistered token, as registration stores it.
                    if (tenant == null || !unregisteredToken.contains(tenant.getId())) {
                        PushPreferences.getPreferences(context).putUserId(null);
                    }
                }

                // Cleared whatever the result, so after a failed unregister the user id receiver
                // also stops re-registering.
                tokenRegistered = false;
                callback.onUnregister(result, unregisteredToken);
            }
        });
    }

    /**
     * Sets the tenant.
     *
     * @param tenant The tenant for multi-tenancy.
     */
    @AnyThread
    public static synchronized void setTenant(@Nullable CynoVioPushTenant tenant) {
        // When not initialized there is no callback, so the tenant is dropped with only a log
        // line.
        if (pushInstance == null) {
            PushLog.e(TAG, PushResult.newNotInitialize().getMessage());
            return;
        }

        pushInstance.setTenant(tenant);
    }

    /**
     * Queries the user tags.
     *
     * @param callback Tag query callback.
     */
    @AnyThread
    public static synchronized void getUserTag(@NonNull final UserTagCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
            return;
        }

        // The instance's user id is brought up to date before the tag request is sent.
        syncUserId(CynoVioSdk.getUserId());
        pushInstance.getUserTag(callback);
    }

    /**
     * Set the user tag.
     *
     * @param tagIds   Set of user tags.
     * @param callback Tag setup result callback.
     * @see #addUserTag(Set, UserTagCallback)
     * @see #removeUserTag(Set, UserTagCallback)
     * @see #removeAllTags(UserTagCallback)
     */
    @AnyThread
    public static synchronized void setUserTag(@NonNull Set<String> tagIds, @NonNull final UserTagCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.setUserTag(tagIds, callback);
    }

    /**
     * Add user tag.
     *
     * @param tagIds   Set of user tags.
     * @param callback Tag setup result callback.
     * @see #setUserTag(Set, UserTagCallback)
     * @see #addUserTag(Set, UserTagCallback)
     * @see #removeUserTag(Set, UserTagCallback)
     * @see #removeAllTags(UserTagCallback)
     */
    @AnyThread
    public static synchronized void addUserTag(@NonNull Set<String> tagIds, @NonNull final UserTagCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.addUserTag(tagIds, callback);
    }

    /**
     * Remove the user tag.
     *
     * @param tagIds   Set of user tags.
     * @param callback Tag setup result callback.
     * @see #setUserTag(Set, UserTagCallback)
     * @see #addUserTag(Set, UserTagCallback)
     * @see #removeUserTag(Set, UserTagCallback)
     * @see #removeAllTags(UserTagCallback)
     */
    @AnyThread
    public static synchronized void removeUserTag(@NonNull Set<String> tagIds, @NonNull final UserTagCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.removeUserTag(tagIds, callback);
    }

    /**
     * Remove all user tags.
     *
     * @param callback Result callback for all tag removal.
     * @see #setUserTag(Set, UserTagCallback)
     * @see #addUserTag(Set, UserTagCallback)
     * @see #removeUserTag(Set, UserTagCallback)
     * @see #removeAllTags(UserTagCallback)
     */
    @AnyThread
    public static synchronized void removeAllTags(@NonNull final UserTagCallback callback) {
        if (pushInstance == null) {
            final PushResult result = PushResult.newNotInitialize();
            UiThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, null);
                }
            });
            return;
        }

        syncUserId(CynoVioSdk.getUserId());
        pushInstance.removeAllUserTag(callback);
    }

    /**
     * Set the {@code OnReceiveMessageListener} to handle the push event.
     *
     * @param listener Listener to handle push receiving and click event.
     */
    public static void setOnReceiveMessageListener(@Nullable OnReceiveMessageListener listener) {
        // Does not need initialize. The listener is kept by the listener manager, not by the push
        // instance.
        PushListenerManager.getInstance().setListener(PushListener.Type.RECEIVE_MESSAGE, listener);
    }

    /**
     * Requires pushInstance to be non-null, which every caller checks first. TextUtils.equals
     * treats two nulls as equal, so null to null is not a change. A real change marks the token as
     * not registered.
     */
    private static void syncUserId(@Nullable String userId) {
        if (!TextUtils.equals(userId, pushInstance.getUserId())) {
            pushInstance.setUserId(userId);
            tokenRegistered = false;
        }
    }
}
