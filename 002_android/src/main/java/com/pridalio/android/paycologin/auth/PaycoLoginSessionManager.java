/*
 * Drives sign-in and sign-up for the host app. It first hands off to an external auth app through
 * an explicit intent when one is registered for the action, and otherwise opens a web view screen.
 * Results come back through onActivityResult, which sorts them by request code and result code;
 * for one-time-code results it exchanges the code for tokens over MemberApi, sometimes after a
 * terms agreement round trip. Each handled outcome ends in a doPostActions helper that calls
 * onLogin, onFail or onCancel on the listener held in paycoLoginSessionStatusCallback, so login or
 * join must have stored that listener before a result arrives. Tokens live in the shared login
 * instance, and a cached third-party flag in ServiceProviderPreference sets the is3rdParty
 * argument of the token call.
 */
package com.pridalio.android.paycologin.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.paycologin.OnLoginListener;
import com.pridalio.android.paycologin.OnLogoutListener;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.PaycoLoginExtraResult;
import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.api.MemberApi;
import com.pridalio.android.paycologin.api.task.MemberProfileTask;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.model.provider.ThirdPartyInfo;
import com.pridalio.android.paycologin.model.user.ProvisionTokenInfo;
import com.pridalio.android.paycologin.model.user.Token;
import com.pridalio.android.paycologin.model.user.TokenResponse;
import com.pridalio.android.paycologin.preference.ServiceProviderPreference;
import com.pridalio.android.paycologin.util.AidUtils;
import com.pridalio.android.paycologin.util.AppInfoUtils;
import com.pridalio.android.paycologin.util.AuthLocaleUtils;
import com.pridalio.android.paycologin.util.JsonUtils;
import com.pridalio.android.paycologin.util.PaycoLoginLoggerUtils;
import com.pridalio.android.paycologin.util.PaycoLoginUtils;
import com.pridalio.android.paycologin.util.ProgressDialogHelper;
import com.pridalio.android.paycologin.util.StringUtils;
import com.cynovio.android.util.UiThreadHelper;
import com.pridalio.android.paycologin.widget.PaycoLoginAlertDialogBuilder;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Keeps no state beyond the callback holder and reads all configuration from static
 * PaycoLoginConfig getters, so one instance serves any number of attempts, each login or join
 * replacing the stored listener.
 */
public class PaycoLoginSessionManager {
    private static final String TAG = PaycoLoginSessionManager.class.getSimpleName();
    /**
     * Extra key read from an ENV_MATCH_FAIL result intent; its value fills the second placeholder
     * of the mismatch alert.
     */
    private static final String PAYCO_ID_ENV_TYPE_KEY = "paycoIdEnvType";
    /**
     * Extra key under which the local environment type name is sent in both the login and the join
     * intent.
     */
    private static final String PAYCO_LOGIN_ENV_TYPE_KEY = "paycoLoginEnvType";

    /**
     * Public and shared across the whole flow: login and join write the login listener here and
     * every post-action helper reads it, so it must be set before any result is handled.
     */
    public PaycoLoginSessionStatusCallback paycoLoginSessionStatusCallback = new PaycoLoginSessionStatusCallback();

    /**
     * Starts sign-in. If an activity is registered for the AUTH_LOGIN action, it is sent the
     * client identity, language and environment, and its result comes back under the ONETIME
     * request code. Otherwise, or if building or launching the intent throws, the web view login
     * opens instead.
     */
    public void login(final Activity activity, OnLoginListener onLoginListener) {
        initCheckParams(activity, onLoginListener);

        // Stored before launching so the result handlers can reach it later; a second call
        // replaces any earlier listener.
        paycoLoginSessionStatusCallback.onLoginListener = onLoginListener;

        try {
            // Launching only when a matching intent filter exists avoids starting an intent no
            // installed app would receive.
            if (AppInfoUtils.isExistIntentFilter(activity, "com.nhnent.payapp.action.AUTH_LOGIN")) {
                Intent intent = new Intent();
                // The client id, package name and app name are expected back in the result intent,
                // where the eight-argument getTokenByOnetimeCode compares them with local config;
                // a mismatch fails the login.
                intent.putExtra("serviceProviderCode", PaycoLoginConfig.getServiceProviderCode());
                intent.putExtra("clientId", PaycoLoginConfig.getClientId());
                intent.putExtra("clientPackageName", AppInfoUtils.getCurrentAppPackageName());
                intent.putExtra("appName", PaycoLoginConfig.getAppName());
                intent.putExtra("paycoLoginSdkVersion", "1.5.9");

                intent.putExtra("langCode", PaycoLoginConfig.getLangType().getCode());

                intent.putExtra(PAYCO_LOGIN_ENV_TYPE_KEY, PaycoLoginConfig.getEnvType().name());

                // Setting the package makes the intent explicit, so only that package can receive
                // these client details.
                intent.setPackage("com.nhnent.payapp");
                intent.setAction("com.nhnent.payapp.action.AUTH_LOGIN");
                // REORDER_TO_FRONT brings an already running instance of the target activity
                // forward instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The ONETIME request code routes the result to the one-time-code branch of
                // onActivityResult, where success yields a code to exchange for tokens.
                activity.startActivityForResult(intent, AuthCallbackRequestCodeOffset.ONETIME.toRequestCode());
                return;
            }
        } catch (Exception e) {
            // A failure here is only logged; control falls through to the web view so the user
            // still gets a login screen.
            Logger.e(TAG, e.getMessage(), e);
        }

        PaycoLoginNavigator.goWebViewLogin(activity);
    }

