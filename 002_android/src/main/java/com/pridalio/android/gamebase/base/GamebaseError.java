package com.pridalio.android.gamebase.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.base.util.GamebaseExceptionUtil;

/**
 * Error codes and factory methods for {@link GamebaseException}.
 *
 * <p> Error's information of the method called through the Gamebase SDK will be set to {@link
 * GamebaseException}.
 */
public class GamebaseError {

    //-----------------------------------------------------------------------------------
    // Gamebase SDK Errors
    //-----------------------------------------------------------------------------------

    /**
     * Success error code
     */
    public static final int SUCCESS = 0;

    /**
     * Error that occurs when the Gamebase SDK is not initialized.
     */
    public static final int NOT_INITIALIZED = 1;

    /**
     * Error that occurs when the API is called before login.
     */
    public static final int NOT_LOGGED_IN = 2;

    /**
     * Error that occurs when the API parameter is invalid.
     */
    public static final int INVALID_PARAMETER = 3;

    /**
     * Error that occurred when there are Invalid JSON Formats.
     */
    public static final int INVALID_JSON_FORMAT = 4;

    /**
     * If an error occurs due to user authority.
     */
    public static final int USER_PERMISSION = 5;

    /**
     * Invalid error that occurs when the member of the user account is invalid.
     */
    public static final int INVALID_MEMBER = 6;

    /**
     * Error that occurs when the user account is banned.
     */
    public static final int BANNED_MEMBER = 7;

    /**
     * Error that occurs when the same accountId as the requestor's accountId is used in the
     * transfer.
     */
    public static final int SAME_REQUESTOR = 8;

    /**
     * Error that occurs when cancel the guestMapping.
     * <p>
     * If user's account is non-guest account, or if account is guest and have addMapping status, cannot cancel guestMapping.
     */
    public static final int NOT_GUEST_OR_HAS_OTHERS = 9;

    /**
     * Not supported
     */
    public static final int NOT_SUPPORTED = 10;

    /**
     * Android not supported.
     */
    public static final int NOT_SUPPORTED_ANDROID = 11;

    /**
     * iOS not supported.
     */
    public static final int NOT_SUPPORTED_IOS = 12;

    /**
     * Unity Editor not supported.
     */
    public static final int NOT_SUPPORTED_UNITY_EDITOR = 13;

    /**
     * Unity Standalone not supported
     */
    public static final int NOT_SUPPORTED_UNITY_STANDALONE = 14;

    /**
     * WebGL not supported.
     */
    public static final int NOT_SUPPORTED_UNITY_WEBGL = 15;

    /**
     * Android Activity Destroyed Error.
     */
    public static final int ANDROID_ACTIVITY_DESTROYED = 31;

    /**
     * Error of a condition that Activity's ActiveApp has not been called.
     */
    public static final int ANDROID_ACTIVEAPP_NOT_CALLED = 32;

    /**
     * Error that occurs when iOS GameCenter access is denied.
     */
    public static final int IOS_GAMECENTER_DENIED = 51;

    /**
     * Gamebase Server socket response timeout error
     */
    public static final int SOCKET_RESPONSE_TIMEOUT = 101;

    /**
     * Gamebase Server socket error
     */
    public static final int SOCKET_ERROR = 110;

    /**
     * Gamebase Server socket unknown error
     */
    public static final int SOCKET_UNKNOWN_ERROR = 999;

    //-----------------------------------------------------------------------------------
    // Launching
    //-----------------------------------------------------------------------------------

    /**
     * Gamebase Launching-related error code: Launching server internal error.
     */
    public static final int LAUNCHING_SERVER_ERROR = 2001;

    /**
     * Gamebase Launching-related error code: Client ID that does not exist from the console.
     */
    public static final int LAUNCHING_NOT_EXIST_CLIENT_ID = 2002;

    /**
     * Error code related to the status of Launching - Application unregistered on the console
     */
    public static final int LAUNCHING_UNREGISTERED_APP = 2003;

    /**
     * Error code related to Launching status - Client(SDK) unregistered on the console
     */
    public static final int LAUNCHING_UNREGISTERED_CLIENT = 2004;

    //-----------------------------------------------------------------------------------
    // Auth Errors
    //-----------------------------------------------------------------------------------

    /**
     * User login cancel
     */
    public static final int AUTH_USER_CANCELED = 3001;

    /**
     * Error that occurs when login from IdP not supported.
     */
    public static final int AUTH_NOT_SUPPORTED_PROVIDER = 3002;

    /**
     * Error that occurs when account of the user does not exist.
     */
    public static final int AUTH_NOT_EXIST_MEMBER = 3003;

    /**
     * Error that occur when the external library fails on initialization
     */
    public static final int AUTH_EXTERNAL_LIBRARY_INITIALIZATION_ERROR = 3006;

    /**
     * Error that occurs when the IdP external library fails
     */
    public static final int AUTH_EXTERNAL_LIBRARY_ERROR = 3009;

    /**
     * Error that occurs when other authentication process is in progress.
     */
    public static final int AUTH_ALREADY_IN_PROGRESS_ERROR = 3010;

    /**
     * Error that occurs when the SDK Authorization's Token is invalid.
     */
    public static final int AUTH_INVALID_GAMEBASE_TOKEN = 3011;

    /**
     * The transfer account has expired.
     */
    public static final int AUTH_TRANSFERACCOUNT_EXPIRED = 3041;

    /**
     * Error that occurs when the transfer account is blocked after multiple logins with wrong ID
     * and password.
     */
    public static final int AUTH_TRANSFERACCOUNT_BLOCK = 3042;

    /**
     * Error that occurs when the transfer account ID is invalid.
     */
    public static final int AUTH_TRANSFERACCOUNT_INVALID_ID = 3043;

