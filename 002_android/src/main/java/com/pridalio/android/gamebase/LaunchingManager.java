/*
 * Fetches launching information and status and keeps the last of each for the rest of the SDK.
 * requestLaunchingInfo stores the information, updates the status, tells each listener and then,
 * unless the popup is off, shows the popup before calling back; requestLaunchingStatus only
 * refreshes the status. Both requests come from newRequest, which adds the app info and the user
 * id kept by onAuthTokenUpdate, and updateStatus is the one place that writes the status.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager;
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.launching.ui.LaunchingStatusPopup;
import com.pridalio.android.gamebase.listener.LaunchingInfoListener;
import com.pridalio.android.gamebase.message.GamebaseRequest;
import com.pridalio.android.gamebase.observer.AuthTokenObserver;
import com.pridalio.android.gamebase.observer.ObserverMessage;
import com.pridalio.android.gamebase.util.EncryptUtilKt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fetches launching information and status from the game server, hands the information to the
 * registered listeners and shows the status popup. A status change is told to the game as an
 * "observerLaunching" event.
 */
public final class LaunchingManager extends AuthTokenObserver {
    private static final String TAG = "LaunchingManager";
    private static final String DOMAIN = "com.pridalio.android.gamebase.LaunchingManager";
    static final String OBSERVER_CATEGORY = "observerLaunching";
    /**
     * Created with the class, so getInstance always returns this one object.
     */
    private static final LaunchingManager instance = new LaunchingManager();

    /**
     * A copy-on-write set, so registering a listener twice keeps one entry and a listener may
     * register another while being told without breaking the loop.
     */
    private final Set<LaunchingInfoListener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean popupEnabled = true;
    @Nullable
    private volatile LaunchingInfo launchingInfo;
    @Nullable
    private volatile LaunchingStatus launchingStatus;
    /**
     * Null until a login; sent as the userId parameter of each launching request.
     */
    @Nullable
    private volatile String userId;
    /**
     * Made on the first popup and kept, so onActivityResult can reach the popup that started an
     * activity.
     */
    @Nullable
    private LaunchingStatusPopup popup;
    @Nullable
    private GamebaseInternalReport internalReport;

    private LaunchingManager() {
    }

    public static LaunchingManager getInstance() {
        return instance;
    }

    public void setLaunchingStatusPopupEnabled(boolean enabled) {
        popupEnabled = enabled;
    }

    public void register(LaunchingInfoListener listener) {
        listeners.add(listener);
    }

    public void setInternalReport(@Nullable GamebaseInternalReport internalReport) {
        this.internalReport = internalReport;
    }

    /**
     * Forgets the listeners and what the last initialization fetched.
     */
    public void reset() {
        // The popup switch, the popup and the user id are left as they are.
        listeners.clear();
        launchingInfo = null;
        launchingStatus = null;
        internalReport = null;
    }

    @Nullable
    public LaunchingInfo getLaunchingInformation() {
        return launchingInfo;
    }

    @Nullable
    public LaunchingStatus getLaunchingStatus() {
        return launchingStatus;
    }

    public boolean isTestMode() {
        LaunchingInfo info = launchingInfo;
        return info != null && info.isTestMode();
    }

    /**
     * @return what the cloud service ("iap", "push") is set up with: its app key.
     */
    @Nullable
    public String getServiceAppKey(String service) {
        LaunchingInfo info = launchingInfo;
        return info != null ? info.getServiceAppKey(service) : null;
    }

