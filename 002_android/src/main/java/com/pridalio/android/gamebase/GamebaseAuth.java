/*
 * Manages the player's sign-in session as a single shared instance. init() must run first: it
 * builds the provider manager, the server API clients, the loading indicator and an empty
 * AuthToken, and reloads the last provider name and third-IdP code from preferences. Login runs in
 * two steps: AuthProviderManager signs in to the IdP, then LoginApi signs in to the server, and
 * the resulting token and provider are stored and sent to AuthTokenObserver listeners. Mapping,
 * logout, withdrawal and account-transfer calls reuse the current token's userId and access token.
 * Every public entry point routes its result through wrapDataCallback or wrapCallback, which clear
 * the in-progress flag and record lastException before the caller's callback runs.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.auth.AuthProviderManager;
import com.pridalio.android.gamebase.auth.AuthProviderManagerKt;
import com.pridalio.android.gamebase.auth.data.AuthGamebaseToken;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TemporaryWithdrawalInfo;
import com.pridalio.android.gamebase.auth.logout.Logoutable;
import com.pridalio.android.gamebase.auth.mapping.data.ForcingMappingTicket;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.auth.ui.BanPopup;
import com.pridalio.android.gamebase.auth.withdrawal.TemporaryWithdrawable;
import com.pridalio.android.gamebase.auth.withdrawal.Withdrawable;
import com.pridalio.android.gamebase.base.ArgumentChecker;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil;
import com.pridalio.android.gamebase.f.AuthListener;
import com.pridalio.android.gamebase.g.LoginApi;
import com.pridalio.android.gamebase.i.MappingApi;
import com.pridalio.android.gamebase.k.TransferAccountApi;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.loading.LoadingIndicator;
import com.pridalio.android.gamebase.observer.AuthTokenObserver;
import com.pridalio.android.gamebase.q.AuthModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * 인증과 관련된 기능을 처리하는 클래스.
 */
final class GamebaseAuth extends AuthModule {

    /**
     * Pending flag that is set when addMapping fails because the IdP account is already mapped to
     * another member. The provider-name forms of addMapping and addMappingForcibly consume it on
     * their next call and reset it to false. It lives only in memory.
     */
    private boolean skipLogout = false;

    /**
     * Copy-on-write set, so dispatchAuthListeners can iterate while a listener adds or removes
     * listeners during its own callback. Adding the same listener twice keeps a single entry.
     */
    private Set<AuthListener> authListeners = new CopyOnWriteArraySet<>();
    /**
     * AuthProvider 들을 관리하는 Manager
     */
    private AuthProviderManager authProviderManager;
    /**
     * Gamebase Server login API 호출을 위한 Proxy.
     */
    private LoginApi authApi;
    /**
     * Created in the private constructor, so it exists before init(). handleBannedUser shows it
     * only when banDialogEnabled is true and the error carries BanInfo.
     */
    private BanPopup banDialog;
    /**
     * Created in init(). Each server call shows it before the request, and each response branch
     * hides it before handing on the result.
     */
    private LoadingIndicator progressDialog;
    /**
     * Copied from init(). When false, banned-member errors reach the callback at once and no popup
     * is shown.
     */
    private boolean banDialogEnabled;
    /**
     * All API clients are built in init() from the same NetworkManager, server API version and app
     * id.
     */
    private MappingApi mappingApi;
    /**
     * Server logout client. logout() calls it only after the IdP logout step has finished.
     */
    private Logoutable logoutApi;
    /**
     * Points to the same WithdrawalApiClient object as temporaryWithdrawalApi (see init).
     */
    private Withdrawable withdrawalApi;

    /**
     * Loaded from preferences in init() and updated through setLastLoggedInProvider. Logout and
     * withdrawal leave it as it is. Only onLastLoggedInLoginFailed resets it to null, and only
     * when the server asks for that.
     */
    @Nullable
    private String lastLoggedInProvider;
    /**
     * Mirrors the encrypted preference entry. setLastLoggedInProvider only overwrites it with a
     * non-empty code, and clearLastLoggedInThirdIdPCode removes it from both memory and
     * preferences.
     */
    @Nullable
    private String lastLoggedInIdpCode;
    /**
     * Current session token. It is replaced as a whole rather than edited, except for its mapping
     * list. Code reaches it through getAuthToken so that it is never read as null.
     */
    private AuthToken authToken;

    /**
     * Guard that lets only one login or mapping flow run at a time. startProcess sets it, and the
     * wrapped callbacks clear it when a result is delivered.
     */
    private boolean loginInProgress;
    /**
     * Error from the most recent wrapped callback. A successful result resets it to null, so
     * getBanInfo only sees a ban from the latest outcome.
     */
    private GamebaseException lastException;

    /**
     * Account-transfer client. Its query, issue and renew calls do not touch the in-progress flag.
     */
    private TransferAccountApi transferAccountApi;
    /**
     * Temporary withdrawal request and cancel go through this, sharing the withdrawal client
     * instance.
     */
    private TemporaryWithdrawable temporaryWithdrawalApi;

    /**
     * Initialization-on-demand holder: the JVM creates the instance on first access, and class
     * loading makes that creation thread-safe.
     */
    public static GamebaseAuth getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the provider manager's error when its initialization fails, and null on success. On
     * an early return the fields assigned after that point keep their previous values.
     */
    @Nullable
    public GamebaseException init(
            @NonNull final Context context,
            final boolean shouldRefresh,
            final boolean banDialogEnabled) {
        // Reads IdP settings and forced remote settings from the launching data that
        // LaunchingManager already holds.
        LaunchingInfo launchingInfo = LaunchingManager.getInstance().getLaunchingInformation();
        Map idpInfo = launchingInfo.getIdpInfo();
        ValueObject forceRemoteSettingsObject = launchingInfo.getTcgbClient().getForceRemoteSettings();
        Map forceRemoteSettings = null;
        // If the launching data has no remote-settings object, toJsonString throws
        // NullPointerException, which the general catch absorbs. In every failure case
        // forceRemoteSettings stays null and is passed on as null.
        try {
            forceRemoteSettings = JsonUtil.toMap(forceRemoteSettingsObject.toJsonString());
        } catch (JSONException e) {
            Logger.i("GamebaseAuth", "Launching does not have forceRemoteSettings information.");
            Logger.i("GamebaseAuth", e.toString());
        } catch (Exception e) {
            Logger.i("GamebaseAuth", "Launching does not have forceRemoteSettings information.");
            Logger.i("GamebaseAuth", e.toString());
        }

        // A fresh manager on each init() call, so calling init() again drops the provider state
        // built by the previous manager.
        authProviderManager = new AuthProviderManager();
        GamebaseException exception = authProviderManager.initialize(context, idpInfo, forceRemoteSettings, shouldRefresh);
        // Stops before any API client or token is created. Later public calls therefore depend on
        // an init() that succeeded.
        if (GamebaseExceptionUtil.isError(exception)) {
            return exception;
        }

        // The in-memory token starts empty even when a token was saved earlier. The public
        // loginForLastLoggedIn falls back to loadGamebaseToken to recover the saved access token.
        authToken = new AuthToken();

        lastLoggedInProvider = loadLastLoggedInProviderName();
        lastLoggedInIdpCode = loadLastLoggedInThirdIdPCode();

        this.banDialogEnabled = banDialogEnabled;

        // Clears any flag left over from a flow that was running before re-initialization.
        loginInProgress = false;

        progressDialog = new LoadingIndicator();

        NetworkManager networkManager = NetworkManager.getInstance();
        String serverApiVersion = GamebaseSystemInfo.getInstance().getServerApiVersion();
        String appId = GamebaseSystemInfo.getInstance().getAppId();
        authApi = new com.pridalio.android.gamebase.g.LoginApiClient(networkManager, serverApiVersion, appId);
        mappingApi = new com.pridalio.android.gamebase.i.MappingApiClient(networkManager, serverApiVersion, appId);
        logoutApi = new com.pridalio.android.gamebase.auth.logout.LogoutApiClient(networkManager, serverApiVersion, appId);
        // 탈퇴와 임시 탈퇴는 같은 인스턴스를 사용합니다.
        com.pridalio.android.gamebase.auth.withdrawal.WithdrawalApiClient withdrawal = new com.pridalio.android.gamebase.auth.withdrawal.WithdrawalApiClient(networkManager, serverApiVersion, appId);
        withdrawalApi = withdrawal;
        temporaryWithdrawalApi = withdrawal;
        transferAccountApi = new com.pridalio.android.gamebase.k.TransferAccountApiClient(networkManager, serverApiVersion, appId);

        return null;
    }

    /**
     * 이전에 IdP 로그아웃을 건너뛰었는지 설정합니다.
     * <p>
     * {@code true}인 경우 다음 {@link #addMapping(Activity, String, Map, GamebaseDataCallback)} 호출 시
     * 해당 IdP 에서 먼저 로그아웃한 뒤 로그인을 진행합니다.
     *
     * @param skipLogout 로그아웃을 건너뛰었는지 여부
     */
    public void setSkipLogout(final boolean skipLogout) {
        this.skipLogout = skipLogout;
    }

