/*
 * Logs the user in through a web page. login starts MemberWebViewLoginActivity with the page
 * settings and keeps the callback. onActivityResult then turns the activity's result into a
 * credential, a cancel or a failure. The callback is held only between those two calls, and the
 * access token only until logout or withdrawal. initialize must run first, since it loads the
 * settings that login reads.
 */
package com.pridalio.android.gamebase.auth.member

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.data.AuthProviderCredential
import com.pridalio.android.gamebase.base.validation.ValidationUtil

/**
 * The member web login IdP: its login page (IdP settings `additional.url`, `title`, colours and
 * `serviceCallbackUrl`) opens in [MemberWebViewLoginActivity], whose session, token and code become
 * the credential.
 */
class AuthMember : AuthProvider {
    private var providerName: String? = null
    private var settings: Map<String, Any?> = emptyMap()
    private var lastError: GamebaseException? = null
    private var accessToken: String? = null
    private var callback: AuthProvider.LoginCallback<AuthProviderCredential>? = null

    override fun isSupported(): Boolean = true

    override fun getAdapterVersion(): String = "2.47.0"

    override fun initialize(applicationContext: Context, configuration: AuthProviderConfiguration) {
        providerName = configuration.providerName
        settings = configuration.additionalInfo
        // Checks url first, then serviceCallbackUrl, and keeps the first one that is missing as
        // the error; when both are present the error is null.
        lastError = ValidationUtil.checkNotNull(settings["url"], "additional.url")
            ?: ValidationUtil.checkNotNull(settings["serviceCallbackUrl"], "additional.serviceCallbackUrl")
    }

    override fun login(activity: Activity, configuration: AuthProviderConfiguration, callback: AuthProvider.LoginCallback<AuthProviderCredential>?) {
        this.callback = callback
        val intent = Intent(activity, MemberWebViewLoginActivity::class.java)
        // Only settings that are present are copied, as strings. A missing key adds no extra
        // instead of a null extra.
        listOf("url", "title", "titleBgColor", "titleTextColor", "serviceCallbackUrl").forEach { key ->
            settings[key]?.let { intent.putExtra(key, it.toString()) }
        }
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code, or arriving when no login is pending, are ignored.
        // The callback is cleared before it is called, so a repeated result cannot call it twice.
        val callback = callback.takeIf { requestCode == REQUEST_CODE } ?: return
        this.callback = null
        when (resultCode) {
            Activity.RESULT_OK -> {
                // Kept so that getAccessToken returns it until logout.
                accessToken = data?.getStringExtra("accessToken")
                val credential = AuthProviderCredential(providerName, accessToken, data?.getStringExtra("authCode"))
                // Only when the page returned a session is it added under extra_params, as a map
                // holding the key session.
                data?.getStringExtra("authSession")?.let { credential.toMap()["extra_params"] = mapOf("session" to it) }
                callback.onCompleted(credential, null)
            }
            Activity.RESULT_CANCELED -> callback.onCancel(null)
            else -> callback.onFailure(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, data?.getStringExtra("errorJsonString")))
        }
    }

    override fun logout(activity: Activity?, callback: AuthProvider.LogoutCallback?) {
        accessToken = null
        callback?.onSuccess()
    }

    /**
     * Withdrawal is a local logout and tells the caller it succeeded; no server call is made here.
     */
    override fun withdraw(activity: Activity, callback: AuthProvider.WithdrawCallback?) = logout(activity, null).also { callback?.onSuccess() }

    override fun getAccessToken(): String? = accessToken

    override fun getProviderName(): String? = providerName

    override fun getUserId(): String? = null

    override fun getProfile(): AuthProviderProfile? = null

    override fun getError(): GamebaseException? = lastError

    private companion object {
        const val DOMAIN = "com.pridalio.android.gamebase.auth.member.AuthMember"
        const val REQUEST_CODE = 38295
    }
}