    /**
     * Same hand-off as login, but for sign-up: the AUTH_JOIN action, the JOIN request code, and
     * the web view join screen as fallback.
     */
    public void join(final Activity activity, OnLoginListener onLoginListener) {
        initCheckParams(activity, onLoginListener);

        paycoLoginSessionStatusCallback.onLoginListener = onLoginListener;

        try {
            if (AppInfoUtils.isExistIntentFilter(activity, "com.nhnent.payapp.action.AUTH_JOIN")) {
                Intent intent = new Intent();
                intent.putExtra("serviceProviderCode", PaycoLoginConfig.getServiceProviderCode());
                intent.putExtra("clientId", PaycoLoginConfig.getClientId());
                intent.putExtra("clientPackageName", AppInfoUtils.getCurrentAppPackageName());
                intent.putExtra("appName", PaycoLoginConfig.getAppName());
                intent.putExtra("paycoLoginSdkVersion", "1.5.9");

                intent.putExtra("langCode", PaycoLoginConfig.getLangType().getCode());

                intent.putExtra(PAYCO_LOGIN_ENV_TYPE_KEY, PaycoLoginConfig.getEnvType().name());

                intent.setPackage("com.nhnent.payapp");
                intent.setAction("com.nhnent.payapp.action.AUTH_JOIN");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // Results land in the JOIN branch of onActivityResult, which handles both a plain
                // RESULT_OK and a one-time code from the external app.
                activity.startActivityForResult(intent, AuthCallbackRequestCodeOffset.JOIN.toRequestCode());
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        PaycoLoginNavigator.goWebViewJoin(activity);
    }

    /**
     * With a null listener nothing is logged out; otherwise the shared login instance performs the
     * logout through its API call and is given the listener.
     */
    public void logout(final OnLogoutListener onLogoutListener) {
        if (onLogoutListener == null) {
            Logger.e(TAG, "OnLogoutListener can't be null");
            return;
        }

        PaycoLoginInstance.getInstance().doLogoutByApi(onLogoutListener);
    }

    /**
     * Returns an empty string rather than the stored value whenever the shared login instance
     * reports the user as not logged in.
     */
    public String getAccessToken() {
        String accessToken = "";

        if (PaycoLoginInstance.getInstance().isLogin()) {
            accessToken = PaycoLoginInstance.getInstance().getAccessToken();
        }

        return accessToken;
    }

    /**
     * Runs a MemberProfileTask against the API gateway base URL; the access token may be null, and
     * the task is handed the listener for its outcome.
     */
    public void getMemberProfile(@NonNull String clientId,
                                 @Nullable String accessToken,
                                 @NonNull OnMemberProfileListener onMemberProfileListener) {
        new MemberProfileTask(clientId, accessToken, onMemberProfileListener)
                .execute(UrlManager.getApiGatewayBaseUrl());
    }

    /**
     * Results of the activities started by login and join reach the flow only through this method.
     * It matches requestCode against each flow's toRequestCode or getOldRequestCode value, then
     * resultCode within that flow; pairs that match nothing are ignored. Every path, including a
     * caught exception, returns true, so the return value does not show whether the result
     * belonged to this flow.
     */
    public boolean onActivityResult(@NonNull final Activity activity,
                                    final int requestCode,
                                    final int resultCode,
                                    @Nullable final Intent intent) {
        try {
            Logger.i(TAG, "PaycoLoginSessionManager onActivityResult():" + "requestCode=" + requestCode + "|resultCode="
                    + resultCode);

            // doPostActions reads the access token from the shared login instance, so for
            // RESULT_OK that instance must already hold it; the intent only supplies the
            // refresh_token extra, and the fail code passes no intent.
            if (requestCode == AuthCallbackRequestCodeOffset.LOGIN.toRequestCode()
                    || requestCode == AuthCallbackRequestCodeOffset.LOGIN.getOldRequestCode()) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();
                } else if (resultCode == Activity.RESULT_OK) {
                    doPostActions(true, activity, intent);
                } else if (resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.getOldResultCode()) {
                    doPostActions(false, activity);
                }
            } else if (requestCode == AuthCallbackRequestCodeOffset.ONETIME.toRequestCode()
                    || requestCode == AuthCallbackRequestCodeOffset.ONETIME.getOldRequestCode()) {
                // This branch has no RESULT_OK case; success arrives as ONETIME_SUCCESS with a
                // one-time code to exchange.
                if (resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();
                } else if (resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.LOGIN_FAIL.getOldResultCode()) {
                    doPostActions(false, activity);
                } else if (resultCode == AuthCallbackResultCodeOffset.ONETIME_SUCCESS.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.ONETIME_SUCCESS.getOldResultCode()) {
                    // A success without data logs and returns without calling the listener.
                    if (intent == null) {
                        Logger.e(TAG, "Auth callback result data is null");
                        return true;
                    }

                    String serviceProviderCode;

                    if (StringUtils.isBlank(intent.getStringExtra("serviceProviderCode"))) {
                        // serviceProviderCode가 인텐트로 내려오지 않은 경우 기본값 사용
                        serviceProviderCode = "FRIENDS";
                    } else {
                        serviceProviderCode = intent.getStringExtra("serviceProviderCode");
                    }

                    // Hands the one-time code and the returned identity fields to the exchange;
                    // the identity fields are validated there, not here.
                    getTokenByOnetimeCode(
                            activity,
                            intent.getStringExtra("onetimeCode"),
                            intent.getStringExtra("id"),
                            serviceProviderCode,
                            intent.getStringExtra("clientId"),
                            intent.getStringExtra("clientPackageName"),
                            intent.getStringExtra("appName")
                    );
                } else if (resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.getOldResultCode()) {
                    // 개발계/실서버 Zone info가 불일치시 Alert message
                    showAlertMismatchedEnvType(
                            activity,
                            AuthCallbackRequestCodeOffset.ONETIME,
                            intent,
                            new DialogInterface.OnClickListener() {
                                // Runs from the alert's confirm button, so web login opens only
                                // after the mismatch alert is confirmed; a null intent shows no
                                // alert, and this code is then not reached.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 웹 인증 화면으로 이동
                                    PaycoLoginNavigator.goWebViewLogin(activity);
                                }
                            }
                    );
                }
            } else if (requestCode == AuthCallbackRequestCodeOffset.AGREEMENT.toRequestCode()
                    || requestCode == AuthCallbackRequestCodeOffset.AGREEMENT.getOldRequestCode()) {
                // Resumes a login that was sent to the terms agreement screen: the
                // ProvisionTokenInfo read from the result supplies the one-time code and extra
                // info for a second exchange.
                if (resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();
                } else if (resultCode == AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.AGREEMENT_SUCCESS.getOldResultCode()) {
                    if (intent == null) {
                        Logger.e(TAG, "Auth callback result data is null");
                        return true;
                    }

                    // An extra of another type throws ClassCastException, which the outer catch
                    // logs; a null value is logged below and ends handling without calling the
                    // listener.
                    final ProvisionTokenInfo provisionTokenInfo
                            = (ProvisionTokenInfo) intent.getSerializableExtra("provisionTokenInfo");

                    if (provisionTokenInfo == null) {
                        Logger.e(TAG, "provisionTokenInfo is null");
                        return true;
                    }

                    getTokenByOnetimeCodeForSecondCall(activity, provisionTokenInfo);
                }
            } else if (requestCode == AuthCallbackRequestCodeOffset.JOIN.toRequestCode()
                    || requestCode == AuthCallbackRequestCodeOffset.JOIN.getOldRequestCode()) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    doPostActionsByCancel();
                } else if (resultCode == Activity.RESULT_OK) {
                    doPostActions(true, activity, intent);
                } else if (resultCode == AuthCallbackResultCodeOffset.JOIN_PAYCOAPP_SUCCESS.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.JOIN_PAYCOAPP_SUCCESS.getOldResultCode()) {
                    // PAYCO app의 가입약관에서 가입 완료 했을 경우
                    if (intent != null) {
                        // Repeats the one-time-code path of ONETIME_SUCCESS, with the same default
                        // when the service provider code extra is blank.
                        String serviceProviderCode;

                        if (StringUtils.isBlank(intent.getStringExtra("serviceProviderCode"))) {
                            // serviceProviderCode가 인텐트로 내려오지 않은 경우 기본값 사용
                            serviceProviderCode = "FRIENDS";
                        } else {
                            serviceProviderCode = intent.getStringExtra("serviceProviderCode");
                        }

                        getTokenByOnetimeCode(
                                activity,
                                intent.getStringExtra("onetimeCode"),
                                intent.getStringExtra("id"),
                                serviceProviderCode,
                                intent.getStringExtra("clientId"),
                                intent.getStringExtra("clientPackageName"),
                                intent.getStringExtra("appName")
                        );
                    } else {
                        Logger.e(TAG, "Auth callback result data is null");
                    }
                } else if (resultCode == AuthCallbackResultCodeOffset.JOIN_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.JOIN_FAIL.getOldResultCode()) {
                    // Unlike the other fail paths, this passes the intent, but with res false
                    // doPostActions does not read it.
                    doPostActions(false, activity, intent);
                } else if (resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.toResultCode()
                        || resultCode == AuthCallbackResultCodeOffset.ENV_MATCH_FAIL.getOldResultCode()) {
                    // 개발계/실서버 Zone info가 불일치시 Alert message
                    showAlertMismatchedEnvType(
                            activity,
                            AuthCallbackRequestCodeOffset.JOIN,
                            intent,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 웹 가입 화면으로 이동
                                    PaycoLoginNavigator.goWebViewJoin(activity);
                                }
                            }
                    );
                }
            }

            return true;
        } catch (Exception e) {
            // Exceptions anywhere in dispatch, including a failed serializable cast, are logged
            // and swallowed; no failure callback is made for them here.
            Logger.e(TAG, "PaycoLoginSessionManager onActivityResult() error:" + e.getMessage(), e);
        }

        return true;
    }

    private void initCheckParams(final Activity activity, final OnLoginListener onLoginListener) {
        if (onLoginListener == null) {
            Logger.e(TAG, "OnLoginListener can't be null.");
            return;
        }

        if (activity == null) {
            Logger.e(TAG, "You must initialize the PaycoIdManager instance with you current Activity");
            return;
        }
    }

    /**
     * Builds the error reported to onFail from a string resource resolved for PaycoLoginConfig's
     * language type.
     */
    private PaycoLoginError makePaycoLoginError(Activity activity,
                                                int stringResId) {
        return new PaycoLoginError(AuthLocaleUtils.getStringLocaleLang(
                activity, PaycoLoginConfig.getLangType(), stringResId));
    }

    /**
     * Asks the server whether the configured service provider and client are third-party; callers
     * cache a Y or N answer in ServiceProviderPreference so later logins skip this request.
     */
    private void checkThirdParty(HttpExecutor.OnResponseListener<JSONObject> onResponseListener) {
        MemberApi.getThirdPartyYn(PaycoLoginConfig.getServiceProviderCode(),
                PaycoLoginConfig.getClientId(),
                onResponseListener);
    }

    /**
     * First step of the exchange. It resolves the third-party flag from the preference cache, or
     * from checkThirdParty when the cached Boolean is null, then continues in the eight-argument
     * overload. Any failure to learn the flag ends the login with onFail.
     */
    private void getTokenByOnetimeCode(@NonNull final Activity activity,
                                       @Nullable final String onetimeCode,
                                       @Nullable final String id,
                                       @Nullable final String serviceProviderCode,
                                       @Nullable final String clientId,
                                       @Nullable final String clientPackageName,
                                       @Nullable final String appName) {
        final ServiceProviderPreference serviceProviderPreference = ServiceProviderPreference.get();
        // The Boolean has three states: null means not yet known, and only then is the server
        // asked.
        Boolean is3rdParty = serviceProviderPreference.isThirdParty();

        if (is3rdParty == null) {
            checkThirdParty(new HttpExecutor.OnResponseListener<JSONObject>() {
                @Override
                public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                    try {
                        if (result.getData() == null) {
                            Logger.e(TAG, "MemberApi.getThirdPartyYn() API data is null");
                            doPostActionsByIssuedToken(activity, false);
                            return;
                        }

                        final ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo(result.getData());

                        // Only an exact "Y" or "N" counts; any other value, including null, falls
                        // to the failure branch below and nothing is cached.
                        if ("Y".equals(thirdPartyInfo.getThirdPartyYn())) {
                            // 서비스 제공자가 3rd Party 일 때
                            serviceProviderPreference.setThirdParty(true);

                            getTokenByOnetimeCode(
                                    activity,
                                    onetimeCode,
                                    id,
                                    serviceProviderCode,
                                    clientId,
                                    clientPackageName,
                                    appName,
                                    true
                            );
                        } else if ("N".equals(thirdPartyInfo.getThirdPartyYn())) {
                            // 서비스 제공자가 3rd Party가 아닐 때
                            serviceProviderPreference.setThirdParty(false);

                            getTokenByOnetimeCode(
                                    activity,
                                    onetimeCode,
                                    id,
                                    serviceProviderCode,
                                    clientId,
                                    clientPackageName,
                                    appName,
                                    false
                            );
                        } else {
                            PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                    "MemberApi.getThirdPartyYn() API call not success:");

                            doPostActionsByIssuedToken(activity, false);
                        }
                    } catch (Exception e) {
                        PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                "MemberApi.getThirdPartyYn() API call not success:");

                        doPostActionsByIssuedToken(activity, false);
                    }
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger.e(TAG, "MemberApi.getThirdPartyYn() API call not success:" + e.getMessage());

                    doPostActionsByIssuedToken(activity, false);
                }
            });
        } else {
            getTokenByOnetimeCode(
                    activity,
                    onetimeCode,
                    id,
                    serviceProviderCode,
                    clientId,
                    clientPackageName,
                    appName,
                    is3rdParty
            );
        }
    }

    /**
     * Second step: shows the progress dialog, checks the values returned with the one-time code
     * against local config, then exchanges the code for tokens. The server answer leads to one of
     * three outcomes: tokens stored and onLogin, a detour to the terms agreement web view, or
     * onFail.
     */
    private void getTokenByOnetimeCode(@NonNull final Activity activity,
                                       @Nullable final String onetimeCode,
                                       @Nullable final String id,
                                       @Nullable final String serviceProviderCode,
                                       @Nullable final String clientId,
                                       @Nullable final String clientPackageName,
                                       @Nullable final String appName,
                                       final boolean is3rdParty) {
        // Shown before validation; every later exit either goes through doPostActionsByIssuedToken
        // or hides the dialog explicitly.
        ProgressDialogHelper.showProcessingDialog(activity);

        // The client id, package name and app name must equal this app's own config exactly. For
        // example, a result whose clientPackageName names another app fails here before any
        // network call, and a null clientId or appName also compares unequal.
        if (StringUtils.isBlank(id)
                || !PaycoLoginConfig.getClientId().equals(clientId)
                || !AppInfoUtils.getCurrentAppPackageName().equals(clientPackageName)
                || !PaycoLoginConfig.getAppName().equals(appName)) {
            Logger.e(TAG, "getTokenByOnetimeCode() call:params is invalid");
            doPostActionsByIssuedToken(activity, false);
            return;
        }

        // The request uses the configured service provider code and client id, not the values from
        // the intent.
        MemberApi.getTokenByOnetimeCode(PaycoLoginConfig.getServiceProviderCode(),
                PaycoLoginConfig.getClientId(), onetimeCode, is3rdParty,
                new HttpExecutor.OnResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                        try {
                            if (result.getData() == null) {
                                Logger.e(TAG, "MemberApi.getTokenByOnetimeCode API data is null.");

                                doPostActionsByIssuedToken(activity, false);
                                return;
                            }

                            final TokenResponse tokenResponse = new TokenResponse(result.getData());
                            final Token token = tokenResponse.getToken();

                            // Success needs all three: the response's success flag, a token
                            // object, and a non-blank access token; a success flag with an empty
                            // access token still fails.
                            if (tokenResponse.isSuccess() && token != null
                                    && StringUtils.isNotBlank(token.getAccessToken())) {
                                // Stores access token, expiry and display id in the shared login
                                // instance, which doPostActionsByIssuedToken reads back to build
                                // the result, so this must come first.
                                PaycoLoginInstance.getInstance().setLoginData(
                                        token.getAccessToken(),
                                        token.getExpiresIn(),
                                        token.getDisplayId()
                                );

                                // Overwrites any extra info stored by an earlier post-agreement
                                // login, so the result's extra info map is built from an empty
                                // string.
                                PaycoLoginInstance.getInstance().setExtraInfo("");
                                AidUtils.sendLogAid(activity);

                                // The refresh token is passed straight through to the result
                                // rather than stored in the shared instance.
                                doPostActionsByIssuedToken(activity, true, token.getRefreshToken());
                            } else if (tokenResponse.getReturnCode().equals("430")) {
                                // 약관 동의가 필요한 경우 동의 화면으로 이동
                                ProgressDialogHelper.hideProcessingDialog();

                                // Records what the second exchange needs: the id, the same
                                // one-time code, and the token handed to the agreement screen,
                                // which is the provision token for a third-party provider and the
                                // terms token otherwise.
                                final ProvisionTokenInfo provisionTokenInfo = new ProvisionTokenInfo();
                                provisionTokenInfo.setId(id);
                                provisionTokenInfo.setOnetimeCode(onetimeCode);
                                if (is3rdParty) {
                                    provisionTokenInfo.setProvisionToken(tokenResponse.getToken().getProvisionToken());
                                } else {
                                    provisionTokenInfo.setProvisionToken(tokenResponse.getToken().getTermsToken());
                                }

                                // onActivityResult's AGREEMENT branch is the path that picks this
                                // login up again from a ProvisionTokenInfo.
                                PaycoLoginNavigator.goWebViewAgreement(activity, provisionTokenInfo);
                            } else {
                                PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                        "MemberApi.getTokenByOnetimeCode() API call not success:");

                                doPostActionsByIssuedToken(activity, false);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage(), e);

                            doPostActionsByIssuedToken(activity, false);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        ProgressDialogHelper.hideProcessingDialog();

                        // After an IOException while the device has no data connection, only a
                        // network message is shown and the listener is not called; any other
                        // failure reports onFail.
                        if (e instanceof IOException && !PaycoLoginUtils.isDataConnected(activity)) {
                            PaycoLoginUtils.showMsgNetworkAvailableOnUiThread(activity);
                        } else {
                            Logger.e(TAG, "MemberApi.getTokenByOnetimeCode() API call onFailure():"
                                    + e.getLocalizedMessage());

                            doPostActionsByIssuedToken(activity, false);
                        }
                    }
                });
    }

    /**
     * Counterpart of the seven-argument getTokenByOnetimeCode for the post-agreement exchange:
     * resolves the third-party flag the same way, then runs the three-argument overload.
     */
    private void getTokenByOnetimeCodeForSecondCall(@NonNull final Activity activity,
                                                    @NonNull final ProvisionTokenInfo provisionTokenInfo) {
        final ServiceProviderPreference serviceProviderPreference = ServiceProviderPreference.get();
        Boolean is3rdParty = serviceProviderPreference.isThirdParty();

        if (is3rdParty == null) {
            checkThirdParty(new HttpExecutor.OnResponseListener<JSONObject>() {
                @Override
                public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                    try {
                        final ThirdPartyInfo thirdPartyInfo = new ThirdPartyInfo(result.getData());

                        if ("Y".equals(thirdPartyInfo.getThirdPartyYn())) {
                            // 서비스 제공자가 3rd Party 일 때
                            getTokenByOnetimeCodeForSecondCall(activity, provisionTokenInfo, true);

                            // Here the flag is cached after the exchange has started rather than
                            // before it; the cached value ends up the same either way.
                            serviceProviderPreference.setThirdParty(true);
                        } else if ("N".equals(thirdPartyInfo.getThirdPartyYn())) {
                            // 서비스 제공자가 3rd Party가 아닐 때
                            getTokenByOnetimeCodeForSecondCall(activity, provisionTokenInfo, false);

                            serviceProviderPreference.setThirdParty(false);
                        } else {
                            PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                    "MemberApi.getThirdPartyYn() API call not success:");

                            doPostActionsByIssuedToken(activity, false);
                        }
                    } catch (Exception e) {
                        PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                "MemberApi.getThirdPartyYn() API call not success:");

                        doPostActionsByIssuedToken(activity, false);
                    }
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    Logger.e(TAG, "MemberApi.getThirdPartyYn() API call not success:" + e.getMessage());

                    doPostActionsByIssuedToken(activity, false);
                }
            });
        } else {
            getTokenByOnetimeCodeForSecondCall(activity, provisionTokenInfo, is3rdParty);
        }
    }

    /**
     * Repeats the one-time-code exchange with the code kept in provisionTokenInfo. It handles only
     * full success and has no agreement branch, so any other answer, including another request for
     * terms, ends in onFail.
     */
    private void getTokenByOnetimeCodeForSecondCall(@NonNull final Activity activity,
                                                    @NonNull final ProvisionTokenInfo provisionTokenInfo,
                                                    final boolean is3rdParty) {
        ProgressDialogHelper.showProcessingDialog(activity);

        MemberApi.getTokenByOnetimeCode(PaycoLoginConfig.getServiceProviderCode(), PaycoLoginConfig.getClientId(),
                provisionTokenInfo.getOnetimeCode(), is3rdParty, new HttpExecutor.OnResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                        try {
                            final TokenResponse tokenResponse = new TokenResponse(result.getData());
                            final Token token = tokenResponse.getToken();

                            if (tokenResponse.isSuccess() && token != null
                                    && StringUtils.isNotBlank(token.getAccessToken())) {
                                PaycoLoginInstance.getInstance().setLoginData(
                                        token.getAccessToken(),
                                        token.getExpiresIn(),
                                        token.getDisplayId()
                                );

                                // Unlike the first exchange, extra info comes from
                                // provisionTokenInfo, so values returned by the agreement step
                                // reach the result's extra info map.
                                PaycoLoginInstance.getInstance().setExtraInfo(provisionTokenInfo.getExtraInfo());

                                AidUtils.sendLogAid(activity);
                                doPostActionsByIssuedToken(activity, true, token.getRefreshToken());
                            } else {
                                PaycoLoginLoggerUtils.printError(TAG, result.getData(),
                                        "MemberApi.getTokenByOnetimeCode() API call not success:");

                                doPostActionsByIssuedToken(activity, false);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage(), e);

                            doPostActionsByIssuedToken(activity, false);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        ProgressDialogHelper.hideProcessingDialog();

                        if (e instanceof IOException && !PaycoLoginUtils.isDataConnected(activity)) {
                            PaycoLoginUtils.showMsgNetworkAvailableOnUiThread(activity);
                        } else {
                            Logger.e(TAG, "MemberApi.getTokenByOnetimeCode() API call onFailure():"
                                    + e.getLocalizedMessage());

                            doPostActionsByIssuedToken(activity, false);
                        }
                    }
                });
    }

    /**
     * Overload for outcomes with no refresh token, which every failure path uses.
     */
    private void doPostActionsByIssuedToken(@NonNull final Activity activity, final boolean res) {
        doPostActionsByIssuedToken(activity, res, null);
    }

    /**
     * Single exit for the exchange flows. Work is posted through UiThreadHelper so the dialog is
     * hidden and the listener is called on the UI thread, whatever thread calls this. On success
     * the result is rebuilt from the shared login instance plus the given refresh token; on
     * failure the stored login preference is deleted before onFail.
     */
    private void doPostActionsByIssuedToken(@NonNull final Activity activity, final boolean res,
                                            @Nullable final String refreshToken) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.hideProcessingDialog();

                if (res) {
                    // Extra info is held as a JSON string and converted to a Hashtable for the
                    // result.
                    final PaycoLoginExtraResult loginResult = new PaycoLoginExtraResult.Builder()
                            .setExtraInfo(JsonUtils.makeHashtableByJsonStr(
                                    PaycoLoginInstance.getInstance().getExtraInfo()))
                            .setAccessToken(PaycoLoginInstance.getInstance().getAccessToken())
                            .setExpiresIn(PaycoLoginInstance.getInstance().getExpiresIn())
                            .setRefreshToken(refreshToken)
                            .build();

                    paycoLoginSessionStatusCallback.onLoginListener.onLogin(loginResult);
                } else {
                    // Clears stored login data before the failure is reported.
                    PaycoLoginInstance.getInstance().deleteLoginPreference();

                    paycoLoginSessionStatusCallback.onLoginListener.onFail(
                            makePaycoLoginError(
                                    activity,
                                    R.string.com_pridalio_android_paycologin_auth_login_fail_msg
                            )
                    );
                }
            }
        });
    }

    /**
     * Overload for fail codes that bring no result intent; with res true it would log and return
     * without any callback.
     */
    private void doPostActions(final boolean res, @NonNull final Activity activity) {
        doPostActions(res, activity, null);
    }

    /**
     * Counterpart of doPostActionsByIssuedToken for results from the LOGIN and JOIN codes, whose
     * tokens are already in the shared instance. It runs on the calling thread and does not touch
     * the progress dialog. A success reads only the refresh_token extra from the intent, and
     * without the intent nothing is reported.
     */
    private void doPostActions(final boolean res, @NonNull final Activity activity,
                               @Nullable final Intent refreshTokenIntent) {
        if (res) {
            if (refreshTokenIntent == null) {
                Logger.e(TAG, "Success but refreshTokenData is null");
                return;
            }

            final String refresh_token = refreshTokenIntent.getStringExtra("refresh_token");
            final PaycoLoginExtraResult loginResult = new PaycoLoginExtraResult.Builder()
                    .setExtraInfo(JsonUtils.makeHashtableByJsonStr(
                            PaycoLoginInstance.getInstance().getExtraInfo()))
                    .setAccessToken(PaycoLoginInstance.getInstance().getAccessToken())
                    .setExpiresIn(PaycoLoginInstance.getInstance().getExpiresIn())
                    .setRefreshToken(refresh_token)
                    .build();

            paycoLoginSessionStatusCallback.onLoginListener.onLogin(loginResult);
        } else {
            PaycoLoginInstance.getInstance().deleteLoginPreference();

            paycoLoginSessionStatusCallback.onLoginListener.onFail(
                    makePaycoLoginError(
                            activity,
                            R.string.com_pridalio_android_paycologin_auth_login_fail_msg
                    )
            );
        }
    }

    /**
     * A cancel from any flow maps to onCancel and leaves stored login data unchanged.
     */
    private void doPostActionsByCancel() {
        paycoLoginSessionStatusCallback.onLoginListener.onCancel();
    }

    /**
     * Shows a one-button alert about an environment mismatch, for the ONETIME and JOIN flows only;
     * with a null intent or any other offset it returns silently and onClickListener does not run.
     */
    private void showAlertMismatchedEnvType(
            @NonNull final Activity activity,
            @NonNull final AuthCallbackRequestCodeOffset requestCodeOffset,
            @Nullable Intent intent,
            @NonNull final DialogInterface.OnClickListener onClickListener
    ) {
        if (intent == null) {
            return;
        }

        final String paycoIdEnvType = intent.getStringExtra(PAYCO_ID_ENV_TYPE_KEY);
        final String paycoLoginEnvType = PaycoLoginConfig.getEnvType().name();
        final String appName = PaycoLoginConfig.getAppName();
        final String alertMessage;
        final int alertMessageResId;

        if (AuthCallbackRequestCodeOffset.ONETIME == requestCodeOffset) {
            alertMessageResId = R.string.com_pridalio_android_paycologin_server_login_zone_error_msg;
        } else if (AuthCallbackRequestCodeOffset.JOIN == requestCodeOffset) {
            alertMessageResId = R.string.com_pridalio_android_paycologin_server_join_zone_error_msg;
        } else {
            return;
        }

        // The localized template is filled, in order, with the app name, the environment type from
        // the result intent and the local environment type name.
        alertMessage = String.format(
                AuthLocaleUtils.getStringLocaleLang(
                        activity,
                        PaycoLoginConfig.getLangType(),
                        alertMessageResId
                ),
                appName,
                paycoIdEnvType,
                paycoLoginEnvType
        );

        final String buttonMessage
                = AuthLocaleUtils.getStringLocaleLang(
                activity, PaycoLoginConfig.getLangType(), R.string.com_pridalio_android_paycologin_confirm);

        // The caller's listener is attached only to the positive button, so the fallback screen
        // opens only when that button is pressed.
        new PaycoLoginAlertDialogBuilder(activity)
                .setMessage(alertMessage)
                .setPositiveButton(buttonMessage, onClickListener)
                .create()
                .show();
    }

    /**
     * Non-static inner holder for the current listeners; login and join set onLoginListener
     * directly through its package-visible field.
     */
    public class PaycoLoginSessionStatusCallback {
        OnLoginListener onLoginListener = null;
        OnLogoutListener onLogoutListener = null;

        /**
         * Drops the stored login listener, after which login or join must set one again before the
         * next result is handled.
         */
        public void resetOnLoginListener() {
            onLoginListener = null;
        }

        /**
         * Drops the stored logout listener reference.
         */
        public void resetOnLogoutListener() {
            onLogoutListener = null;
        }
    }
}