    /**
     * Error that occurs when the transfer account password is invalid.
     */
    public static final int AUTH_TRANSFERACCOUNT_INVALID_PASSWORD = 3044;

    /**
     * Transfer account configuration is not set in TOAST console.
     */
    public static final int AUTH_TRANSFERACCOUNT_CONSOLE_NO_CONDITION = 3045;

    /**
     * An attempt was made to use an issued transfer account but there was no issued account.
     */
    public static final int AUTH_TRANSFERACCOUNT_NOT_EXIST = 3046;

    /**
     * An attempt was made to issue a transfer account with an ID that already exists
     */
    public static final int AUTH_TRANSFERACCOUNT_ALREADY_EXIST_ID = 3047;

    /**
     * Error that occurs when the transfer account was already used.
     */
    public static final int AUTH_TRANSFERACCOUNT_ALREADY_USED = 3048;

    /**
     * Error that occurred when login using token failed.
     */
    public static final int AUTH_TOKEN_LOGIN_FAILED = 3101;

    /**
     * Error that occurred when login using token because of invalid token info.
     */
    public static final int AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO = 3102;

    /**
     * Error that occurred when login using token because Invalid last logged in IdP.
     */
    public static final int AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP = 3103;

    /**
     * Error that occurred when login using IdP failed.
     */
    public static final int AUTH_IDP_LOGIN_FAILED = 3201;

    /**
     * Error that occurred when login using IdP because of invalid IdP information.
     */
    public static final int AUTH_IDP_LOGIN_INVALID_IDP_INFO = 3202;

    /**
     * Error that occurred when Account Mapping with Add Mapping function failed.
     */
    public static final int AUTH_ADD_MAPPING_FAILED = 3301;

    /**
     * Error that occurred when add Mapping because it is mapped to someone else's account.
     */
    public static final int AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER = 3302;

    /**
     * Error that occurred when add Mapping because it already has a same IdP account.
     */
    public static final int AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP = 3303;

    /**
     * Error that occurred when add Mapping because of invalid IdP information.
     */
    public static final int AUTH_ADD_MAPPING_INVALID_IDP_INFO = 3304;

    /**
     * Error that occurred when Add Mapping to Guest IdP.
     */
    public static final int AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP = 3305;

    /**
     * Error that occurs when for addMapping forcibly, if forcingMappingKey does not exist.
     */
    public static final int AUTH_ADD_MAPPING_FORCIBLY_NOT_EXIST_KEY = 3311;

    /**
     * Error that occurs when for addMapping forcibly, if forcingMappingKey is already used.
     */
    public static final int AUTH_ADD_MAPPING_FORCIBLY_ALREADY_USED_KEY = 3312;

    /**
     * Error that occurs when for addMapping forcibly, if forcingMappingKey has expired.
     */
    public static final int AUTH_ADD_MAPPING_FORCIBLY_EXPIRED_KEY = 3313;

    /**
     * Error that occurs when for addMapping forcibly, if mapping with different idP.
     */
    public static final int AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_IDP = 3314;

    /**
     * Error that occurs when for addMapping forcibly, if mapping with different
     * authKey(account).
     */
    public static final int AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_AUTHKEY = 3315;

    /**
     * Error that occurs when Remove Mapping failed.
     */
    public static final int AUTH_REMOVE_MAPPING_FAILED = 3401;

    /**
     * Error that occurs when Remove Mapping from last Mapping IdP.
     */
    public static final int AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP = 3402;

    /**
     * Error that occurs when Remove Mapping from currently logged in IdP.
     */
    public static final int AUTH_REMOVE_MAPPING_LOGGED_IN_IDP = 3403;

    /**
     * Error that occurred when logout using Gamebase.
     */
    public static final int AUTH_LOGOUT_FAILED = 3501;

    /**
     * Error that occurred when withdraw using Gamebase.
     */
    public static final int AUTH_WITHDRAW_FAILED = 3601;

    /**
     * Error that occurs when attempting a temporary withdraw but already waiting for withdrawal
     */
    public static final int AUTH_WITHDRAW_ALREADY_TEMPORARY_WITHDRAW = 3602;

    /**
     * Error that occurs when canceling a temporary withdrawal but not waiting for withdrawal
     */
    public static final int AUTH_WITHDRAW_NOT_TEMPORARY_WITHDRAW = 3603;

    /**
     * Error that occurs when the user is not playable.
     */
    public static final int AUTH_NOT_PLAYABLE = 3701;

    /**
     * Error that occurred when log-in or logout which is unknown.
     */
    public static final int AUTH_UNKNOWN_ERROR = 3999;

    //-----------------------------------------------------------------------------------
    // Errors Related to Purchase Errors
    //-----------------------------------------------------------------------------------

    /**
     * Error that occurs when Purchase is not initialized.
     */
    public static final int PURCHASE_NOT_INITIALIZED = 4001;

    /**
     * Error that occurs when User cancels purchasing an item.
     */
    public static final int PURCHASE_USER_CANCELED = 4002;

    /**
     * Error that occurs when the previous purchasing has not ended yet.
     */
    public static final int PURCHASE_NOT_FINISHED_PREVIOUS_PURCHASING = 4003;

    /**
     * Error that occurs when there is not enough cash. This error has been deprecated.
     */
    @Deprecated
    public static final int PURCHASE_NOT_ENOUGH_CASH = 4004;

    /**
     * If gamebaseProductID is inactive.
     */
    public static final int PURCHASE_INACTIVE_PRODUCT_ID = 4005;

    /**
     * If gamebaseProductID does not exist.
     */
    public static final int PURCHASE_NOT_EXIST_PRODUCT_ID = 4006;

    /**
     * If purchase limit exceeded.
     */
    public static final int PURCHASE_LIMIT_EXCEEDED = 4007;

