/*
 * Adapts Weibo sign-in to the AuthProvider interface. initialize reads and validates configuration
 * into fields. login, which must follow it, first tries to refresh a cached token over HTTP and
 * otherwise runs the Weibo SDK authorization, turning the result into an AuthProviderCredential.
 * Login work runs in a launched coroutine, so results arrive through the callback after the call
 * returns. The SDK's listener callbacks are bridged into a suspend function, and both thrown
 * exceptions and SDK errors are retried after a delay up to a fixed count. Tokens persist through
 * WeiboAccessToken, which logout and withdraw revoke and clear.
 */
package com.pridalio.android.gamebase.auth.weibo

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.pridalio.android.gamebase.auth.weibo.network.WeiboHttp
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.NetworkManager
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.data.AuthProviderCredential
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.validation.ValidationUtil
import com.pridalio.android.gamebase.sendInternalReport
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

class AuthWeibo : AuthProvider {
    /**
     * Set by each validation step in initialize; it is null after a full successful run and is
     * what getError returns.
     */
    private var lastError: GamebaseException? = null
    private var providerName: String? = null
    private var clientId: String? = null
    private var redirectUri: String? = null
    private var scope: String? = null
    private var apiUrl: String? = null
    /**
     * Created in login and kept so onActivityResult can pass activity results back to the SDK.
     */
    private var wbapi: IWBAPI? = null
    /**
     * Stored by login for the same forwarding; both fields stay null until login runs.
     */
    private var activity: Activity? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Before login has created the SDK handle, this does nothing.
        wbapi?.authorizeCallback(activity, requestCode, resultCode, data)
    }

    override fun isSupported(): Boolean {
        return true
    }

    override fun getAdapterVersion(): String {
        return "2.47.0"
    }

    override fun initialize(applicationContext: Context, authProviderConfiguration: AuthProviderConfiguration) {
        Logger.d(TAG, "initialize()")

        Logger.d(TAG, "Auth Weibo Adapter Version: ${getAdapterVersion()}")
        Logger.d(TAG, "Weibo SDK Version: 12.5.0")
        Logger.d(TAG, "WBSDK_VERSION: 2202")

        // Each check stops initialize at the first failure and leaves later fields unset. Login
        // later dereferences providerName and clientId with !!, so it needs a successful
        // initialize first.
        lastError = ValidationUtil.checkNotNull(applicationContext, "applicationContext")
        if (lastError != null) {
            return
        }
        lastError = ValidationUtil.checkNotNull(authProviderConfiguration, "authProviderConfiguration")
        if (lastError != null) {
            return
        }
        lastError = ValidationUtil.checkNotNull(authProviderConfiguration.getProviderName(), "authProviderConfiguration.providerName")
        if (lastError != null) {
            return
        }

        authProviderConfiguration.getProviderName().let {
            providerName = it
            Logger.v(TAG, "providerName: $providerName")
        }

        lastError = ValidationUtil.checkNotNull(authProviderConfiguration.getClientId(), "authProviderConfiguration.clientId")
        if (lastError != null) {
            return
        }

        authProviderConfiguration.getClientId().let {
            clientId = it
            Logger.v(TAG, "clientId: $clientId")
        }

        // A failing getAdditionalInfo is treated as an empty map, so scope becomes null and apiUrl
        // falls back to the default.
        val configuration: Map<String, *> = try {
            authProviderConfiguration.getAdditionalInfo()
        } catch (ignored: Exception) {
            HashMap<String, Any>()
        }

        // Joins the list with commas, e.g. listOf("email", "invitation_write") gives
        // "email,invitation_write". An empty list makes reduce throw and a non-list value fails
        // the cast; both give DEFAULT_SCOPE_LIST. With no scope key at all, scope stays null.
        scope = configuration[SCOPE_LIST]?.run {
            try {
                (this as List<String>).reduce { acc, next ->
                    "$acc,$next"
                }
            } catch (ignored: Exception) {
                DEFAULT_SCOPE_LIST
            }
        }

        redirectUri = authProviderConfiguration.getRedirectUri() ?: DEFAULT_REDIRECT_URI
        apiUrl = configuration[OAUTH_API_URL_KEY] as String?

        if (!apiUrl.isNullOrEmpty() && apiUrl != DEFAULT_OAUTH_AUTH_URL) {
            sendInternalReport("AuthWeibo.initialize()", "'additional.oauthApiUrl' value has changed : $apiUrl")
        }

        if (apiUrl.isNullOrEmpty()) {
            // The default ends in a slash, which refreshAccessToken and revokeAccessToken rely on
            // when appending endpoint names.
            apiUrl = DEFAULT_OAUTH_AUTH_URL
        }

        Logger.v(TAG, "REDIRECT URL: $redirectUri")
        Logger.v(TAG, "SCOPE: $scope")
        Logger.v(TAG, "API URL: $apiUrl")
    }

    override fun login(activity: Activity, authProviderConfiguration: AuthProviderConfiguration, callback: AuthProvider.LoginCallback<AuthProviderCredential>?) {
        this.activity = activity

        Logger.d(TAG, "login()")
        // Runs asynchronously, so login returns before any callback is invoked.
        GamebaseCoroutine.launch("AuthWeibo.login()") {
            val applicationContext: Context = activity.applicationContext
            try {
                val weiboAccessToken = WeiboAccessToken.load()
                weiboAccessToken?.run {
                    Logger.d(TAG, "Found access token cache.\nRefresh token.")
                    // An exception in the Pair means the HTTP call or JSON parsing failed, while
                    // null with null means the server answered without a usable token.
                    val (refreshedWeiboAccessToken, exception) = requestRefreshToken(authProviderConfiguration, this@AuthWeibo, weiboAccessToken)
                    // On an exception the cache is kept and control falls through to a fresh SDK
                    // authorization.
                    if (exception == null) {
                        val accessToken = refreshedWeiboAccessToken?.getAccessToken()
                        // Both token and uid are required because createAuthCredential takes
                        // non-null strings for each.
                        if (accessToken != null && refreshedWeiboAccessToken?.getUid() != null) {
                            Logger.d(TAG, "Refresh token succeeded.")
                            WeiboAccessToken.save(refreshedWeiboAccessToken)
                            callback?.run {
                                val authCredential = createAuthCredential(providerName!!, refreshedWeiboAccessToken.getAccessToken()!!, refreshedWeiboAccessToken.getUid()!!)
                                onCompleted(authCredential, null)
                            }
                            return@launch
                        }

                        Logger.d(TAG, "Tried refresh token, but token is not valid.\nDelete token cache.")
                        // The cache is kept while disconnected, so an unusable refresh result
                        // without a connection does not erase the stored token.
                        if (NetworkManager.isNetworkConnected(applicationContext)) {
                            WeiboAccessToken.clear()
                        }
                    }
                }
            } catch (unknownException: Exception) {
                // Any exception during the cache check is reported and then falls through to
                // interactive authorization, just like a failed refresh.
                sendInternalReport("AuthWeibo.login()", "Unknown exception when check access token cache", GamebaseException(DOMAIN, -1, "Unknown exception when check access token cache", unknownException))
                Logger.w(TAG, "Unknown exception when check access token cache\nDelete token cache.")
                if (NetworkManager.isNetworkConnected(applicationContext)) {
                    WeiboAccessToken.clear()
                }
            }

            // Reached when no cached token exists or the refresh did not yield one.
            val authInfo = AuthInfo(activity, clientId!!, redirectUri, scope)
            wbapi = WBAPIFactory.createWBAPI(activity)
            // Reported as a failure because authorization and onActivityResult both need this
            // handle.
            if (wbapi == null) {
                callback?.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_UNKNOWN_ERROR, "WBAPIFactory.createWBAPI() failed.\nmWBAPI == null"))
                return@launch
            }

            wbapi!!.registerApp(activity, authInfo)

            // Suspends until a listener callback or the retry helper resumes the continuation.
            val (token, exception) = suspendWBAPIAuthorize(activity, wbapi!!)
            if (exception != null) {
                when (exception.code) {
                    // AUTH_USER_CANCELED is the code onCancel() sets, so a user cancel is reported as a
                    // cancel rather than a failure.
                    GamebaseError.AUTH_USER_CANCELED -> callback?.onCancel(null)
                    else -> callback?.onFailure(exception)
                }
                return@launch
            }
            // Persists the SDK token, including its refresh token, so the next login can take the
            // refresh path instead of showing the UI.
            WeiboAccessToken.save(WeiboAccessToken().apply { setAccessToken(token!!.accessToken); setRefreshToken(token.refreshToken); setUid(token.uid) })
            callback?.run {

                val authCredential = createAuthCredential(providerName!!, token!!.accessToken, token.uid)
                onCompleted(authCredential, null)
            }
        }
    }

    override fun logout(activity: Activity?, callback: AuthProvider.LogoutCallback?) {
        Logger.d(TAG, "logout()")
        activity?.let {
            // With a null activity, nothing is revoked or cleared and the callback is not run.
            activity.applicationContext.logoutWeibo { callback?.onSuccess() }
        }
    }

    override fun withdraw(activity: Activity, callback: AuthProvider.WithdrawCallback?) {
        Logger.d(TAG, "withdraw()")
        // Withdrawal does the same revoke-and-clear as logout; no separate server call is made
        // here.
        activity.applicationContext.logoutWeibo { callback?.onSuccess() }
    }

    override fun getAccessToken(): Nothing? {
        return null
    }

    override fun getProviderName(): String? {
        return providerName
    }

    override fun getUserId(): String? {
        // Reads the uid from the persisted token rather than a field, so it reflects the last
        // saved login and is null after logout clears the cache.
        return WeiboAccessToken.load()?.getUid()
    }

    override fun getProfile(): Nothing? {
        return null
    }

    override fun getError(): GamebaseException? {
        return lastError
    }

    /**
     * Bridges the listener-based SDK call into a suspend function, resuming with either a token or
     * a GamebaseException.
     */
    private suspend fun suspendWBAPIAuthorize(activity: Activity, wbapi: IWBAPI): Pair<Oauth2AccessToken?, GamebaseException?> =
        suspendCancellableCoroutine { continuation ->
            Logger.d(TAG, "suspendWBAPIAuthorize()")
            // Retries only when authorize itself throws synchronously; errors reported later
            // through onError are retried by the listener instead.
            repeatFuncWhenExceptionOccurred({
                wbapi.authorize(activity, createAuthListener(activity, wbapi) { token, exception ->
                    continuation.resume(token to exception)
                })
            }, { throwable ->
                continuation.resume(null to GamebaseException(DOMAIN, -1, "WBAPI.authorize() failed.", throwable))
            })
        }

    /**
     * retryAcc counts attempts so far. Each retry builds a new listener with the count incremented
     * and the same callback, so the final outcome still reaches the one continuation.
     */
    private fun createAuthListener(
        activity: Activity,
        wbapi: IWBAPI,
        delayTimeMs: Long = 500L,
        retryAcc: Int = 0,
        maxRetryCount: Int = 6,
        callback: (Oauth2AccessToken?, GamebaseException?) -> Unit
    ): WbAuthListener {
        return object : WbAuthListener {
            override fun onComplete(token: Oauth2AccessToken) {
                callback(token, null)
            }

            override fun onError(error: UiError) {
                // Authorization is tried again after a delay until the retry limit is reached.
                if (retryAcc + 1 < maxRetryCount) {
                    retryAuthorize(activity, wbapi, delayTimeMs, retryAcc + 1, callback)
                    return
                }
                callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_UNKNOWN_ERROR, "Weibo authorize failed : ${error.errorMessage}"))
            }

            override fun onCancel() {
                // Carries AUTH_USER_CANCELED so that login can tell a cancel from a failure.
                callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_USER_CANCELED, "Weibo authorize canceled."))
            }
        }
    }

    private fun retryAuthorize(
        activity: Activity,
        wbapi: IWBAPI,
        delayTimeMs: Long,
        retryAcc: Int,
        callback: (Oauth2AccessToken?, GamebaseException?) -> Unit
    ) {
        // The delay runs in a coroutine so the SDK callback thread is not blocked while waiting.
        GamebaseCoroutine.launch {
            delay(delayTimeMs)
            wbapi.authorize(activity, createAuthListener(activity, wbapi, delayTimeMs, retryAcc, callback = callback))
        }
    }

    // Runs the action and, if it throws, runs it again after a delay until the repeat limit is reached.
    private fun repeatFuncWhenExceptionOccurred(
        action: () -> Unit,
        failAction: (Throwable) -> Unit,
        delayTimeMs: Long = 500L,
        repeatAcc: Int = 0,
        repeatMaxCount: Int = 6
    ) {
        try {
            action()
        } catch (e: Exception) {
            // Uses the same count as the listener: repeatAcc 0 to 5 gives six tries before
            // failAction runs. The recursive call passes no repeatMaxCount, so the default applies
            // on every level.
            if (repeatAcc + 1 >= repeatMaxCount) {
                failAction(e)
                return
            }
            GamebaseCoroutine.launch {
                delay(delayTimeMs)
                Logger.w(TAG, "Retry after exception : $e")
                repeatFuncWhenExceptionOccurred(action, failAction, delayTimeMs, repeatAcc + 1)
            }
        }
    }

    private fun Context.logoutWeibo(callback: () -> Unit) {
        // Revocation is attempted before the cache is cleared, since it needs the stored access
        // token. The callback runs after both steps, whatever the revoke result.
        GamebaseCoroutine.launch("AuthWeibo.logoutWeibo()") {
            revokeAccessToken(WeiboAccessToken.load()?.getAccessToken())
            WeiboAccessToken.clear()
            callback()
        }
    }

    /**
     * Returns (null, throwable) when the request fails and (null, exception) on unparsable JSON. A
     * body with access_token yields a saved token, and any other status or body gives (null,
     * null).
     */
    private fun refreshAccessToken(weiboAccessToken: WeiboAccessToken, params: Map<String, String>): Pair<WeiboAccessToken?, Throwable?> {
        val (responseCode, response, throwable) = WeiboHttp.request("POST", "${apiUrl}access_token", params)
        if (throwable != null) {
            return null to throwable
        }
        if (WeiboHttp.isSuccessful(responseCode)) {
            if (response != null) {
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.has("access_token")) {
                        // The response supplies only the access token; the refresh token and uid
                        // are carried over from the cached token.
                        val refreshedWeiboAccessToken = WeiboAccessToken().apply {
                            setAccessToken(jsonObject.getString("access_token"))
                            setRefreshToken(weiboAccessToken.getRefreshToken())
                            setUid(weiboAccessToken.getUid())
                        }
                        WeiboAccessToken.save(refreshedWeiboAccessToken)
                        return refreshedWeiboAccessToken to null
                    }
                    Logger.w(TAG, "Request refresh access token succeeded.\nBut access_token is not exist!\nResponse : $response")
                } catch (e: Exception) {
                    Logger.w(TAG, "Request refresh access token failed : $e")
                    return null to e
                }
            }
            Logger.w(TAG, "Request refresh access token succeeded.\nBut response is null!")
        } else {
            Logger.w(TAG, "Request refresh access token failed.\nResponseCode : $responseCode\nResponse : $response")
        }
        return null to null
    }

    private fun revokeAccessToken(accessToken: String?) {
        if (accessToken.isNullOrEmpty()) {
            return
        }
        // The response is not examined, and logout clears the cache regardless of it.
        WeiboHttp.request("POST", "${apiUrl}revokeoauth2", hashMapOf("access_token" to accessToken))
    }

    companion object {
        private const val TAG = "AuthWeibo"
        /**
         * Used as the error domain of every GamebaseException this class creates.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.auth.weibo.AuthWeibo"

        private const val OAUTH_API_URL_KEY = "oauthApiUrl"
        private const val DEFAULT_OAUTH_AUTH_URL = "https://api.weibo.com/oauth2/"
        private const val DEFAULT_REDIRECT_URI = "https://api.weibo.com/oauth2/default.html"

        private const val SCOPE_LIST = "scope"
        /**
         * Applied only when a configured scope value cannot be joined, not when the key is
         * missing.
         */
        private const val DEFAULT_SCOPE_LIST = "email," +
                "direct_messages_read," +
                "direct_messages_write," +
                "friendships_groups_read," +
                "friendships_groups_write," +
                "statuses_to_me_read," +
                "follow_app_official_microblog," +
                "invitation_write"

        /**
         * Lives in the companion yet reads the instance's redirectUri, so it takes the instance as
         * a parameter. toString turns a null value into the text "null" in the form parameters.
         */
        private fun requestRefreshToken(authProviderConfiguration: AuthProviderConfiguration, authWeibo: AuthWeibo, weiboAccessToken: WeiboAccessToken): Pair<WeiboAccessToken?, Throwable?> {
            val params = HashMap<String, String>().apply {
                put("client_id", authProviderConfiguration.getClientId().toString())
                put("client_secret", authProviderConfiguration.getClientSecret().toString())
                put("grant_type", "refresh_token")
                put("redirect_uri", authWeibo.redirectUri.toString())
                put("refresh_token", weiboAccessToken.getRefreshToken().toString())
            }

            return authWeibo.refreshAccessToken(weiboAccessToken, params)
        }

        /**
         * Builds the nested map the credential expects, with the uid placed inside extra_params
         * rather than at the top level beside provider_name and access_token.
         */
        private fun createAuthCredential(providerName: String, accessToken: String, uid: String): AuthProviderCredential {
            val extraParams = HashMap<String, String>().apply {
                put("uid", uid)
            }

            val authCredential = HashMap<String, Any>().apply {
                put("provider_name", providerName)
                put("access_token", accessToken)
                put("extra_params", extraParams)
            }

            return AuthProviderCredential(authCredential)
        }
    }
}
