/*
 * Runs one repeating heartbeat per logged-in user. prepare clears the network so nothing starts,
 * initialize supplies the network, scheduler and app info, and each auth token update cancels any
 * running heartbeat and, once a network is set and the user has an id, schedules a new one.
 * sendHeartbeat reports failures and stops the schedule itself on an invalid or banned member. The
 * heartbeat field is only touched under this object's lock.
 */
package com.pridalio.android.gamebase;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.message.GamebaseRequest;
import com.pridalio.android.gamebase.observer.AuthTokenObserver;
import com.pridalio.android.gamebase.observer.heartbeat.HeartbeatObservable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The logged-in session: while a user is logged in, a heartbeat goes to the game server at once
 * and then every {@link #HEARTBEAT_INTERVAL_SECONDS} s. When the server says the member is no
 * longer valid or is banned, the heartbeat stops and the game is told (with an alert).
 */
public final class SessionManager extends AuthTokenObserver {
    private static final String TAG = "SessionManager";
    private static final String DOMAIN = "com.pridalio.android.gamebase.SessionManager";
    static final long HEARTBEAT_INTERVAL_SECONDS = 120;
    private static final SessionManager instance = new SessionManager();

    private NetworkManager network;
    private ScheduledExecutorService scheduler;
    private AppInfoProvider appInfo;
    @Nullable
    private GamebaseInternalReport internalReport;
    @Nullable
    private ScheduledFuture<?> heartbeat;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Readies a new session: no heartbeat runs until initialize and a login.
     */
    public synchronized void prepare() {
        // Clearing the network makes onAuthTokenUpdate return early, so a login before initialize
        // schedules nothing.
        stopHeartbeat();
        network = null;
    }

    public synchronized void initialize(NetworkManager network, ScheduledExecutorService scheduler, AppInfoProvider appInfo) {
        this.network = network;
        this.scheduler = scheduler;
        this.appInfo = appInfo;
    }

    public void setInternalReport(@Nullable GamebaseInternalReport internalReport) {
        this.internalReport = internalReport;
    }

    public synchronized void shutdown() {
        stopHeartbeat();
        internalReport = null;
    }

    @Override
    public synchronized void onAuthTokenUpdate(AuthToken authToken, @Nullable String idPCode, @Nullable String thirdIdPCode) {
        // Any old heartbeat stops first, so a new login replaces it and a logout (null token or no
        // user id) just ends it.
        stopHeartbeat();
        String userId = authToken != null ? authToken.getUserId() : null;
        if (userId == null || userId.isEmpty() || network == null) {
            return;
        }
        String accessToken = authToken.getAccessToken();
        // Delay 0 sends the first heartbeat at once; the next starts 120 s after each run returns,
        // and since a run only sends, they go roughly at 0, 120 and 240 s.
        heartbeat = scheduler.scheduleWithFixedDelay(() -> sendHeartbeat(userId, accessToken),
                0, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void sendHeartbeat(String userId, String accessToken) {
        GamebaseSystemInfo info = GamebaseSystemInfo.getInstance();
        GamebaseRequest request = new GamebaseRequest("session", "heartbeat", info.getServerApiVersion(),
                info.getAppId(), accessToken, GamebaseRequest.DEFAULT_TIMEOUT_SECONDS);
        request.getParameters().putAll(appInfo.getAppInfo());
        request.putParameter("userId", userId);
        // The answer comes on the main thread, not on the scheduler's thread.
        network.request(request, (socket, response, error) -> {
            if (error == null) {
                error = response.getError(DOMAIN, "heartbeat");
            }
            if (error == null) {
                Logger.v(TAG, "heartbeat(" + userId + ") ok");
                return;
            }
            Logger.w(TAG, "heartbeat(" + userId + ") failed: " + error);
            // Copied to a local since shutdown can clear the field.
            GamebaseInternalReport report = internalReport;
            if (report != null) {
                report.report("SessionManager.heartbeat", "The heartbeat failed.", error, null);
            }
            int code = error.getCode();
            if (code == GamebaseError.INVALID_MEMBER || code == GamebaseError.BANNED_MEMBER) {
                // The lock is taken because this callback runs outside the synchronized methods
                // that otherwise guard the heartbeat field.
                synchronized (this) {
                    stopHeartbeat();
                }
                HeartbeatObservable.getInstance().onHeartbeatError(error);
            }
        });
    }

    private void stopHeartbeat() {
        if (heartbeat != null) {
            // cancel(false) lets a run already in progress finish but keeps any later run from
            // starting.
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }
}