    /**
     * Store code is invalid.
     */
    public static final int PURCHASE_NOT_SUPPORTED_MARKET = 4010;

    /**
     * Error that occur when the external library (the library of each purchasing market) fails to
     * call an API
     */
    public static final int PURCHASE_EXTERNAL_LIBRARY_ERROR = 4201;

    /**
     * Purchase unknown error
     */
    public static final int PURCHASE_UNKNOWN_ERROR = 4999;

    //-----------------------------------------------------------------------------------
    // Push Related Errors
    //-----------------------------------------------------------------------------------

    /**
     * Push external library error
     */
    public static final int PUSH_EXTERNAL_LIBRARY_ERROR = 5101;

    /**
     * Error occurs when the push API is already in progress
     */
    public static final int PUSH_ALREADY_IN_PROGRESS_ERROR = 5102;

    /**
     * Push unknown error
     */
    public static final int PUSH_UNKNOWN_ERROR = 5999;

    //-----------------------------------------------------------------------------------
    // Logger
    //-----------------------------------------------------------------------------------

    /**
     * Logger not initialized error.
     */
    public static final int LOGGER_NOT_INITIALIZED = 6001;

    /**
     * Logger external library error
     */
    public static final int LOGGER_EXTERNAL_LIBRARY_ERROR = 6048;

    /**
     * Logger unknown error
     */
    public static final int LOGGER_UNKNOWN_ERROR = 6049;


    //-----------------------------------------------------------------------------------
    // UI Related Errors
    //-----------------------------------------------------------------------------------

    /**
     * Image Notice Screen Display Time-out Error.
     */
    public static final int UI_IMAGE_NOTICE_TIMEOUT = 6901;

    // Contact
    /**
     * Error that occurs when failed to create ServiceCenter's URL
     */
    public static final int UI_CONTACT_FAIL_INVALID_URL = 6911;

    /**
     * Error that occurs when failed to create ShortTermTicket.
     */
    public static final int UI_CONTACT_FAIL_ISSUE_SHORT_TERM_TICKET = 6912;

    /**
     * Service center is already open.
     */
    public static final int UI_CONTACT_FAIL_ANDROID_DUPLICATED_VIEW = 6913;

    // Terms
    /**
     * Error that occurs when the terms information is not registered on the console.
     */
    public static final int UI_TERMS_NOT_EXIST_IN_CONSOLE = 6921;

    /**
     * Error that occurs when the terms information for the country code of the user device is not
     * registered on the console.
     */
    public static final int UI_TERMS_NOT_EXIST_FOR_DEVICE_COUNTRY = 6922;

    /**
     * Error that occurs when an unregistered terms Seq value is used.
     */
    public static final int UI_TERMS_UNREGISTERED_SEQ = 6923;

    /**
     * Terms API duplicated
     */
    public static final int UI_TERMS_ALREADY_IN_PROGRESS_ERROR = 6924;

    /**
     * Terms Web View duplicated
     */
    public static final int UI_TERMS_ANDROID_DUPLICATED_VIEW = 6925;

    /**
     * UI unknown error
     */
    public static final int UI_UNKNOWN_ERROR = 6999;

    /**
     * The url is invalid. Please check it first
     */
    public static final int WEBVIEW_INVALID_URL = 7001;

    /**
     * Error that occurs when the webview timeout occurs
     */
    public static final int WEBVIEW_TIMEOUT = 7002;

    /**
     * An error occurs when the webview display fails due to an HTTP error.
     */
    public static final int WEBVIEW_HTTP_ERROR = 7003;

    /**
     * An error that occurs when a new webview is opened before the browser type webview is closed
     */
    public static final int WEBVIEW_OPENED_NEW_BROWSER_BEFORE_CLOSE = 7004;

    /**
     * Unknown error that occurs in WebView
     */
    public static final int WEBVIEW_UNKNOWN_ERROR = 7999;


    //-----------------------------------------------------------------------------------
    // Server Module Related Errors
    //-----------------------------------------------------------------------------------

    /**
     * Gamebase Server internal error
     */
    public static final int SERVER_INTERNAL_ERROR = 8001;

    /**
     * Gamebase Server remote system error
     */
    public static final int SERVER_REMOTE_SYSTEM_ERROR = 8002;

    /**
     * Unknown Gamebase Server error
     *
     * <p> If the error code returned by the Gamebase Server module cannot be mapped to a client
     * error code.
     */
    public static final int SERVER_UNKNOWN_ERROR = 8999;

    /**
     * Unknown error that occurs during Gamebase SDK operation
     */
    public static final int UNKNOWN_ERROR = 9999;