    /**
     * 이전에 IdP 로그아웃을 건너뛰었는지 확인합니다.
     *
     * @return 건너뛰었으면 {@code true}, 그렇지 않다면 {@code false}
     */
    public boolean isSkipLogout() {
        return skipLogout;
    }

    /**
     * 사용자가 로그인 상태인지 판단하기 위해 사용합니다.
     * <p>
     * 현재 인증 토큰에 userId 가 있는지로 로그인 상태를 판단합니다.
     *
     * @return 로그인된 상태면 {@code true}, 비로그인 상태면 {@code false}
     */
    public boolean isLoggedIn() {
        // getAuthToken never returns null, so an empty or absent userId is the only state that
        // counts as logged out.
        return !StringUtils.isNullOrEmpty(getAuthToken().getUserId());
    }

    /**
     * 가장 최근의 인증 예외에서 밴 정보를 반환합니다.
     * <p>
     * {@code 유저 제재(ban)} 정보가 없는 경우 {@code null}을 반환합니다.
     *
     * @return 밴 정보
     */
    @Nullable
    public BanInfo getBanInfo() {
        // lastException is overwritten by every wrapped callback, so this returns ban info only
        // while the most recent result is still the ban error.
        GamebaseException exception = getLastException();
        if (exception == null) {
            Logger.w("GamebaseAuth", "getBanInfo() : null");
            return null;
        }

        // BanInfo.from yields null for errors without ban data. Such errors are logged the same
        // way as having no error at all.
        BanInfo banInfo = BanInfo.from(exception);
        if (banInfo == null) {
            Logger.w("GamebaseAuth", "getBanInfo() : null");
        }
        return banInfo;
    }

    /**
     * Gamebase 인증 과정에서 가장 최근의 예외를 반환합니다.
     *
     * @return 예외
     */
    private GamebaseException getLastException() {
        return lastException;
    }

    /**
     * 인증과 관련된 가장 최근에 발생한 예외를 설정합니다.
     * <p>
     * 콜백으로 결과를 전달할 때 해당 예외를 같이 설정합니다.
     *
     * @param exception 예외
     */
    private void setLastException(GamebaseException exception) {
        Logger.d("GamebaseAuth", "setLastAuthException(" + (exception == null ? "null" : exception.toString()) + ")");
        this.lastException = exception;
    }

    /**
     * 유저가 밴되었을 때의 처리를 담당하는 메소드입니다.
     * <p>
     * 밴 다이얼로그를 사용하도록 설정되어 있고 밴 정보가 있으면 다이얼로그를 보여준 뒤 콜백을 호출하고,
     * 그렇지 않으면 바로 콜백을 호출합니다.
     *
     * @param activity 화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param e        SDK가 반환한 예외
     * @param callback 결과를 전달할 콜백
     * @see BanPopup#show(Activity, BanInfo, Runnable)
     * @see BanInfo#from(GamebaseException)
     */
    private void handleBannedUser(@NonNull Activity activity, @NonNull GamebaseException e, @NonNull GamebaseDataCallback<AuthToken> callback) {
        BanInfo banInfo = BanInfo.from(e);

        // Falls back to a direct callback when the popup is disabled, missing, or the error lacks
        // ban data. This keeps the callback from being lost.
        if (!banDialogEnabled || banDialog == null || banInfo == null) {
            // 디폴트 Ban 다이얼로그를 사용하지 않는 경우
            callback.onCallback(null, e);
            return;
        }

        // The callback is deferred until the popup runs its completion Runnable. The caller
        // therefore gets the error only after the player has been shown the ban.
        banDialog.show(activity, banInfo, () -> callback.onCallback(null, e));
    }

    /**
     * IdP 코드 없이 등록된 리스너를 호출.
     */
    private void notifyAuthListeners(@NonNull AuthToken token, @Nullable String lastLoggedInProviderName) {
        // Used on logout and withdrawal, where there is no provider or third-IdP code to report.
        dispatchAuthListeners(token, lastLoggedInProviderName, null);
    }

    /**
     * 등록된 리스너를 호출.
     *
     * @param token               로그인/로그아웃에 따른 AuthToken
     * @param lastLoggedInIdPName 마지막 로그인 IdP 이름
     * @param lastLoggedInIdPCode 마지막 로그인 IdP 코드
     */
    private void dispatchAuthListeners(@NonNull AuthToken token, @Nullable String lastLoggedInIdPName, @Nullable String lastLoggedInIdPCode) {
        // Only AuthTokenObserver listeners receive the event; other listener types are skipped without notice.
        for (AuthListener listener : authListeners) {
            // Listeners are called synchronously on the calling thread, in the set's iteration
            // order.
            if (listener instanceof AuthTokenObserver) {
                ((AuthTokenObserver) listener).onAuthTokenUpdate(token, lastLoggedInIdPName, lastLoggedInIdPCode);
            }
        }
    }

    /**
     * Saves the provider and idp code, then the token (which also writes the server token to
     * preferences), and only then notifies listeners. Listeners that query this class during the
     * callback therefore see the new state.
     */
    private void onLoginSucceeded(String providerName, AuthToken token, @Nullable String idpCode) {
        setLastLoggedInProvider(providerName, idpCode);
        setAuthToken(token);

        dispatchAuthListeners(token, providerName, idpCode);
    }

