package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.auth.ticket.data.ShortTermsTicketRequestInfo
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.requestContactURLInternal
import com.pridalio.android.gamebase.sendInternalReport
import com.pridalio.android.gamebase.ticket.TicketExpiration
import com.pridalio.android.gamebase.util.UrlUtil
import java.net.URI
import org.json.JSONObject

/**
 * Defines the contact open method to support the "opencontact" scheme link.
 *
 * We provides 3 methods by default.
 *
 * 1. Show the contact URL with `WebView`.
 *
 * 2. Show the contact URL with `WebBrowser`.
 *
 * 3. Load the contact URL to the `WebView`.
 *
 * @property mRequiredLoginForTicket Indicates whether login is required before creating a ticket using the user information contained in the scheme.
 *
 *     If the `requiredLoginForTicket` is `true`, create a ticket with the user account information registered in Gamebase.
 *
 *     If it is not logged in at the time of ticket creation, ticket creation cannot be attempted.
 *
 *     If the `requiredLoginForTicket` is `false`, create a ticket with the information contained in scheme.
 */
class OpenContactProtocol(
    private val mRequiredLoginForTicket: Boolean = true,
) : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, scheme: String?): Boolean {
        val logTag = "OpenContactProtocol.shouldHandleCustomScheme"

        if (activity == null || view == null) {
            Logger.w(LOG_TAG, "'activity' or 'view' is empty.")
            sendInternalReport(logTag, "'activity' or 'view' is empty.")
            return true
        }

        if (scheme.isNullOrEmpty()) {
            Logger.w(LOG_TAG, "'scheme' or 'defaultCsUrl' is empty.")
            sendInternalReport(logTag, "'scheme' or 'defaultCsUrl' is empty.")

            openContact(logTag, activity, view, null, null)
            return true
        }

        val httpRequestInfo = JSONObject().put("scheme", scheme)
        val typeString = getQueryParameter(scheme, KEY_TYPE)
        val type = typeString?.let {
            try {
                OpenContactSchemeType.valueOf(it)
            } catch (error: Exception) {
                null
            }
        } ?: OpenContactSchemeType.loadurl
        val fallbackUrl = getQueryParameter(scheme, KEY_FALLBACK_URL)?.let {
            UrlUtil.decode(it)
        }
        if (mRequiredLoginForTicket && Gamebase.getUserID().isNullOrEmpty()) {
            Logger.w(LOG_TAG, "'requiredLoginForTicket' is 'true', but not logged in.")
            sendInternalReport(logTag, "'requiredLoginForTicket' is 'true', but not logged in.", null, httpRequestInfo)

            openContact(logTag, activity, view, type, fallbackUrl)
            return true
        }

        val purpose = getQueryParameter(scheme, KEY_PURPOSE) ?: "openContact"
        val userId = if (mRequiredLoginForTicket) {
            Gamebase.getUserID()
        } else {
            getQueryParameter(scheme, KEY_USER_ID) ?: Gamebase.getUserID()
        }
        if (userId.isNullOrEmpty()) {
            Logger.w(LOG_TAG, "'userId' is empty.")
            sendInternalReport(logTag, "'userId' is empty.", null, httpRequestInfo)

            openContact(logTag, activity, view, type, fallbackUrl)
            return true
        }

        val userName = getQueryParameter(scheme, KEY_USER_NAME)?.let { UrlUtil.decode(it) }

        val expiresInMinutes = try {
            getQueryParameter(scheme, KEY_EXPIRES_IN)?.toInt() ?: 10
        } catch (error: Exception) {
            10
        }.let { TicketExpiration.adjust(it) }

        val requestInfo = ShortTermsTicketRequestInfo(
            userId = userId,
            purpose = purpose,
            expiresIn = expiresInMinutes,
        )

        GamebaseCoroutine.launch(logTag) {
            // A ticket is only requested with a valid session when login is required.
            if (mRequiredLoginForTicket && Gamebase.getAccessToken().isNullOrEmpty()) {
                val message = I18N.SERVICE_UNSTABLED.toMessage()
                Logger.w(LOG_TAG, message)

                sendInternalReport(logTag, message)

                openContact(logTag, activity, view, type, fallbackUrl)
                return@launch
            }

            with(ShortTermsTicketApiRepository()) {
                createShortTermsTicket(requestInfo = requestInfo).fold(onSuccess = {
                    if (it.ticket == null) {
                        // service unstabled
                        val message = I18N.SERVICE_UNSTABLED.toMessage()
                        Logger.w(LOG_TAG, message)
                        sendInternalReport(logTag, message)
                    } else {
                        // The contact page opens with the ticket, by the link's type.
                        val contactUrl = if (fallbackUrl.isNullOrEmpty()) Gamebase.Launching.getLaunchingInformations().csUrl else fallbackUrl
                        if (contactUrl.isNullOrEmpty()) {
                            openContact(logTag, activity, view, type, fallbackUrl)
                        } else {
                            val configuration = ContactConfiguration.newBuilder().setUserName(userName).build()
                            GamebaseCoroutine.launch(logTag, block = requestContactURLInternal("GAMEBASE", configuration,
                                mapOf("userId" to userId, "ticket" to it.ticket), contactUrl) { url, _ -> openContactView(activity, view, type, url!!) })
                        }
                    }
                }, onFailure = {
                    val errorCode = it.errorCode ?: I18N.SERVICE_UNSTABLED.errorCode
                    sendInternalReport(
                        logTag,
                        "failed to create a ticket.",
                        it.toJson(),
                        httpRequestInfo,
                    )
                    val printUrl = when (type) {
                        OpenContactSchemeType.loadurl -> null
                        else -> fallbackUrl
                    }
                    Logger.e(LOG_TAG, errorCode, "$purpose-$userId-$userName- $printUrl")

                    openContact(logTag, activity, view, type, fallbackUrl)
                })
            }
        }
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putBoolean(KEY_REQUIRED_LOGIN_FOR_TICKET, mRequiredLoginForTicket)
        dest.writeBundle(bundle)
    }

    /**
     * The creator for this class.
     */
    companion object CREATOR : Parcelable.Creator<OpenContactProtocol> {

        override fun createFromParcel(parcel: Parcel): OpenContactProtocol {
            val bundle = parcel.readBundle(OpenContactProtocol::class.java.classLoader)
            return bundle?.let { OpenContactProtocol(it.getBoolean(KEY_REQUIRED_LOGIN_FOR_TICKET)) } ?: OpenContactProtocol()
        }

        override fun newArray(size: Int): Array<OpenContactProtocol?> {
            return arrayOfNulls(size)
        }

        /**
         * Scheme name
         */
        const val KEY_GAMEBASE_SCHEME = "gamebase"
        const val SCHEME_OPEN_CONTACT = "opencontact"

        /**
         * Query KEY
         */
        const val KEY_TYPE = "type"
        const val KEY_FALLBACK_URL = "fallbackUrl"
        const val KEY_USER_ID = "userId"
        const val KEY_USER_NAME = "userName"
        const val KEY_PURPOSE = "purpose"
        const val KEY_EXPIRES_IN = "expiresIn"

        /**
         * Bundle KEY
         */
        private const val KEY_REQUIRED_LOGIN_FOR_TICKET = "required_login_for_ticket"

        /**
         * logcat TAG
         */
        private const val LOG_TAG = "OpenContactProtocol"

        /**
         * @param scheme "opencontact"가 포함된 스키마.
         * @param key query `key`
         * @return query `key`와 연결된 `value`.
         */
        private fun getQueryParameter(scheme: String, key: String): String? {
            val query = URI(scheme).rawQuery ?: return null
            val queryItems: List<Pair<String, String>> = query.let { q ->
                q.split("&")
                    .filter { it.contains("=") }
            }.map { pair ->
                pair.split("=").let { it[0] to it[1] }
            }
            return queryItems.firstOrNull { it.first == key }?.second
        }

        /**
         * Open URL [url] with [activity], [view], [type].
         *
         * @param activity `Activity`.
         * @param view `activity`에서 `Gamebase`가 `Scheme`처리를 받은 `WebView`.
         * @param url 열릴 URL.
         */
        private fun openContactView(
            activity: Activity, view: WebView,
            type: OpenContactSchemeType, url: String,
        ) {
            when (type) {
                OpenContactSchemeType.showwebview -> {
                    activity.runOnUiThread {
                        Gamebase.WebView.showWebView(activity, url)
                    }
                }
                OpenContactSchemeType.openbrowser -> {
                    activity.runOnUiThread {
                        Gamebase.WebView.openWebBrowser(activity, url)
                    }
                }
                OpenContactSchemeType.loadurl -> {
                    activity.runOnUiThread {
                        view.loadUrl(url)
                    }
                }
            }
        }

        private const val GAMEBASE_LOG_TAG = "OpenContactProtocol"

        /**
         * @param logTag 로그
         * @param activity [openContactView]
         * @param view [openContactView]
         * @param type [openContactView]
         * @param fallbackUrl [openContactView]
         */
        private fun openContact(
            logTag: String,
            activity: Activity, view: WebView,
            type: OpenContactSchemeType?,
            fallbackUrl: String?,
        ) {
            val validType = type ?: OpenContactSchemeType.loadurl
            val launchingUrl = Gamebase.Launching.getLaunchingInformations().csUrl
            when {
                // 1. 'opencontact' url의 'fallbackUrl'가 존재하면 그 주소를 연다.
                !fallbackUrl.isNullOrEmpty() -> openContactView(activity, view, validType, fallbackUrl)
                // 2. Launching 정보의 'csUrl'이 존재하면 그 주소를 연다.
                !launchingUrl.isNullOrEmpty() -> openContactView(activity, view, validType, launchingUrl)
                // 3. 그 주소들이 하나도 없으면 에러를 로그한다.
                else -> {
                    val message = "'fallbackUrl' and 'launchingInfo.csUrl' is empty."
                    Logger.w(GAMEBASE_LOG_TAG, message)
                    sendInternalReport(
                        logTag,
                        message,
                    )
                }
            }
        }
    }
}