    /**
     * Check if the error code is SUCCESS.
     *
     * @param error A GamebaseException object.
     * @return true(success) if the error code is SUCCESS. It returns false(failure) otherwise.
     * @see #SUCCESS
     */
    public static boolean isSuccess(@Nullable GamebaseException error) {
        // The answer comes entirely from GamebaseExceptionUtil.isSuccess; this method adds no check of its
        // own against SUCCESS, so any change to what counts as success belongs there.
        return GamebaseExceptionUtil.isSuccess(error);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain    Domain to describe the origin of the error.
     * @param errorCode Error code of the error (The SDK's or component's)
     * @return A GamebaseException object.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newError(@NonNull final String domain, final int errorCode) {
        // Every newError and newErrorWithAppendMessage overload ends in the five-argument form, so
        // the code-to-text lookup, the append rule and the extras copy live in one place. Here
        // appendMessage, extraData and throwable are all null, so the result carries only domain,
        // errorCode and the plain text from newErrorMessage.
        return newErrorWithAppendMessage(domain, errorCode, null, null, null);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain    Domain to describe the origin of the error.
     * @param errorCode Error code of the error (The SDK's or component's)
     * @param extraData Extra information to be passed with the error object.
     * @return A GamebaseException object.
     * @see #newError(String, int)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newError(
            @NonNull final String domain, final int errorCode, @Nullable final Intent extraData) {
        // Only the Intent's extras travel on. Each entry is copied onto the exception separately
        // by the five-argument form; the Intent object itself is not kept.
        return newErrorWithAppendMessage(domain, errorCode, null, extraData, null);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain    Domain to describe the origin of the error.
     * @param errorCode Error code of the error (The SDK's or component's)
     * @param throwable An Exception information thrown internally in the Gamebase SDK.
     * @return A GamebaseException object.
     * @see #newError(String, int)
     * @see #newError(String, int, Intent)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newError(
            @NonNull final String domain, final int errorCode,
                @Nullable final Throwable throwable) {
        // The Throwable-typed variable selects the four-argument Throwable overload. A literal
        // null in that slot would not compile, because it fits both the Intent and the Throwable
        // overloads and neither is more specific.
        return newErrorWithAppendMessage(domain, errorCode, null, throwable);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain        Domain to describe the origin of the error.
     * @param errorCode     Error code of the error (The SDK's or component's)
     * @param appendMessage A message to be added to the existing message of the error.
     * @return A GamebaseException object.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newErrorWithAppendMessage(
            @NonNull final String domain, final int errorCode,
            @Nullable final String appendMessage) {
        // Both untyped nulls go to the five-argument form, which has no sibling of the same arity,
        // so they are unambiguous here.
        return newErrorWithAppendMessage(domain, errorCode, appendMessage, null, null);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain        Domain to describe the origin of the error.
     * @param errorCode     Error code of the error (The SDK's or component's)
     * @param appendMessage A message to be added to the existing message of the error.
     * @param extraData     Extra information to be passed with the error object.
     * @return A GamebaseException object.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newErrorWithAppendMessage(
        @NonNull final String domain,
        final int errorCode,
        @Nullable final String appendMessage,
        @Nullable final Intent extraData) {
        // Forwards with throwable null; the Intent extras are still copied.
        return newErrorWithAppendMessage(domain, errorCode, appendMessage, extraData, null);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain        Domain to describe the origin of the error.
     * @param errorCode     Error code of the error (The SDK's or component's)
     * @param appendMessage A message to be added to the existing message of the error.
     * @param throwable     An Exception information thrown internally in the Gamebase SDK.
     * @return A GamebaseException object.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static GamebaseException newErrorWithAppendMessage(
        @NonNull final String domain,
        final int errorCode,
        @Nullable final String appendMessage,
        @Nullable final Throwable throwable) {
        // Forwards with extraData null, so no extras are copied onto the error.
        return newErrorWithAppendMessage(domain, errorCode, appendMessage, null, throwable);
    }

    /**
     * Creates a new GamebaseException object.
     *
     * @param domain        Domain to describe the origin of the error.
     * @param errorCode     Error code of the error (The SDK's or component's)
     * @param appendMessage A message to be added to the existing message of the error.
     * @param extraData     Extra information to be passed with the error object.
     * @param throwable     An Exception information thrown internally in the Gamebase SDK.
     * @return A GamebaseException object.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     */
    public static GamebaseException newErrorWithAppendMessage(
        @NonNull final String domain,
        final int errorCode,
        @Nullable final String appendMessage,
        @Nullable final Intent extraData,
        @Nullable final Throwable throwable) {

        // The caller's domain and the text derived from errorCode are kept apart; only the code
        // decides errorMessage. A code without a case in newErrorMessage gets "Unknown error".
        String errorMessage = newErrorMessage(errorCode);
        // The appended text goes in parentheses after the code text. Example: code 3001 with
        // appendMessage "timeout" gives "User cancel (timeout)". When StringUtils.isNullOrEmpty
        // reports the append text as absent, the code text is used unchanged and no "()" is added.
        if (!StringUtils.isNullOrEmpty(appendMessage)) {
            errorMessage += " (" + appendMessage + ")";
        }

        // The exception exists before the extras are read, so a failure while copying extras never
        // stops an error from being returned.
        final GamebaseException error =
                new GamebaseException(domain, errorCode, errorMessage, throwable);

        if (extraData != null) {
            // Any exception raised while reading or storing the extras is swallowed. Entries
            // copied before the failure stay on the error; the rest are dropped without notice.
            try {
                // getExtras() returns null when the Intent carries no extras; that case yields an
                // error with no extra entries.
                final Bundle bundle = extraData.getExtras();

                if (bundle != null) {
                    // Each key is copied with its value as stored in the Bundle. Bundle keys are
                    // unique, so no entry from the same Intent overwrites another.
                    for (String key : bundle.keySet()) {
                        error.putExtra(key, bundle.get(key));
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return error;
    }

    /**
     * Generates an error message by using the error code.
     *
     * @param errorCode Error code of the error (The SDK's or component's)
     * @return A message describes the origin of the error.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static String newErrorMessage(final int errorCode) {
        String errorMessage;
        // Each case label must be a distinct constant value; two constants sharing a value would
        // make this switch fail to compile. Only codes listed here get specific text, so a new
        // constant needs its own case or its message falls to the default.
        switch (errorCode) {
            case NOT_INITIALIZED: {
                errorMessage = "The Gamebase SDK must be initialized";
                break;
            }
            case NOT_LOGGED_IN: {
                errorMessage = "Call this API after log in";
                break;
            }
            case INVALID_PARAMETER: {
                errorMessage = "Invalid parameter";
                break;
            }
            case INVALID_JSON_FORMAT: {
                errorMessage = "Invalid JSON format";
                break;
            }
            case USER_PERMISSION: {
                errorMessage = "Permission error";
                break;
            }
            case INVALID_MEMBER: {
                errorMessage = "This user is invalid";
                break;
            }
            case BANNED_MEMBER: {
                errorMessage = "This user is banned";
                break;
            }
            case NOT_SUPPORTED: {
                errorMessage = "Not supported";
                break;
            }

            // Launching
            case LAUNCHING_SERVER_ERROR: {
                errorMessage = "Launching server error";
                break;
            }
            case LAUNCHING_NOT_EXIST_CLIENT_ID: {
                errorMessage = "The client ID does not exist.";
                break;
            }
            case LAUNCHING_UNREGISTERED_APP: {
                errorMessage = "This app is not registered.";
                break;
            }
            case LAUNCHING_UNREGISTERED_CLIENT: {
                errorMessage = "This client is not registered.";
                break;
            }

            // Authentication Errors
            case AUTH_USER_CANCELED: {
                errorMessage = "User cancel";
                break;
            }
            case AUTH_NOT_SUPPORTED_PROVIDER: {
                errorMessage = "Not supported provider";
                break;
            }
            case AUTH_NOT_EXIST_MEMBER: {
                errorMessage = "Not exist member";
                break;
            }
            case AUTH_EXTERNAL_LIBRARY_INITIALIZATION_ERROR: {
                errorMessage = "Failed to initialize external library.";
                break;
            }
            case AUTH_EXTERNAL_LIBRARY_ERROR: {
                errorMessage = "External library error";
                break;
            }
            case AUTH_ALREADY_IN_PROGRESS_ERROR: {
                errorMessage = "Previous authentication process is not finished yet.";
                break;
            }
            case AUTH_INVALID_GAMEBASE_TOKEN: {
                errorMessage = "You have been logged out because your Gamebase Access Token is not" +
                        " valid. Please try logging in again.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_EXPIRED: {
                errorMessage = "The transfer account has expired.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_BLOCK: {
                errorMessage = "The transfer account has been blocked due to multiple trials of" +
                        " invalid id and password.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_INVALID_ID: {
                errorMessage = "Invalid ID";
                break;
            }
            case AUTH_TRANSFERACCOUNT_INVALID_PASSWORD: {
                errorMessage = "Invalid Password";
                break;
            }
            case AUTH_TRANSFERACCOUNT_CONSOLE_NO_CONDITION: {
                errorMessage = "The transfer account configuration is not set in TOAST console.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_NOT_EXIST: {
                errorMessage = "There does not exist issued transfer account. Please issue it " +
                        "first.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_ALREADY_EXIST_ID: {
                errorMessage = "Transfer Account already exists.";
                break;
            }
            case AUTH_TRANSFERACCOUNT_ALREADY_USED: {
                errorMessage = "This transfer account was already used.";
                break;
            }

            // Login and Mapping Errors
            case AUTH_TOKEN_LOGIN_FAILED: {
                // Shares the text "Login failed" with AUTH_IDP_LOGIN_FAILED; callers that need to
                // tell them apart must compare the error code, not the message.
                errorMessage = "Login failed";
                break;
            }
            case AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO: {
                errorMessage = "Invalid token info";
                break;
            }
            case AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP: {
                errorMessage = "Invalid last logged in provider";
                break;
            }
            case AUTH_IDP_LOGIN_FAILED: {
                errorMessage = "Login failed";
                break;
            }
            case AUTH_IDP_LOGIN_INVALID_IDP_INFO: {
                errorMessage = "Invalid IDP information";
                break;
            }
            case AUTH_ADD_MAPPING_FAILED: {
                errorMessage = "Mapping failed";
                break;
            }
            case AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER: {
                errorMessage = "Already mapped to other member";
                break;
            }
            case AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP: {
                errorMessage = "Already has same IDP";
                break;
            }
            case AUTH_ADD_MAPPING_INVALID_IDP_INFO: {
                // Same text as AUTH_IDP_LOGIN_INVALID_IDP_INFO; only the code (3304 versus 3202)
                // distinguishes them.
                errorMessage = "Invalid IDP information";
                break;
            }
            case AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP: {
                errorMessage = "Mapping with guest IdP is unavailable";
                break;
            }
            case AUTH_ADD_MAPPING_FORCIBLY_NOT_EXIST_KEY: {
                errorMessage = "The forcingMappingKey does not exist.";
                break;
            }
            case AUTH_ADD_MAPPING_FORCIBLY_ALREADY_USED_KEY: {
                errorMessage = "This forcingMappingKey was already used.";
                break;
            }
            case AUTH_ADD_MAPPING_FORCIBLY_EXPIRED_KEY: {
                errorMessage = "This forcingMappingKey has expired.";
                break;
            }
            case AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_IDP: {
                errorMessage = "Failed as trying to mapping with different idP.";
                break;
            }
            case AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_AUTHKEY: {
                errorMessage = "Failed as trying to mapping with different authKey(account).";
                break;
            }
            case AUTH_REMOVE_MAPPING_FAILED: {
                errorMessage = "Remove mapping failed";
                break;
            }
            case AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP: {
                errorMessage = "Remove mapping failed because this provider is last mapped IDP";
                break;
            }
            case AUTH_REMOVE_MAPPING_LOGGED_IN_IDP: {
                errorMessage = "Currently logged-in provider can not be remove mapping";
                break;
            }
            case AUTH_LOGOUT_FAILED: {
                errorMessage = "Logout failed";
                break;
            }
            case AUTH_WITHDRAW_FAILED: {
                errorMessage = "Withdraw failed";
                break;
            }
            case AUTH_WITHDRAW_ALREADY_TEMPORARY_WITHDRAW: {
                errorMessage = "You are already applying for withdrawal.";
                break;
            }
            case AUTH_WITHDRAW_NOT_TEMPORARY_WITHDRAW: {
                errorMessage = "You have never asked withdraw.";
                break;
            }
            case AUTH_NOT_PLAYABLE: {
                errorMessage = "Not playable";
                break;
            }
            case AUTH_UNKNOWN_ERROR: {
                errorMessage = "Auth unknown error";
                break;
            }

            // Purchase Errors (40xx)
            case PURCHASE_NOT_INITIALIZED: {
                errorMessage = "Purchase not initialized";
                break;
            }
            case PURCHASE_USER_CANCELED: {
                errorMessage = "User canceled purchase";
                break;
            }
            case PURCHASE_NOT_FINISHED_PREVIOUS_PURCHASING: {
                errorMessage = "Not finished previous purchasing yet";
                break;
            }
            // The constant is deprecated but still mapped, so errors created with code 4004 keep
            // their specific text.
            case PURCHASE_NOT_ENOUGH_CASH: {
                errorMessage = "Not enough cash";
                break;
            }
            case PURCHASE_INACTIVE_PRODUCT_ID: {
                errorMessage = "GamebaseProductID is not activated.";
                break;
            }
            case PURCHASE_NOT_EXIST_PRODUCT_ID: {
                errorMessage = "GamebaseProductID is not exist.";
                break;
            }
            case PURCHASE_LIMIT_EXCEEDED: {
                errorMessage = "Purchase limit exceeded.";
                break;
            }
            case PURCHASE_NOT_SUPPORTED_MARKET: {
                errorMessage = "Store code is invalid";
                break;
            }
            case PURCHASE_EXTERNAL_LIBRARY_ERROR: {
                // "External library error" is used for the auth, purchase and push library codes
                // (3009, 4201, 5101); only the code tells them apart.
                errorMessage = "External library error";
                break;
            }
            case PURCHASE_UNKNOWN_ERROR: {
                errorMessage = "Purchase unknown error";
                break;
            }

            // Push Errors
            case PUSH_EXTERNAL_LIBRARY_ERROR: {
                errorMessage = "External library error";
                break;
            }
            case PUSH_ALREADY_IN_PROGRESS_ERROR: {
                errorMessage = "Push API is already in progress";
                break;
            }
            case PUSH_UNKNOWN_ERROR: {
                errorMessage = "Push unknown error";
                break;
            }

            // Logger
            case LOGGER_NOT_INITIALIZED: {
                errorMessage = "Logger not initialized.";
                break;
            }
            case LOGGER_EXTERNAL_LIBRARY_ERROR: {
                errorMessage = "Logger external library error";
                break;
            }
            case LOGGER_UNKNOWN_ERROR: {
                errorMessage = "Logger unknown error";
                break;
            }

            // User interface errors (69xx)
            case UI_IMAGE_NOTICE_TIMEOUT: {
                errorMessage = "Timeout occurred while displaying image notices.";
                break;
            }

            // Contact
            case UI_CONTACT_FAIL_INVALID_URL: {
                errorMessage = "Service center URL generation failed.";
                break;
            }
            case UI_CONTACT_FAIL_ISSUE_SHORT_TERM_TICKET: {
                errorMessage = "Failed to create ShortTermTicket.";
                break;
            }
            case UI_CONTACT_FAIL_ANDROID_DUPLICATED_VIEW: {
                errorMessage = "Service center is already open.";
                break;
            }

            // Terms
            case UI_TERMS_NOT_EXIST_IN_CONSOLE: {
                errorMessage = "The terms and conditions information is not registered on the " +
                        "console.";
                break;
            }
            case UI_TERMS_NOT_EXIST_FOR_DEVICE_COUNTRY: {
                errorMessage = "The terms and conditions information corresponding to the device " +
                        "country code is not registered on the console.";
                break;
            }
            case UI_TERMS_UNREGISTERED_SEQ: {
                errorMessage = "The unregistered terms Seq value.";
                break;
            }
            case UI_TERMS_ALREADY_IN_PROGRESS_ERROR: {
                errorMessage = "Terms API is already in progress";
                break;
            }
            case UI_TERMS_ANDROID_DUPLICATED_VIEW: {
                errorMessage = "The terms and conditions web view is already open.";
                break;
            }
            case UI_UNKNOWN_ERROR: {
                errorMessage = "UI unknown error";
                break;
            }

            // Webview Errors (70xx)
            case WEBVIEW_INVALID_URL: {
                errorMessage = "The url is invalid. Please check it first.";
                break;
            }
            case WEBVIEW_TIMEOUT: {
                errorMessage = "Timeout occurred while displaying web view.";
                break;
            }
            case WEBVIEW_HTTP_ERROR: {
                errorMessage = "Display of the webview failed due to an HTTP error.";
                break;
            }
            case WEBVIEW_OPENED_NEW_BROWSER_BEFORE_CLOSE: {
                errorMessage = "A new webview is opened before closing the browser type webview.";
                break;
            }
            case WEBVIEW_UNKNOWN_ERROR: {
                errorMessage = "Web view unknown error.";
                break;
            }

            // Gamebase Server
            case SOCKET_RESPONSE_TIMEOUT: {
                // The socket codes (101, 110, 999) are grouped with the server codes here although
                // the constants are declared among the general SDK errors; the order of cases has
                // no effect on the result.
                errorMessage = "Socket response timeout";
                break;
            }
            case SOCKET_ERROR: {
                errorMessage = "Socket error";
                break;
            }
            case SOCKET_UNKNOWN_ERROR: {
                errorMessage = "Socket unknown error";
                break;
            }
            case SERVER_INTERNAL_ERROR: {
                errorMessage = "Gamebase Server internal error";
                break;
            }
            case SERVER_REMOTE_SYSTEM_ERROR: {
                errorMessage = "Gamebase Server remote system error";
                break;
            }
            case SERVER_UNKNOWN_ERROR: {
                errorMessage = "Gamebase Server unknown error";
                break;
            }

            // Reached for every code without a case above, including SUCCESS (0), SAME_REQUESTOR
            // (8), NOT_GUEST_OR_HAS_OTHERS (9), codes 11 to 15, 31, 32, 51, UNKNOWN_ERROR (9999)
            // and raw negative server codes. No break is needed because it is the last label.
            default: {
                errorMessage = "Unknown error";
            }
        }

        return errorMessage;
    }

    /**
     * Generates an error code by using response code of server module.
     *
     * @param serverErrorCode Error code returned by server module.
     * @param apiName         Name of the API which received the server error code.
     * @return Error code.
     * @see #newError(String, int, Intent)
     * @see #newError(String, int, Throwable)
     * @see #newErrorMessage(int)
     * @see #newErrorWithAppendMessage(String, int, String)
     * @see #newErrorWithAppendMessage(String, int, String, Intent)
     * @see #newErrorWithAppendMessage(String, int, String, Throwable)
     * @see #newErrorWithAppendMessage(String, int, String, Intent, Throwable)
     */
    public static int newClientErrorCode(final int serverErrorCode, final @NonNull String apiName) {
        int clientErrorCode;
        // Translates a negative server result code into one of this class's client codes. Several
        // server codes map to one client code, so the mapping cannot be reversed. Example:
        // -4000925 returns AUTH_TRANSFERACCOUNT_ALREADY_EXIST_ID (3047). Each server value may
        // appear in only one case, or the switch will not compile.
        switch (serverErrorCode) {

            // Launching
            case -5100201: {
                clientErrorCode = LAUNCHING_SERVER_ERROR;
                break;
            }

            // GamebaseServer
            case -5000101:
            // These two, like the groups starting at -5110201 and -5110920, all yield
            // SERVER_INTERNAL_ERROR (8001). They are separate groups only by layout; merging them
            // would not change any result.
            case -5000001: {
                clientErrorCode = SERVER_INTERNAL_ERROR;
                break;
            }
            // -5000002 is the only server code that gives SERVER_REMOTE_SYSTEM_ERROR (8002).
            case -5000002: {
                clientErrorCode = SERVER_REMOTE_SYSTEM_ERROR;
                break;
            }
            case -5110201:
            case -5000202: {
                clientErrorCode = SERVER_INTERNAL_ERROR;
                break;
            }
            case -5110920:
            case -5040201:
            case -5040202:
            case -4000920:
            case -4000921:
            case -4000922:
            case -4000923:
            case -4000924: {
                clientErrorCode = SERVER_INTERNAL_ERROR;
                break;
            }
            // Differs from -4001001 by one digit; that one maps to PURCHASE_INACTIVE_PRODUCT_ID
            // (4005), this one to a product that does not exist (4006).
            case -4041001: {
                clientErrorCode = PURCHASE_NOT_EXIST_PRODUCT_ID;
                break;
            }
            // The pair is easy to swap: 411 gives the different-authKey code (3315), 410 the
            // different-IdP code (3314).
            case -4000411: {
                clientErrorCode = AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_AUTHKEY;
                break;
            }
            case -4000410: {
                clientErrorCode = AUTH_ADD_MAPPING_FORCIBLY_DIFFERENT_IDP;
                break;
            }
            // -4000409 is the only server code that yields SAME_REQUESTOR (8).
            case -4000409: {
                clientErrorCode = SAME_REQUESTOR;
                break;
            }
            case -4000405:
            // -4010205 sits with the -40004xx codes because it also maps to BANNED_MEMBER (7),
            // while its neighbour -4010204 maps to INVALID_MEMBER.
            case -4010205:
            case -4000406: {
                clientErrorCode = BANNED_MEMBER;
                break;
            }
            case -4000404: {
                // Only this case and -4010203 read apiName. The match ignores case, so
                // "TokenLogin" and "tokenlogin" both select this branch. equalsIgnoreCase is
                // called on apiName, so a null apiName throws NullPointerException here, yet is
                // never touched for other server codes.
                if (apiName.equalsIgnoreCase("tokenLogin")) {
                    clientErrorCode = AUTH_TOKEN_LOGIN_FAILED;
                } else if (apiName.equalsIgnoreCase("idPLogin")) {
                    clientErrorCode = AUTH_IDP_LOGIN_FAILED;
                } else if (apiName.equalsIgnoreCase("addMapping")) {
                    clientErrorCode = AUTH_ADD_MAPPING_FAILED;
                } else if (apiName.equalsIgnoreCase("removeMapping")) {
                    clientErrorCode = AUTH_REMOVE_MAPPING_FAILED;
                } else if (apiName.equalsIgnoreCase("withdraw")) {
                    clientErrorCode = AUTH_WITHDRAW_FAILED;
                } else if (apiName.equalsIgnoreCase("logout")) {
                    clientErrorCode = AUTH_LOGOUT_FAILED;
                } else {
                    // A name outside the six listed gives AUTH_UNKNOWN_ERROR (3999). Example:
                    // (-4000404, "removeMapping") returns AUTH_REMOVE_MAPPING_FAILED (3401).
                    clientErrorCode = AUTH_UNKNOWN_ERROR;
                }
                break;
            }
            case -4010203: {
                // -4010203 splits by API: tokenLogin gets 3102, and any other name, unknown ones
                // included, gets 3011, the same as -4010003 and -4010101 below.
                if (apiName.equalsIgnoreCase("tokenLogin")) {
                    clientErrorCode = AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO;
                } else {
                    clientErrorCode = AUTH_INVALID_GAMEBASE_TOKEN;
                }
                break;
            }
            case -4010003:
            case -4010101: {
                clientErrorCode = AUTH_INVALID_GAMEBASE_TOKEN;
                break;
            }
            // Three server codes map to INVALID_MEMBER (6), distinct from the banned group above.
            case -4000403:
            case -4000402:
            case -4010204: {
                clientErrorCode = INVALID_MEMBER;
                break;
            }
            // The two remove-mapping refusals: -4050201 gives the logged-in IdP code (3403),
            // -4060401 below the last mapped IdP code (3402).
            case -4050201: {
                clientErrorCode = AUTH_REMOVE_MAPPING_LOGGED_IN_IDP;
                break;
            }
            case -4060401: {
                clientErrorCode = AUTH_REMOVE_MAPPING_LAST_MAPPED_IDP;
                break;
            }
            // In the -41204xx group, 404 gives NOT_GUEST_OR_HAS_OTHERS (9), 405 the guest IdP
            // refusal (3305), 401 mapped to another member (3302) and 402 same IdP (3303).
            case -4120404: {
                clientErrorCode = NOT_GUEST_OR_HAS_OTHERS;
                break;
            }
            case -4120405: {
                clientErrorCode = AUTH_ADD_MAPPING_CANNOT_ADD_GUEST_IDP;
                break;
            }
            case -4120401: {
                clientErrorCode = AUTH_ADD_MAPPING_ALREADY_MAPPED_TO_OTHER_MEMBER;
                break;
            }
            case -4120402: {
                clientErrorCode = AUTH_ADD_MAPPING_ALREADY_HAS_SAME_IDP;
                break;
            }
            // The pairing is easy to swap: 402 means not waiting for withdrawal (3603), 404 below
            // means already waiting (3602).
            case -4130402: {
                clientErrorCode = AUTH_WITHDRAW_NOT_TEMPORARY_WITHDRAW;
                break;
            }
            case -4130404: {
                clientErrorCode = AUTH_WITHDRAW_ALREADY_TEMPORARY_WITHDRAW;
                break;
            }
            // -4100401 is a plain withdraw failure; unlike -4000404 it does not depend on apiName.
            case -4100401: {
                clientErrorCode = AUTH_WITHDRAW_FAILED;
                break;
            }

            // Forcing mapping key and Transfer Account
            case -4100405: {
                // The -41004xx codes split between forcing mapping keys (405 expired, 404 used)
                // and transfer accounts (403 expired, 402 used); neighbouring values do not share
                // a meaning, so each is mapped on its own.
                clientErrorCode = AUTH_ADD_MAPPING_FORCIBLY_EXPIRED_KEY;
                break;
            }
            case -4100404: {
                clientErrorCode = AUTH_ADD_MAPPING_FORCIBLY_ALREADY_USED_KEY;
                break;
            }
            case -4100403: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_EXPIRED;
                break;
            }
            case -4100402: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_ALREADY_USED;
                break;
            }
            // The -4040xxx transfer account codes are scattered: 901 console condition (3045), 403
            // not issued (3046), 920 invalid ID (3043).
            case -4040901: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_CONSOLE_NO_CONDITION;
                break;
            }
            case -4040403: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_NOT_EXIST;
                break;
            }
            case -4040920: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_INVALID_ID;
                break;
            }
            case -4000927: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_INVALID_PASSWORD;
                break;
            }
            case -4000925: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_ALREADY_EXIST_ID;
                break;
            }
            case -4000901: {
                clientErrorCode = AUTH_TRANSFERACCOUNT_BLOCK;
                break;
            }

            case -4150101:
            case -4000201: {
                clientErrorCode = INVALID_JSON_FORMAT;
                break;
            }
            case -4000006:
            case -4000005:
            case -4000004:
            case -4000003:
            case -4000002:
            case -4000001:
            case -4000202:
            case -4000401:
            case -4010001:
            case -4010002:
            case -4010004:
            case -4010202:
            // Thirteen server codes collapse into INVALID_PARAMETER (3); the client code alone
            // cannot tell which parameter the server rejected.
            case -4040201: {
                clientErrorCode = INVALID_PARAMETER;
                break;
            }

            // Purchase
            case -4001001: {
                clientErrorCode = PURCHASE_INACTIVE_PRODUCT_ID;
                break;
            }

            // UI
            case -4001106: {
                clientErrorCode = UI_TERMS_UNREGISTERED_SEQ;
                break;
            }
            case -4001108: {
                clientErrorCode = UI_TERMS_NOT_EXIST_IN_CONSOLE;
                break;
            }
            case -4001110: {
                clientErrorCode = UI_TERMS_NOT_EXIST_FOR_DEVICE_COUNTRY;
                break;
            }
            // These give the general NOT_SUPPORTED (10), never one of the platform-specific codes
            // 11 to 15.
            case -4040101:
            case -4040202: {
                clientErrorCode = NOT_SUPPORTED;
                break;
            }

            // Launching
            case -4040303: {
                // The -40403xx launching codes run 301 to client ID missing (2002), 302 to app
                // unregistered (2003), 303 to client unregistered (2004).
                clientErrorCode = LAUNCHING_UNREGISTERED_CLIENT;
                break;
            }
            case -4040302: {
                clientErrorCode = LAUNCHING_UNREGISTERED_APP;
                break;
            }
            case -4040301: {
                clientErrorCode = LAUNCHING_NOT_EXIST_CLIENT_ID;
                break;
            }

            // -4040401, -4040403 and -4040404 look alike but map to a missing member (3003), a
            // missing transfer account (3046) and a missing forcing mapping key (3311).
            case -4040404: {
                clientErrorCode = AUTH_ADD_MAPPING_FORCIBLY_NOT_EXIST_KEY;
                break;
            }
            case -4040401: {
                clientErrorCode = AUTH_NOT_EXIST_MEMBER;
                break;
            }

            default: {
                // Any value without a case, including 0 and positive numbers, gives
                // SERVER_UNKNOWN_ERROR (8999); this method never returns SUCCESS.
                clientErrorCode = SERVER_UNKNOWN_ERROR;
            }
        }

        return clientErrorCode;
    }
}