    /**
     * Shared token-login path. forceLoggedOut is true when called from the public
     * loginForLastLoggedIn and false when reached from loginWithCredential. It decides whether a
     * failure may clear state for a player who is already logged in.
     */
    private void loginForLastLoggedIn(
            @NonNull final Activity activity,
            @Nullable final AuthProviderCredential credential,
            final boolean forceLoggedOut,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        Logger.d("GamebaseAuth", "loginForLastLoggedIn()");

        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        // This check runs before startProcess, so a rejected call does not set the flag. The
        // wrapped callback then clears the flag that the running flow set.
        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous authentication process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        // From here on, every exit reports through the wrapped callback, which clears the flag set
        // here.
        startProcess();

        // Both values come from the credential map under the keys used by the public overload and
        // by callers of loginWithCredential.
        final String providerName = (String) credential.get("provider_name");
        final String accessToken = (String) credential.get("gamebase_access_token");
        if (StringUtils.isNullOrEmpty(providerName)) {
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(), GamebaseError.INVALID_PARAMETER,
                    "'providerName' is empty'"));
            return;
        }

        if (StringUtils.isNullOrEmpty(accessToken)) {
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(), GamebaseError.INVALID_PARAMETER,
                    "'accessToken' is empty"));
            return;
        }

        Logger.v("GamebaseAuth", "providerName: " + providerName);
        Logger.v("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        // Providers that AuthProviderManager does not support get an error pointing to a normal
        // login call instead.
        if (!authProviderManager.isSupported(providerName)) {
            StringBuilder sb = new StringBuilder();
            sb.append("This provider(").append(providerName).append(") does not support the loginForLastLoggedIn.\n");
            sb.append("Please call Gamebase.login(\"").append(providerName).append("\").");

            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(),
                    GamebaseError.AUTH_NOT_SUPPORTED_PROVIDER, sb.toString()));
            return;
        }

        // Replays the extra parameters and sub code that loginWithIdPCredential saved after the
        // last successful IdP login. A JSON error leaves the extras null.
        Map<String, Object> authExtraParams = null;
        try {
            authExtraParams = PreferencesUtil.getMap("authExtraParams");
        } catch (JSONException e) {
            Logger.d("GamebaseAuth", e.toString());
        }
        final String subCode = PreferencesUtil.getString("gamebase_sub_code", null);

        progressDialog.show(activity);

        // Sends both the in-memory access token and the credential's token. After a restart the
        // in-memory one is empty while the credential carries the token reloaded from preferences.
        authApi.tokenLogin(
                providerName,
                getAccessToken(),
                accessToken,
                subCode,
                authExtraParams,
                new LoginApi.TokenLoginCallback() {
                    @Override
                    public void onSuccess(AuthToken token) {
                        progressDialog.hide();

                        // Token login returns no third-IdP code, so the stored code is passed
                        // back. The stored code is not cleared.
                        onLoginSucceeded(providerName, token, getLastLoggedInIdpCode());
                        wrapped.onCallback(token, null);
                    }

                    @Override
                    public void onFailure(AuthToken token, GamebaseException exception, boolean shouldClearAuthToken, boolean shouldResetLastLoggedInProvider) {
                        progressDialog.hide();

                        // The server's response flags decide whether the failure clears the token
                        // and the last provider.
                        onLastLoggedInLoginFailed(
                                activity,
                                providerName,
                                token,
                                exception,
                                credential,
                                forceLoggedOut,
                                shouldClearAuthToken,
                                shouldResetLastLoggedInProvider,
                                wrapped
                        );
                    }
                }
        );
    }

    /**
     * @param activity      화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param configuration login API 호출 시 필요한 IdP 설정 값
     * @param credential    로그인에 필요한 추가 값들
     */
    private void loginWithIdPCredential(
            @NonNull final Activity activity,
            @NonNull final AuthProviderConfiguration configuration,
            @Nullable final AuthProviderCredential credential,
            @NonNull final GamebaseDataCallback<AuthToken> callback) {
        // The callback here is already wrapped by login or loginWithCredential, so calling it ends
        // the in-progress state.
        final String providerName = configuration.getProviderName();
        final String idpCode = configuration.getThirdIdPCode();
        // A provider without a third-IdP code erases any stored code before the request. An
        // earlier third-IdP login's code is therefore not kept with a new provider, even if this
        // login then fails.
        if (StringUtils.isNullOrEmpty(idpCode)) {
            clearLastLoggedInThirdIdPCode();
        }

        progressDialog.show(activity);

        authApi.idPLogin(configuration, credential, new LoginApi.IdPLoginCallback() {
            @Override
            public void onSuccess(AuthToken token) {
                progressDialog.hide();

                // Session state is updated before the extras are saved. Listeners therefore run
                // before the preferences used for later token logins are written.
                onLoginSucceeded(providerName, token, idpCode);
                try {
                    // Saving or removing the extras and sub code each time keeps the next
                    // loginForLastLoggedIn in step with this login's parameters.
                    if (credential.getExtraParams() != null) {
                        PreferencesUtil.putMap("authExtraParams", credential.getExtraParams());
                    } else {
                        PreferencesUtil.remove("authExtraParams");
                    }
                } catch (JSONException e) {
                    Logger.e("GamebaseAuth", e.toString());
                }
                if (credential.getSubCode() != null) {
                    PreferencesUtil.putString("gamebase_sub_code", credential.getSubCode());
                } else {
                    PreferencesUtil.remove("gamebase_sub_code");
                }
                callback.onCallback(token, null);
            }

            @Override
            public void onFailure(AuthToken token, GamebaseException exception) {
                progressDialog.hide();

                final int errorCode = exception.getCode();
                Logger.d("GamebaseAuth", "loginWithIdPCredential.onFail, exception.code=" + errorCode);
                // Network failures skip the token clearing and the IdP logout below, so a
                // connection drop does not end an existing session.
                if (errorCode == GamebaseError.SOCKET_ERROR || errorCode == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
                    // 이 오류들은 추가 처리 없이 그대로 전달합니다.
                    callback.onCallback(token, exception);
                    return;
                }

                // Example: a player logged in via provider A retries with B and the ignore flag
                // set. The token is kept, and B is logged out because it differs from A. If the
                // retry also used A, no logout happens and A's IdP session stays.
                if (canIgnoreLogin(credential)) {
                    // 이미 로그인 되어있는 계정은 토큰을 초기화하지 않음.

                    if (!Gamebase.getLastLoggedInProvider().equalsIgnoreCase(providerName)) {
                        // 이전 로그인 시도한 IdP 에 대한 로그아웃 시도
                        authProviderManager.logout(
                                activity,
                                providerName,
                                null
                        );
                    }
                } else {
                    // 토큰 초기화
                    clearAuthToken();

                    // 이전 로그인 시도한 IdP 에 대한 로그아웃 시도
                    authProviderManager.logout(
                            activity,
                            providerName,
                            null
                    );
                }

                // Ban handling runs after the cleanup above, so a banned player is already logged
                // out when the popup appears.
                if (exception.getCode() == GamebaseError.BANNED_MEMBER) {
                    // Banned user
                    handleBannedUser(activity, exception, callback);
                    return;
                }

                callback.onCallback(token, exception);
            }
        });
    }

    /**
     * 이미 로그인 되어 있는 계정이 다른 계정으로 로그인을 시도할 때 무시할 것인지 판단합니다.
     *
     * @param credential 로그인에 필요한 값들
     * @return 무시하면 예(true), 아니오(false)
     */
    private boolean canIgnoreLogin(@Nullable final AuthProviderCredential credential) {
        // Both conditions are required: a logged-in user and the ignore flag. With no user the
        // flag has no effect and a failure clears state as usual.
        return !StringUtils.isNullOrEmpty(Gamebase.getUserID()) && shouldIgnoreAlreadyLoggedIn(credential);
    }

    private boolean shouldIgnoreAlreadyLoggedIn(@Nullable final Map<String, Object> credential) {
        // The flag must be stored as a Boolean. Any other type fails the cast, and a null value
        // fails on unboxing.
        return credential != null
                && credential.containsKey("ignore_already_logged_in")
                && (boolean) credential.get("ignore_already_logged_in");
    }

    private boolean shouldIgnoreAlreadyLoggedIn(@Nullable final AuthProviderCredential credential) {
        // Same rule as the Map overload, applied to the credential object that
        // loginWithIdPCredential and onLastLoggedInLoginFailed receive.
        return credential != null
                && credential.containsKey("ignore_already_logged_in")
                && (boolean) credential.get("ignore_already_logged_in");
    }

    /**
     * @param configuration 매핑하려는 IdP 어센티케이션 프로바이더 설정 값
     * @param credential    매핑하려는 IdP 어센티케이션 프로바이더 인증에 필요한 값
     */
    private void addMappingInternal(
            @NonNull final Activity activity,
            @NonNull final String idpCode,
            @NonNull final String userId,
            @NonNull final String accessToken,
            @NonNull final AuthProviderConfiguration configuration,
            @NonNull final AuthProviderCredential credential,
            @NonNull final GamebaseDataCallback<AuthToken> callback) {
        // Both callers pass the provider name as idpCode, and it is used for logout. addingIdpCode
        // is the configuration's third-IdP code, which is handed to createMappingCallback for
        // storage on success.
        final String addingIdpCode = configuration.getThirdIdPCode();
        progressDialog.show(activity);

        // Built before the request so the success and failure branches both end in the same shared
        // handling.
        final MappingApi.MappingCallback internalCallback = createMappingCallback(idpCode, addingIdpCode, callback);

        mappingApi.addMapping(userId, accessToken, configuration, credential, new MappingApi.MappingCallback() {
            @Override
            public void onSuccess(AuthToken authToken) {
                progressDialog.hide();

                internalCallback.onSuccess(authToken);
            }

            @Override
            public void onFailure(AuthToken authToken, GamebaseException exception) {
                progressDialog.hide();

                // A failure with no exception skips the logout and notification steps and is
                // passed on as is.
                if (exception != null) {
                    final int errorCode = exception.getCode();
                    if (errorCode == GamebaseError.SOCKET_ERROR || errorCode == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
                        // 이 오류들은 추가 처리 없이 그대로 전달합니다.
                        internalCallback.onFailure(authToken, exception);
                        return;
                    }

                    // An account already mapped elsewhere keeps its IdP session. The logout is
                    // delayed until the next addMapping, through skipLogout.
                    if (errorCode == GamebaseError.AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER) {
                        // 로그아웃하지 않고, 다음 addMapping 때 로그아웃하도록 표시함.
                        setSkipLogout(true);
                    } else if (authProviderManager != null) {
                        // 이전 로그인 시도한 IdP 에 대한 로그아웃 시도
                        authProviderManager.logout(
                                activity,
                                idpCode,
                                null
                        );
                    }

                    // Runs for every non-network mapping failure after the cleanup, before the
                    // result goes back to the caller.
                    InvalidMemberNotifier.notifyIfInvalid(exception);
                }

                internalCallback.onFailure(authToken, exception);
            }
        });
    }

    /**
     * Same flow as addMappingInternal except for the request. Any non-network failure logs out of
     * the provider, because there is no skipLogout case here.
     */
    private void addMappingForciblyInternal(
            @NonNull final Activity activity,
            @NonNull final String idpCode,
            @NonNull final String userId,
            @NonNull final String accessToken,
            @NonNull final String forcingMappingKey,
            @NonNull final AuthProviderConfiguration configuration,
            @NonNull final AuthProviderCredential credential,
            @NonNull final GamebaseDataCallback<AuthToken> callback) {
        final String addingIdpCode = configuration.getThirdIdPCode();
        progressDialog.show(activity);

        final MappingApi.MappingCallback internalCallback = createMappingCallback(idpCode, addingIdpCode, callback);

        mappingApi.addMappingForcibly(userId, accessToken, forcingMappingKey, configuration, credential, new MappingApi.MappingCallback() {
            @Override
            public void onSuccess(AuthToken authToken) {
                progressDialog.hide();

                internalCallback.onSuccess(authToken);
            }

            @Override
            public void onFailure(AuthToken authToken, GamebaseException exception) {
                progressDialog.hide();

                if (exception != null) {
                    final int errorCode = exception.getCode();
                    if (errorCode == GamebaseError.SOCKET_ERROR || errorCode == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
                        // 이 오류들은 추가 처리 없이 그대로 전달합니다.
                        internalCallback.onFailure(authToken, exception);
                        return;
                    }

                    // 이전 로그인 시도한 IdP 에 대한 로그아웃 시도
                    if (authProviderManager != null) {
                        authProviderManager.logout(
                                activity,
                                idpCode,
                                null
                        );
                    }

                    InvalidMemberNotifier.notifyIfInvalid(exception);
                }

                internalCallback.onFailure(authToken, exception);
            }
        });
    }

    private void logoutFromProvider(
            @Nullable final Activity activity,
            @Nullable final Map<String, Object> credential,
            @Nullable final GamebaseCallback callback) {

        // With skip_idp_logout set to true, the callback gets no error at once. logout() then goes
        // on to the server logout without touching any provider.
        if (credential != null && credential.containsKey("skip_idp_logout") &&
                (boolean) credential.get("skip_idp_logout")) {
            // IdP 로그아웃만 건너뛰고 이후 처리는 계속 진행
            if (callback != null) {
                callback.onCallback(null);
            }
            return;
        }

        // Logs out of every provider the manager holds, not just the last one used.
        AuthProviderManagerKt.logoutAll(authProviderManager, activity, authProviderManager.getProviders(), callback);
    }

    private void withdrawFromProvider(@NonNull final Activity activity, @Nullable final GamebaseCallback callback) {
        // Like logoutFromProvider, but withdraws from every provider the manager holds.
        AuthProviderManagerKt.withdrawAll(authProviderManager, activity, authProviderManager.getProviders(), callback);
    }

    /**
     * Ends the local session after logout. The provider name stays in preferences, so a later
     * token login still knows which IdP to use.
     */
    private void clearSessionAndLogout(@Nullable final Activity activity) {
        clearAuthToken();

        // The dialog is only shown when an activity exists (see logout), so it is only hidden
        // under the same condition.
        if (activity != null) {
            progressDialog.hide();
        }

        // After clearAuthToken, authToken is the new empty token, so listeners receive a token
        // with no user.
        notifyAuthListeners(authToken, null);
    }

    private void resetAuthToken() {
        // Same local reset as clearSessionAndLogout, with no dialog handling. Withdrawal uses it.
        clearAuthToken();
        notifyAuthListeners(authToken, null);
    }

    /**
     * Only the mapping list is copied from the response. userId and access token of the current
     * session stay. This change does not pass through setAuthToken, so preferences are not
     * rewritten.
     */
    private void updateMappingAndLogout(
            @NonNull final Activity activity,
            @NonNull final String providerName,
            @NonNull final AuthToken newAuthToken) {
        getAuthToken().setAuthMappingList(newAuthToken.getAuthMappingList());
        authProviderManager.logout(
                activity,
                providerName,
                null
        );
    }

    /**
     * 마지막 로그인 IdP 가 guest 인 경우 로그인 성공 처리를 하고, 인증 토큰의 매핑 목록을 갱신한다.
     */
    private void onGuestLoginSucceeded(@NonNull String providerName, @NonNull AuthToken authToken, @Nullable String idpCode) {
        // Mapping onto a guest account adopts the returned token and records the mapped provider
        // as the new last provider. Example: last provider "guest", mapping "google" succeeds, and
        // "google" becomes the last provider. For any other last provider only the mapping list
        // changes.
        if (!StringUtils.isNullOrEmpty(lastLoggedInProvider) && lastLoggedInProvider.equalsIgnoreCase("guest")) {
            // Guest access token case
            onLoginSucceeded(providerName, authToken, idpCode);
        }
        // 매핑 리스트 업데이트
        getAuthToken().setAuthMappingList(authToken.getAuthMappingList());
    }

    /**
     * Passing a null idp code leaves any stored third-IdP code untouched, because
     * setLastLoggedInProvider only writes non-empty codes.
     */
    private void finishLogin(@NonNull String providerName, @NonNull AuthToken authToken) {
        setLastLoggedInProvider(providerName, null);
        setAuthToken(authToken);

        notifyAuthListeners(authToken, providerName);
    }

    /**
     * Failure path of token login. Network errors are returned untouched. Other errors may clear
     * state, then banned members go through the popup handling.
     */
    private void onLastLoggedInLoginFailed(
            Activity activity,
            String providerName,
            AuthToken token,
            GamebaseException exception, // provider or gamebase exception
            @Nullable AuthProviderCredential credential, // for ignore_already_logged_in
            boolean forceLoggedOut,
            boolean shouldClearAuthToken,
            boolean shouldResetLastLoggedInProvider,
            @NonNull GamebaseDataCallback<AuthToken> callback) {
        final int errorCode = exception.getCode();
        Logger.d("GamebaseAuth", "onLastLoggedInLoginFailed, exception.code=" + errorCode);

        if (errorCode == GamebaseError.SOCKET_ERROR || errorCode == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
            callback.onCallback(token, exception);
            return;
        }

        // A forced token login always applies the server's flags. A credential-driven token login
        // with the ignore flag, made while logged in, keeps the token, the provider and the IdP
        // session.
        if (forceLoggedOut || !canIgnoreLogin(credential)) {
            // ignore_already_logged_in 이 true 인 로그인 상태에서는 토큰과 IdP 를 그대로 둔다.
            Logger.d("GamebaseAuth", "shouldClearAuthToken: " + shouldClearAuthToken);
            if (shouldClearAuthToken) {
                Logger.d("GamebaseAuth", "Reset AuthToken to null.");
                clearAuthToken();
            }

            Logger.d("GamebaseAuth", "shouldResetLastLoggedInProvider: " + shouldResetLastLoggedInProvider);
            if (shouldResetLastLoggedInProvider) {
                Logger.d("GamebaseAuth", "Reset last logged in provider to null.");
                setLastLoggedInProvider(null, null);
            }

            Logger.d("GamebaseAuth", "Try to logout (" + providerName + ")");
            // The IdP logout runs on every failure that reaches this block, whatever the two reset
            // flags say.
            authProviderManager.logout(
                    activity,
                    providerName,
                    null
            );
        }

        if (errorCode == GamebaseError.BANNED_MEMBER) {
            // Banned user
            handleBannedUser(activity, exception, callback);
            return;
        }

        callback.onCallback(token, exception);
    }

    /**
     * Clears the third-IdP code first. setAuthToken(null) then installs an empty token and
     * persists its empty server token over the saved one.
     */
    private void clearAuthToken() {
        Logger.d("GamebaseAuth", "clearAuthToken()");
        clearLastLoggedInThirdIdPCode();
        setAuthToken(null);
    }

    private void clearLastLoggedInThirdIdPCode() {
        // Both the encrypted preference and the in-memory copy are cleared, so a later reload in
        // init() cannot bring the code back.
        PreferencesUtil.remove("auth_last_logged_in_third_idp_code");
        lastLoggedInIdpCode = null;
    }

    /**
     * @return 직전의 IdP 로그인 정보가 없으면 {@code null}을 반환
     */
    @Nullable
    private static String loadLastLoggedInProviderName() {
        Logger.d("GamebaseAuth", "loadLastLoggedInProviderName()");
        // Returns null on a first launch or when no provider has ever been saved.
        return PreferencesUtil.getString("auth_last_logged_in_provider", null);
    }

    /**
     * @return 직전의 Third IdP 정보가 없으면 {@code null}을 반환
     */
    @Nullable
    private static String loadLastLoggedInThirdIdPCode() {
        Logger.d("GamebaseAuth", "loadLastLoggedInThirdIdPCode()");
        // The third-IdP code is kept encrypted, unlike the provider name, which is stored as plain
        // text.
        return PreferencesUtil.getEncryptedString("auth_last_logged_in_third_idp_code", null);
    }

    /**
     * An empty or null idpCode keeps the previous code in both memory and preferences. The
     * provider name, however, is always overwritten.
     */
    private void setLastLoggedInProvider(String providerName, @Nullable String idpCode) {
        Logger.d("GamebaseAuth", "setLastLoggedInProvider(" + providerName + ", " + (idpCode == null ? "null" : idpCode) + ")");
        PreferencesUtil.putString("auth_last_logged_in_provider", providerName);

        if (!StringUtils.isNullOrEmpty(idpCode)) {
            PreferencesUtil.putEncryptedString("auth_last_logged_in_third_idp_code", idpCode);
            lastLoggedInIdpCode = idpCode;
        }
        lastLoggedInProvider = providerName;
    }

    /**
     * Creates an empty token lazily, so callers never have to check for null, even before init().
     */
    @NonNull
    private AuthToken getAuthToken() {
        if (authToken == null) {
            authToken = new AuthToken();
        }
        return authToken;
    }

    /**
     * A null argument becomes an empty token. The server token is always written, so clearing the
     * session also overwrites the saved one.
     */
    private void setAuthToken(@Nullable AuthToken token) {
        if (token != null) {
            authToken = token;
        } else {
            authToken = new AuthToken();
        }

        saveGamebaseToken(authToken.getGamebaseToken());
    }

    private static void saveGamebaseToken(AuthGamebaseToken token) {
        Logger.d("GamebaseAuth", "saveGamebaseToken()");
        // Stored as JSON under the key that loadGamebaseToken reads back.
        PreferencesUtil.putString("auth_gamebase_token", token.toJsonString());
    }

    @NonNull
    private static AuthGamebaseToken loadGamebaseToken() {
        Logger.d("GamebaseAuth", "loadGamebaseToken()");
        AuthGamebaseToken	token;
        String				json = PreferencesUtil.getString("auth_gamebase_token", null);

        // maskSecret only tells whether the saved JSON exists. Its content never reaches the log.
        Logger.i("GamebaseAuth", "Gamebase token from preference: " + maskSecret(json));
        if (!StringUtils.isNullOrEmpty(json)) {
            token = ValueObject.fromJson(json, AuthGamebaseToken.class);
        } else {
            token = new AuthGamebaseToken();
        }

        return token;
    }

    /**
     * startProcess and endProcess go through the synchronized setter, so the flag is read and
     * written under the instance lock.
     */
    private void startProcess() {
        this.setProcessing(true);
    }

    private void endProcess() {
        this.setProcessing(false);
    }

    /**
     * Synchronized on the instance, so the flag is seen consistently across the network callback
     * threads.
     */
    private synchronized boolean isProcessing() {
        return loginInProgress;
    }

    private synchronized void setProcessing(boolean processing) {
        this.loginInProgress = processing;
    }

    /**
     * Clears the in-progress flag before the caller's callback runs, so the callback may start a
     * new auth flow right away. It records the error, or null on success, for getBanInfo. A null
     * inner callback still gets this bookkeeping.
     */
    private <T> GamebaseDataCallback<T> wrapDataCallback(@Nullable final GamebaseDataCallback<T> callback) {
        return new GamebaseDataCallback<T>() {
            @Override
            public void onCallback(T data, GamebaseException exception) {
                endProcess();

                setLastException(exception);
                if (exception != null) {
                    Logger.w("GamebaseAuth", exception.toString());
                }

                if (callback != null) {
                    callback.onCallback(data, exception);
                }
            }
        };
    }

    /**
     * Same bookkeeping as wrapDataCallback for operations that return no data.
     */
    private GamebaseCallback wrapCallback(@Nullable final GamebaseCallback callback) {
        return new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) {
                endProcess();

                setLastException(exception);
                if (exception != null) {
                    Logger.w("GamebaseAuth", exception.toString());
                }

                if (callback != null) {
                    callback.onCallback(exception);
                }
            }
        };
    }

    /**
     * 로그에 토큰 값이 남지 않도록 가립니다.
     */
    private static String maskSecret(@Nullable String secret) {
        // Hides both value and length behind a fixed six-character mask. Null prints as "null", so
        // logs still show whether a token was present.
        return secret == null ? "null" : "******";
    }

    /**
     * Comes from preferences at init() or from the latest setLastLoggedInProvider. It can be null
     * before any login.
     */
    @Nullable
    public String getLastLoggedInProvider() {
        return this.lastLoggedInProvider;
    }

    @Nullable
    public String getLastLoggedInIdpCode() {
        return this.lastLoggedInIdpCode;
    }

    /**
     * Goes through getAuthToken, so it is safe to call before init() or after logout.
     */
    public String getUserId() {
        return getAuthToken().getUserId();
    }

    @Nullable
    public String getAccessToken() {
        return getAuthToken().getAccessToken();
    }

    public List<String> getAuthMappingInfoKeyList() {
        return getAuthToken().getAuthMappingInfoKeyList();
    }

    public String getProviderUserId(@NonNull String providerName) {
        // Returns null before init() has created the manager.
        return authProviderManager == null ? null : authProviderManager.getUserId(providerName);
    }

    /**
     * IdP 액세스 토큰을 반환합니다.
     *
     * @param providerName IdP 이름
     * @return 액세스 토큰, IdP 가 초기화되지 않았으면 {@code null}을 반환
     */
    public String getProviderAccessToken(@NonNull final String providerName) {
        return authProviderManager == null ? null : authProviderManager.getAccessToken(providerName);
    }

    public AuthProviderProfile getProviderProfile(@NonNull final String providerName) {
        // Like the other provider lookups, returns null until init() has created the manager.
        return authProviderManager == null ? null : authProviderManager.getProfile(providerName);
    }

    @Override
    public void onLaunchingInfoUpdate(@NonNull LaunchingInfo launchingInfo) {
        // Launching updates that arrive before init() are ignored. The later init() reads the
        // current launching info itself.
        if (authProviderManager == null) {
            return;
        }

        authProviderManager.onLaunchingInfoUpdate(launchingInfo);
    }

    // Auth API

    /**
     * 직전의 IdP 인증 정보를 사용하여 로그인 하고 액세스 토큰을 발급합니다.
     *
     * @param activity 화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param callback 로그인 결과를 받기 위해서 설정한 콜백
     * @see Gamebase
     */
    public void loginForLastLoggedIn(
            @NonNull final Activity activity,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Prefers the session's token. Example: after an app restart init() leaves an empty token,
        // so the access token saved in preferences by saveGamebaseToken is used.
        String providerName = getLastLoggedInProvider();
        String accessToken = getAccessToken();

        // 현재 accessToken 이 없으면 저장된 Gamebase 토큰에서 가져온다.
        if (StringUtils.isNullOrEmpty(accessToken)) {
            AuthGamebaseToken gamebaseToken = loadGamebaseToken();
            accessToken = gamebaseToken.getAccessToken();
        }

        Logger.i("GamebaseAuth", "providerName: " + providerName);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        // These early errors are wrapped so lastException is recorded even though no process was
        // started.
        if (StringUtils.isNullOrEmpty(providerName)) {
            GamebaseException exception = GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP);
            GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);
            wrapped.onCallback(null, exception);
            return;
        }

        if (StringUtils.isNullOrEmpty(accessToken)) {
            GamebaseException exception = GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO);
            GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);
            wrapped.onCallback(null, exception);
            return;
        }
        HashMap<String, Object> credential = new HashMap<>();
        credential.put("provider_name", providerName);
        credential.put("gamebase_access_token", accessToken);

        // forceLoggedOut is true, so a failure applies the server's reset flags whether or not the
        // player is already logged in.
        loginForLastLoggedIn(activity, new AuthProviderCredential(credential), true, callback);
    }

    /**
     * IdP 인증을 진행하고 Gamebase 에 로그인합니다.
     * <p>
     * {@code credential} 에 {@code ignore_already_logged_in} 값이 {@code true}이면
     * 이미 로그인된 상태에서도 로그인을 진행합니다.
     *
     * @param activity     화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param providerName 로그인 시도를 할 프로바이더 이름
     * @param credential   로그인할 때 필요한 값들
     * @param callback     로그인 결과를 받기 위해서 설정한 콜백
     * @see Gamebase
     */
    public void login(
            @NonNull final Activity activity,
            final String providerName,
            @Nullable final Map<String, Object> credential,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        // The already-logged-in check comes before the in-progress check. A logged-in player
        // without the ignore flag gets AUTH_IDP_LOGIN_FAILED, not the busy error.
        Logger.d("GamebaseAuth", "login(" + providerName + ")");

        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        if (isLoggedIn() && !shouldIgnoreAlreadyLoggedIn(credential)) {
            GamebaseException exception = GamebaseError.newErrorWithAppendMessage(
                    GamebaseAuth.class.getName(),
                    GamebaseError.AUTH_IDP_LOGIN_FAILED,
                    "You are already logged in."
            );
            wrapped.onCallback(null, exception);
            return;
        }

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        // The provider SDK login runs first. Its failure ends the flow through the wrapped
        // callback, before any server request is made.
        authProviderManager.login(
                activity,
                providerName,
                credential,
                (result, exception) -> {
                    if (exception != null) {
                        Logger.d("GamebaseAuth", "Login to provider " + providerName + " failed.");
                        wrapped.onCallback(null, exception);
                        return;
                    }

                    // Login success
                    final AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);
                    final Map<String, Object> providerData = result.toMap();

                    // The provider result does not carry the caller's ignore flag, so it is copied
                    // in. canIgnoreLogin in loginWithIdPCredential can then see it on failure.
                    if (shouldIgnoreAlreadyLoggedIn(credential)) {
                        providerData.put("ignore_already_logged_in", true);
                    }

                    loginWithIdPCredential(activity, authProviderConfiguration, new AuthProviderCredential(providerData), wrapped);
                }
        );
    }

    /**
     * 전달받은 IdP 인증 정보로 Gamebase 에 로그인합니다.
     * <p>
     * {@code credential} 에 {@code gamebase_access_token} 이 있으면 직전 로그인 정보로 로그인합니다.
     *
     * @param activity    화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param credential  에센티케이션 프로바이더 SDK로 받은 에센티케이션 정보
     * @param callback    로그인 결과를 받기 위해서 설정한 콜백
     */
    public void loginWithCredential(
            @NonNull final Activity activity,
            @NonNull final AuthProviderCredential credential,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        // The parameter is marked non-null, but a null credential is still reported as
        // INVALID_PARAMETER instead of failing later.
        if (credential == null) {
            Logger.w("GamebaseAuth", "login() failed : 'providerCredential' is null'");
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(), GamebaseError.INVALID_PARAMETER, "'providerCredential' is null"));
            return;
        }

        String provider = credential.getProviderName();
        if (StringUtils.isNullOrEmpty(provider)) {
            Logger.w("GamebaseAuth", "login() failed : 'providerName' is not exist'");
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(), GamebaseError.INVALID_PARAMETER, "'providerName' is empty'"));
            return;
        }

        Logger.d("GamebaseAuth", "login(" + provider + ")");

        if (isLoggedIn() && !shouldIgnoreAlreadyLoggedIn(credential)) {
            GamebaseException exception = GamebaseError.newErrorWithAppendMessage(
                    GamebaseAuth.class.getName(),
                    GamebaseError.AUTH_IDP_LOGIN_FAILED,
                    "You are already logged in."
            );
            wrapped.onCallback(null, exception);
            return;
        }

        // A credential carrying a server access token goes down the token-login path instead. The
        // raw callback is passed, because that method wraps it and does its own in-progress check.
        if (credential.containsKey("gamebase_access_token")) {
            loginForLastLoggedIn(activity, credential, false, callback);
            return;
        }

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(provider);
        // An unknown provider name ends the flow with an invalid-IdP-info error carrying the name.
        // The wrapped callback clears the flag set just above.
        if (authProviderConfiguration == null) {
            Logger.d("GamebaseAuth", "Invalid provider initSettings");
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    GamebaseAuth.class.getName(),
                    GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO,
                    provider
            ));
            return;
        }

        // Unlike login, no provider SDK login runs here: the given credential goes straight to the
        // server.
        loginWithIdPCredential(activity, authProviderConfiguration, credential, wrapped);
    }

    /**
     * IdP 로그아웃과 함께 Gamebase 로그아웃 API 를 호출합니다.
     * <p>
     * {@code skip_expire_gamebase_token} 값이 {@code true}이면 API 호출 없이 세션만 정리하고,
     * {@code skip_idp_logout} 값이 {@code true}이면 IdP 로그아웃을 건너뜁니다.
     *
     * @param activity 현재 Foreground 에 있는 액티비티
     * @param credential 로그아웃에 전달할 파라미터
     * @param callback 로그아웃 결과값을 받기 위해 설정하는 콜백
     */
    public void logout(
            @Nullable final Activity activity,
            @Nullable final Map<String, Object> credential,
            @Nullable GamebaseCallback callback) {
        Logger.d("GamebaseAuth", "logout()");

        final GamebaseCallback wrapped = wrapCallback(callback);

        // Without a logged-in user nothing is cleared, and no server or provider call is made.
        if (!isLoggedIn()) {
            wrapped.onCallback(GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No login user
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.i("GamebaseAuth", "userId: " + userId);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));
        ArgumentChecker.checkNotNull(userId, "userId");
        ArgumentChecker.checkNotNull(accessToken, "accessToken");

        // With skip_expire_gamebase_token set to true, only the local session ends. No IdP logout
        // or server logout happens.
        if (credential != null && credential.containsKey("skip_expire_gamebase_token") &&
                (boolean) credential.get("skip_expire_gamebase_token")) {
            clearSessionAndLogout(activity);

            wrapped.onCallback(null);
            return;
        }

        // The activity is nullable here, so the dialog is skipped when there is none to show it
        // on.
        if (activity != null) {
            progressDialog.show(activity);
        }

        // Order: IdP logout for every provider, then server logout, then local cleanup. The IdP
        // result is ignored, and a server failure is only logged. The caller therefore always gets
        // success once the server answers.
        logoutFromProvider(
                activity,
                credential,
                e -> logoutApi.logout(userId, accessToken, exception -> {
                    if (!Gamebase.isSuccess(exception)) {
                        Logger.w("GamebaseAuth", exception.toString());
                    }

                    clearSessionAndLogout(activity);

                    wrapped.onCallback(null);
                })
        );
    }

    /**
     * Gamebase 회원 탈퇴 API 를 호출하고, 성공하면 IdP 탈퇴 처리를 시도합니다.
     *
     * @param activity 현재 Foreground 에 있는 액티비티
     * @param callback 회원 탈퇴 결과값을 받기 위해 설정하는 콜백
     */
    public void withdraw(@NonNull final Activity activity, @Nullable GamebaseCallback callback) {
        // The server withdrawal comes first. Local state and providers are only touched after it
        // succeeds.
        Logger.d("GamebaseAuth", "withdraw()");

        final GamebaseCallback wrapped = wrapCallback(callback);

        if (!isLoggedIn()) {
            wrapped.onCallback(GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No login user
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.i("GamebaseAuth", "userId: " + userId);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));
        ArgumentChecker.checkNotNull(userId, "userId");
        ArgumentChecker.checkNotNull(accessToken, "accessToken");

        progressDialog.show(activity);

        withdrawalApi.withdraw(userId, accessToken, exception -> {
            progressDialog.hide();

            // On failure the session stays intact. The member notifier runs after the caller has
            // been told.
            if (!Gamebase.isSuccess(exception)) {
                wrapped.onCallback(exception);
                InvalidMemberNotifier.notifyIfInvalid(exception);
                return;
            }

            // The token is cleared and listeners notified before provider withdrawal. The
            // withdrawal result is ignored, and the caller always gets success.
            resetAuthToken();
            withdrawFromProvider(activity, e -> wrapped.onCallback(null));
        });
    }

    /**
     * IdP 인증을 진행하고 현재 Gamebase 계정에 매핑을 추가합니다.
     *
     * @param activity     화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param providerName 매핑할 IdP 이름
     * @param credential   매핑할 provider 계정 정보가 포함된다.
     * @param callback     매핑 결과값을 받기 위해 설정하는 콜백
     * @see #isSkipLogout()
     */
    public void addMapping(
            @NonNull final Activity activity,
            @NonNull final String providerName,
            @Nullable final Map<String, Object> credential,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        Logger.d("GamebaseAuth", "addMapping(" + providerName + ")");

        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        ArgumentChecker.checkNotNull(userId, "userId");
        ArgumentChecker.checkNotNull(accessToken, "accessToken");

        Logger.v("GamebaseAuth", "userId: " + (userId != null ? userId : "null"));
        Logger.v("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        if (isProcessing()) {
            Logger.w("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        // Wrapped in a Runnable so a pending skipLogout can first log the provider out and then
        // start the provider login from the logout callback.
        final Runnable runnable = () -> authProviderManager.login(activity, providerName, credential, (providerCredential, exception) -> {
            if (exception != null) {
                Logger.d("GamebaseAuth", "Login to provider " + providerName + " failed.");
                wrapped.onCallback(null, exception);
                return;
            }

            // Login success
            AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);

            addMappingInternal(activity, providerName, userId, accessToken, authProviderConfiguration, providerCredential, wrapped);
        });

        // A pending skipLogout is consumed here. The provider is logged out first unless it is the
        // last logged-in provider.
        if (isSkipLogout()) {
            setSkipLogout(false);

            // The comparison ignores case. A null last provider never matches, so the provider is
            // logged out first. The active login IdP is never logged out here.
            if (!providerName.equalsIgnoreCase(Gamebase.getLastLoggedInProvider())) {
                authProviderManager.logout(activity, providerName, e -> runnable.run());
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * 전달받은 IdP 인증 정보로 현재 Gamebase 계정에 매핑을 추가합니다.
     *
     * @param activity   화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param credential 매핑할 provider 계정 정보가 포함된다.
     * @param callback   매핑 결과값을 받기 위해 설정하는 콜백
     */
    public void addMappingWithCredential(
            @NonNull final Activity activity,
            @NonNull final AuthProviderCredential credential,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        // No provider SDK login and no skipLogout handling: the credential goes straight to the
        // mapping request. The configuration is looked up before the busy check and passed on even
        // if null.
        final String providerName = credential.getProviderName();
        Logger.d("GamebaseAuth", "addMapping with IdP Credential(" + providerName + ")");

        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        ArgumentChecker.checkNotNull(userId, "userId");
        ArgumentChecker.checkNotNull(accessToken, "accessToken");

        Logger.v("GamebaseAuth", "userId: " + (userId != null ? userId : "null"));
        Logger.v("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        addMappingInternal(activity, providerName, userId, accessToken, authProviderConfiguration, credential, wrapped);
    }

    /**
     * 현재 로그인된 계정과 매핑되어 있는 IdP 계정 정보를 제거합니다.
     * <p>
     * 성공하면 매핑 목록을 갱신하고 해당 IdP 에서 로그아웃합니다.
     *
     * @param activity 현재 포그라운드에 있는 액티비티
     * @param idpCode  매핑을 제거할 IdP
     * @param callback 매핑 제거 결과값을 받기 위해 설정하는 콜백
     */
    public void removeMapping(@NonNull final Activity activity, final String idpCode, @Nullable GamebaseCallback callback) {
        // Returns NOT_LOGGED_IN without any request when no user is logged in.
        Logger.d("GamebaseAuth", "removeMapping(" + idpCode + ")");

        final GamebaseCallback wrapped = wrapCallback(callback);

        if (!isLoggedIn()) {
            wrapped.onCallback(GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        final String lastLoggedInProvider = getLastLoggedInProvider();
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.i("GamebaseAuth", "lastLoggedInProvider: " + lastLoggedInProvider);
        Logger.i("GamebaseAuth", "userId: " + userId);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));
        ArgumentChecker.checkNotNull(userId, "userId");
        ArgumentChecker.checkNotNull(accessToken, "accessToken");

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        progressDialog.show(activity);

        mappingApi.removeMapping(idpCode, userId, accessToken, new MappingApi.RemoveMappingCallback() {
            @Override
            public void onSuccess(AuthToken authToken) {
                progressDialog.hide();

                // On success the mapping list is refreshed from the response, then the removed IdP
                // is logged out using idpCode as the provider name.
                updateMappingAndLogout(activity, idpCode, authToken);
                wrapped.onCallback(null);
            }

            @Override
            public void onFailure(AuthToken authToken, GamebaseException exception) {
                progressDialog.hide();

                // Failure changes no local state and performs no IdP logout.
                wrapped.onCallback(exception);
            }
        });
    }

    /**
     * IdP 인증을 진행하고 Forcing Mapping 키로 현재 Gamebase 계정에 강제로 매핑을 추가합니다.
     *
     * @param activity        화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param providerName    매핑할 IdP 이름
     * @param forcingTicketID 강제 매핑에 사용할 키
     * @param credential      매핑할 provider 계정 정보 페이로드
     * @param callback        매핑 결과값을 받기 위해 설정하는 콜백
     */
    public void addMappingForcibly(
            @NonNull final Activity activity,
            @NonNull final String providerName,
            @NonNull final String forcingTicketID,
            @Nullable final Map<String, Object> credential,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);
        Logger.d("GamebaseAuth", "addMappingForcibly with IdP Login(" + providerName + ")");
        Logger.i("GamebaseAuth", "forcingMappingKey: " + forcingTicketID);
        Logger.i("GamebaseAuth", "additionalProviderInfo: " + credential);

        // The userId and token are read before the login check. When logged out they are unused,
        // because the check returns first.
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.i("GamebaseAuth", "userId: " + userId);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        Runnable runnable = () -> authProviderManager.login(activity, providerName, credential, (providerCredential, exception) -> {
            if (exception != null) {
                Logger.d("GamebaseAuth", "Login to provider " + providerName + " failed.");
                wrapped.onCallback(null, exception);
                return;
            }

            // Login success
            AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);
            Logger.v("GamebaseAuth", "authProviderConfiguration: " + authProviderConfiguration);

            addMappingForciblyInternal(activity, providerName, userId, accessToken, forcingTicketID, authProviderConfiguration, providerCredential, wrapped);
        });

        // Same skipLogout consumption as addMapping: the provider is logged out first unless it is
        // the last logged-in one.
        if (isSkipLogout()) {
            setSkipLogout(false);

            if (!providerName.equalsIgnoreCase(Gamebase.getLastLoggedInProvider())) {
                authProviderManager.logout(activity, providerName, e -> runnable.run());
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    /**
     * 전달받은 IdP 인증 정보와 Forcing Mapping 키로 현재 Gamebase 계정에 강제로 매핑을 추가합니다.
     *
     * @param activity        화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param credential      매핑할 provider 계정 정보 페이로드
     * @param forcingTicketID 강제 매핑에 사용할 키
     * @param callback        매핑 결과값을 받기 위해 설정하는 콜백
     */
    public void addMappingForcibly(
            @NonNull final Activity activity,
            @NonNull AuthProviderCredential credential,
            @NonNull final String forcingTicketID,
            @Nullable GamebaseDataCallback<AuthToken> callback) {
        // Credential form: skips the provider SDK login and any pending skipLogout. It goes
        // straight to the forced mapping request.
        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);
        String providerName = credential.getProviderName();
        Logger.d("GamebaseAuth", "addMappingForcibly with IdP Credential(" + providerName + ")");
        Logger.i("GamebaseAuth", "forcingMappingKey: " + forcingTicketID);

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.i("GamebaseAuth", "userId: " + userId);
        Logger.i("GamebaseAuth", "accessToken: " + maskSecret(accessToken));

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous login process is not finished. Try to login after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);
        Logger.v("GamebaseAuth", "authProviderConfiguration: " + authProviderConfiguration);

        addMappingForciblyInternal(activity, providerName, userId, accessToken, forcingTicketID, authProviderConfiguration, credential, wrapped);
    }

    /**
     * {@link ForcingMappingTicket} 으로 현재 Gamebase 계정에 강제로 매핑을 추가합니다.
     * <p>
     * 티켓에 담긴 IdP 코드로 IdP 설정을 찾아 매핑 API 를 호출합니다.
     *
     * @param activity             화면에 다이얼로그를 띄우기 위해서 현재 활성화된 액티비티 레퍼런스
     * @param forcingMappingTicket 강제 매핑 티켓
     * @param callback             매핑 결과값을 받기 위해 설정하는 콜백
     */
    public void addMappingForcibly(
            @NonNull final Activity activity,
            @NonNull final ForcingMappingTicket forcingMappingTicket,
            @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // Login is checked before the ticket. A null ticket while logged out is therefore reported
        // as NOT_LOGGED_IN.
        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);
        Logger.d("GamebaseAuth", "addMappingForcibly with ForcingMappingTicket");

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }
        final String currentUserId = getAuthToken().getUserId();
        final String currentUserAccessToken = getAccessToken();
        Logger.v("GamebaseAuth", "currentUserId: " + currentUserId);
        Logger.v("GamebaseAuth", "currentUserAccessToken: " + maskSecret(currentUserAccessToken));

        if (forcingMappingTicket == null) {
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(GamebaseAuth.class.getName(), GamebaseError.INVALID_PARAMETER, "forcingMappingTicket is null!"));
            return;
        }
        // The ticket's IdP code is used as the configuration key and, in createMappingCallback, as
        // the provider name.
        final String providerName = forcingMappingTicket.idPCode; // Third IdP code

        Logger.v("GamebaseAuth", "providerName: " + providerName);
        Logger.v("GamebaseAuth", "forcingMappingTicket: " + forcingMappingTicket);

        if (isProcessing()) {
            Logger.e("GamebaseAuth", "Previous process is not finished. Try after that previous one is finished.");
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR));
            return;
        }

        startProcess();

        AuthProviderConfiguration authProviderConfiguration = authProviderManager.getConfiguration(providerName);
        Logger.v("GamebaseAuth", "authProviderConfiguration: " + authProviderConfiguration);
        final String idpCode = authProviderConfiguration.getThirdIdPCode();

        progressDialog.show(activity);

        MappingApi.MappingCallback internalCallback = createMappingCallback(providerName, idpCode, wrapped);

        // Unlike the other forced-mapping paths, failure here triggers no IdP logout and no member
        // notification. The error is forwarded only after the dialog is hidden.
        mappingApi.addMappingForcibly(currentUserId, currentUserAccessToken, forcingMappingTicket, new MappingApi.MappingCallback() {
            @Override
            public void onSuccess(AuthToken authToken) {
                progressDialog.hide();
                internalCallback.onSuccess(authToken);
            }

            @Override
            public void onFailure(AuthToken authToken, GamebaseException exception) {
                progressDialog.hide();
                internalCallback.onFailure(authToken, exception);
            }
        });
    }

    /**
     * On success, onGuestLoginSucceeded updates the session before the caller's callback. On
     * failure the error is logged and forwarded without changing local state.
     */
    private MappingApi.MappingCallback createMappingCallback(
            @NonNull final String providerName,
            @Nullable final String idpCode,
            @NonNull final GamebaseDataCallback<AuthToken> callback) {
        return new MappingApi.MappingCallback() {
            @Override
            public void onSuccess(AuthToken token) {
                onGuestLoginSucceeded(providerName, token, idpCode);
                callback.onCallback(token, null);
            }

            @Override
            public void onFailure(AuthToken token, GamebaseException exception) {
                int errorCode = exception.getCode();
                Logger.d("GamebaseAuth", "on AddMappingWithIdPCredential, exception.code=" + errorCode);
                callback.onCallback(token, exception);
            }
        };
    }

    /**
     * 계정 전환 컨피그 조회
     *
     * @param callback 계정 전환에 필요한 컨피그 정리한 TransferAccountInfo
     */
    public void queryTransferAccount(@NonNull final GamebaseDataCallback<TransferAccountInfo> callback) {
        // A read-only query: it neither starts the in-progress flag nor shows the dialog. The
        // wrapped callback still records lastException.
        final GamebaseDataCallback<TransferAccountInfo> wrapped = wrapDataCallback(callback);
        Logger.d("GamebaseAuth", "queryTransferAccount()");

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();

        transferAccountApi.queryTransferAccount(userId, accessToken, new TransferAccountApi.QueryCallback() {
            @Override
            public void onSuccess(TransferAccountInfo transferAccountInfo) {
                wrapped.onCallback(transferAccountInfo, null);
            }

            @Override
            public void onFailure(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
                Logger.d("GamebaseAuth", exception.toString());
                wrapped.onCallback(transferAccountInfo, exception);
            }
        });
    }

    /**
     * 계정 전환 정보 발급 ({@link TransferAccountApi.IssueCallback} 콜백 사용)
     *
     * @param callback 계정 전환에 필요한 컨피그 정리한 TransferAccountInfo
     */
    public void issueTransferAccount(@NonNull final GamebaseDataCallback<TransferAccountInfo> callback) {
        final GamebaseDataCallback<TransferAccountInfo> wrapped = wrapDataCallback(callback);
        Logger.d("GamebaseAuth", "issueTransferAccount()");

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        // Uses the current session's userId and token, which the login check above guarantees to
        // exist.
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();

        // Same flow as queryTransferAccount, but for the issue API.
        transferAccountApi.issueTransferAccount(userId, accessToken, new TransferAccountApi.IssueCallback() {
            @Override
            public void onSuccess(TransferAccountInfo transferAccountInfo) {
                wrapped.onCallback(transferAccountInfo, null);
            }

            @Override
            public void onFailure(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
                Logger.d("GamebaseAuth", exception.toString());
                wrapped.onCallback(transferAccountInfo, exception);
            }
        });
    }

    /**
     * 계정 전환 정보 갱신
     *
     * @param configuration 갱신에 사용할 TransferAccountRenewConfiguration
     * @param callback      갱신된 TransferAccountInfo 를 받을 콜백
     */
    public void renewTransferAccount(@NonNull final TransferAccountRenewConfiguration configuration,
                              @NonNull final GamebaseDataCallback<TransferAccountInfo> callback) {
        // No login check runs before this call, unlike query and issue. The current token's values
        // are sent as they are.
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();
        Logger.d("GamebaseAuth", "renewTransferAccount()");

        final GamebaseDataCallback<TransferAccountInfo> wrapped = wrapDataCallback(callback);

        transferAccountApi.renewTransferAccount(userId, accessToken, configuration, new TransferAccountApi.RenewCallback() {
            @Override
            public void onSuccess(TransferAccountInfo transferAccountInfo) {
                wrapped.onCallback(transferAccountInfo, null);
            }

            @Override
            public void onFailure(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
                Logger.d("GamebaseAuth", exception.toString());
                wrapped.onCallback(transferAccountInfo, exception);
            }
        });
    }

    /**
     * {@code guest} IdP 정보로 계정 전환을 진행합니다.
     * <p>
     * guest 가 아닌 IdP 로 로그인된 상태에서는 실패합니다.
     *
     * @param accountId       계정 전환에 필요한 값
     * @param accountPassword 계정 전환에 필요한 값
     * @param callback        계정 전환 결과를 받을 콜백
     */
    public void transferAccountWithIdPLogin(@NonNull final String accountId, @NonNull final String accountPassword,
                                     @NonNull final GamebaseDataCallback<AuthToken> callback) {
        // Allowed when logged out or when the current provider is guest. Any other logged-in
        // provider gets NOT_GUEST_OR_HAS_OTHERS, with that provider's name appended.
        Logger.d("GamebaseAuth", "transferAccountWithIdPLogin()");
        final GamebaseDataCallback<AuthToken> wrapped = wrapDataCallback(callback);

        if (isLoggedIn() && !getLastLoggedInProvider().equalsIgnoreCase("guest")) {
            GamebaseException exception = GamebaseError.newErrorWithAppendMessage(
                    GamebaseAuth.class.getName(),
                    GamebaseError.NOT_GUEST_OR_HAS_OTHERS,
                    getLastLoggedInProvider()
            );
            Logger.w("GamebaseAuth", exception.getMessage());
            wrapped.onCallback(null, exception);
            return;
        }

        AuthProviderConfiguration guestAuthProviderConfiguration = authProviderManager.getConfiguration("guest");

        // The session token is read only when logged in. The guest IdP credential is built from
        // AuthProviderManager's guest token either way.
        String accessToken = isLoggedIn() ? getAccessToken() : null;
        Logger.i("GamebaseAuth", "access token: " + maskSecret(accessToken));
        final String guestIdPAccessToken = AuthProviderManager.getGuestAccessToken();
        Logger.i("GamebaseAuth", "Guest IdP access token: " + maskSecret(guestIdPAccessToken));
        AuthProviderCredential guestIdPCredential = new AuthProviderCredential("guest", guestIdPAccessToken, null);

        if (guestAuthProviderConfiguration == null) {
            Logger.d("GamebaseAuth", "Invalid provider initSettings");
            wrapped.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    GamebaseAuth.class.getName(),
                    GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO,
                    "guest"
            ));
            return;
        }

        transferAccountApi.transferAccount(accountId, accountPassword, guestAuthProviderConfiguration, guestIdPCredential, new TransferAccountApi.TransferCallback() {
            @Override
            public void onSuccess(AuthToken token) {
                // A successful transfer becomes a guest login: "guest" is recorded as the last
                // provider, the returned token is stored, and listeners are notified.
                finishLogin("guest", token);

                wrapped.onCallback(token, null);
            }

            @Override
            public void onFailure(AuthToken authToken, GamebaseException exception) {
                // A response timeout also disconnects the shared NetworkManager before the error
                // is passed on.
                if (exception.getCode() == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
                    NetworkManager.getInstance().disconnect();
                }

                Logger.d("GamebaseAuth", exception.toString());
                wrapped.onCallback(authToken, exception);
            }
        });
    }

    /**
     * 현재 유저의 임시 탈퇴 신청 메소드
     *
     * @param callback 임시 탈퇴 신청 결과값
     * @see TemporaryWithdrawalInfo
     */
    public void requestTemporaryWithdrawal(@NonNull final GamebaseDataCallback<TemporaryWithdrawalInfo> callback) {
        final GamebaseDataCallback<TemporaryWithdrawalInfo> wrapped = wrapDataCallback(callback);
        Logger.d("GamebaseAuth", "requestTemporaryWithdrawal()");

        if (!isLoggedIn()) {
            wrapped.onCallback(null, GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return; // No user logged in
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();

        // Success leaves the session untouched and returns the withdrawal info. On failure null is
        // returned instead of any info the API supplied.
        temporaryWithdrawalApi.requestTemporaryWithdrawal(userId, accessToken, (temporaryWithdrawalInfo, exception) -> {
            if (Gamebase.isSuccess(exception)) {
                Logger.v("GamebaseAuth", "requestTemporaryWithdrawal succeeded");
                wrapped.onCallback(temporaryWithdrawalInfo, null);
            } else {
                Logger.w("GamebaseAuth", "requestTemporaryWithdrawal failed : " + exception.toString());
                wrapped.onCallback(null, exception);
            }
        });
    }

    /**
     * 현재 유저의 임시 탈퇴 신청을 취소하는 메소드
     *
     * @param callback 임시 탈퇴 신청 취소 결과값
     */
    public void cancelTemporaryWithdrawal(@NonNull final GamebaseCallback callback) {
        final GamebaseCallback wrapped = wrapCallback(callback);
        Logger.d("GamebaseAuth", "cancelTemporaryWithdrawal()");

        if (!isLoggedIn()) {
            wrapped.onCallback(GamebaseError.newError(GamebaseAuth.class.getName(), GamebaseError.NOT_LOGGED_IN));
            return;
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAccessToken();

        // Like the request, cancellation does not change the token or the last provider.
        temporaryWithdrawalApi.cancelTemporaryWithdrawal(userId, accessToken, exception -> {
            if (Gamebase.isSuccess(exception)) {
                Logger.v("GamebaseAuth", "cancelTemporaryWithdrawal succeeded");
                wrapped.onCallback(null);
            } else {
                Logger.w("GamebaseAuth", "cancelTemporaryWithdrawal failed : " + exception.toString());
                wrapped.onCallback(exception);
            }
        });
    }

    /**
     * Forwards activity results to the provider manager, for IdP SDK sign-in, and to the ban
     * popup. Each is skipped when it does not exist yet.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (authProviderManager != null) {
            authProviderManager.onActivityResult(requestCode, resultCode, data);
        }

        if (banDialog != null) {
            banDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only listeners that are AuthTokenObserver instances receive token updates (see
     * dispatchAuthListeners).
     */
    public void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public void removeAuthListener(AuthListener listener) {
        authListeners.remove(listener);
    }

    public void clearAuthListeners() {
        authListeners.clear();
    }

    /**
     * Private so instances only come from InstanceHolder. The ban popup is the one dependency
     * created here, and everything else waits for init().
     */
    private GamebaseAuth() {
        banDialog = new BanPopup();
    }

    private static class InstanceHolder {
        /**
         * Created on first getInstance() call, because the holder class is loaded lazily.
         */
        private static final GamebaseAuth instance = new GamebaseAuth();
    }
}