    /**
     * Fetches the launching information, tells the listeners, then shows the status popup (when
     * enabled) and calls back once it is closed, with the information whatever its status.
     */
    public void requestLaunchingInfo(@NonNull final Activity activity, @NonNull final GamebaseDataCallback<LaunchingInfo> callback) {
        // The response arrives on the main thread, so the listeners, the popup and the callback
        // below all run there.
        NetworkManager.getInstance().request(newRequest("getLaunching"), (socket, response, error) -> {
            if (error == null) {
                // A transport error wins; otherwise the server's own error in the response is
                // used.
                error = response.getError(DOMAIN, "getLaunching");
            }
            if (error != null) {
                callback.onCallback(null, error);
                return;
            }
            String appId = GamebaseSystemInfo.getInstance().getAppId();
            // Secure fields are decrypted with the app id before the JSON is read into a
            // LaunchingInfo.
            LaunchingInfo info = ValueObject.fromJson(
                    EncryptUtilKt.decryptSecureFields(response.toString(), appId), LaunchingInfo.class);
            // Information without a status is refused as a whole, so launchingInfo and
            // launchingStatus keep their previous values.
            if (info == null || info.getStatus() == null) {
                callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN,
                        GamebaseError.LAUNCHING_SERVER_ERROR, "The launching information has no status."));
                return;
            }
            // Stored before the listeners run, so a listener that calls getLaunchingInformation
            // already sees this information.
            launchingInfo = info;
            updateStatus(info.getStatus());
            for (LaunchingInfoListener listener : listeners) {
                listener.onLaunchingInfoUpdate(info);
            }
            if (!popupEnabled) {
                callback.onCallback(info, null);
                return;
            }
            if (popup == null) {
                popup = new LaunchingStatusPopup();
            }
            // The callback is handed to the popup and runs only when the popup calls it on close.
            popup.showLaunchingStatus(activity, info, () -> callback.onCallback(info, null));
        });
    }

    /**
     * Fetches the current launching status; the callback gets a status or an error.
     */
    public void requestLaunchingStatus(@NonNull final GamebaseDataCallback<LaunchingStatus> callback) {
        NetworkManager.getInstance().request(newRequest("getLaunchingStatus"), (socket, response, error) -> {
            if (error == null) {
                error = response.getError(DOMAIN, "getLaunchingStatus");
            }
            // The status response is read with the same LaunchingInfo shape, taking only its
            // status; launchingInfo itself is not replaced.
            LaunchingInfo info = error == null ? ValueObject.fromJson(response.toString(), LaunchingInfo.class) : null;
            if (error == null && (info == null || info.getStatus() == null)) {
                error = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.LAUNCHING_SERVER_ERROR,
                        "The launching status is missing.");
            }
            if (error != null) {
                GamebaseInternalReport report = internalReport;
                if (report != null) {
                    report.report("LaunchingManager.requestLaunchingStatus", "The launching status cannot be fetched.", error, null);
                }
                callback.onCallback(null, error);
                return;
            }
            updateStatus(info.getStatus());
            callback.onCallback(info.getStatus(), null);
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (popup != null) {
            popup.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Later launching requests carry the logged-in user's id.
     */
    @Override
    public void onAuthTokenUpdate(AuthToken authToken, @Nullable String idPCode, @Nullable String thirdIdPCode) {
        // A logout, given as a null token, clears the id, so the next request is built with a null
        // user id.
        userId = authToken != null ? authToken.getUserId() : null;
    }

    private void updateStatus(@NonNull LaunchingStatus status) {
        // The first status after start or reset has no previous value and raises no event; later,
        // only a different code does. For example, a stored 200 and a new 203 log "200 -> 203" and
        // send an observerLaunching event with code 203 and the new message, while a new 200 with
        // another message is stored silently.
        LaunchingStatus previous = launchingStatus;
        launchingStatus = status;
        if (previous != null && previous.getCode() != status.getCode()) {
            Logger.i(TAG, "Launching status changed: " + previous.getCode() + " -> " + status.getCode());
            Map<String, Object> data = new HashMap<>();
            data.put("code", status.getCode());
            data.put("message", status.getMessage());
            GamebaseEventHandlerManager.notifyEvent(new GamebaseEventMessage(OBSERVER_CATEGORY,
                    new ObserverMessage(ObserverMessage.Type.LAUNCHING, data).toString()));
        }
    }

    private GamebaseRequest newRequest(String apiId) {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        // Each launching request carries the category "launching", the given API id, the server
        // API version and the app id, then the app info and the user id as parameters.
        GamebaseRequest request = new GamebaseRequest("launching", apiId, info.getServerApiVersion(), info.getAppId());
        request.getParameters().putAll(AppInfoProvider.getInstance().getAppInfo());
        request.putParameter("userId", userId);
        return request;
    }
}
