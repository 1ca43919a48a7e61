/*
 * Adapts the Gamebase push interface to CynoVioPush. initialize chooses a service zone, stores a
 * configuration builder and checks that the SDK and adapter versions match. registerToken,
 * unregisterToken, queryPush and queryTokenInfo each build a configuration from that builder and
 * re-run CynoVioPush.initialize with the push type given at construction. They then call the
 * library and turn each PushResult into callback arguments, so failures arrive as
 * GamebaseException values rather than thrown errors. The builder is the shared state, and
 * registerToken writes the language into it, so later builds reuse the last language set.
 */
package com.pridalio.android.gamebase.push.toastpush

import android.app.Activity
import android.content.Context
import android.os.Build

import androidx.annotation.Keep

import com.cynovio.android.ServiceZone
import com.cynovio.android.push.CynoVioPush
import com.cynovio.android.push.CynoVioPushAgreement
import com.cynovio.android.push.CynoVioPushConfiguration
import com.cynovio.android.push.PushResult
import com.cynovio.android.push.notification.CynoVioNotification
import com.cynovio.android.push.notification.CynoVioNotificationOptions
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.sendInternalReport
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.a.ZoneType
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.Pushable
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.push.toastpush.a.PushConverter

/**
 * Bridges Gamebase push calls to CynoVioPush. initialize() creates the configuration builder.
 * Every later operation builds from it and re-initializes CynoVioPush first, so any call before
 * initialize() fails with 5999 "configuration is null".
 */
@Keep
internal class PushAdapter constructor(mPushType: String) : GamebaseToastPushable {
    /**
     * Push type handed to CynoVioPush.initialize on every token or query call. It is fixed for the
     * lifetime of the adapter.
     */
    private val mPushType: String = mPushType

    /**
     * Stays null until initialize runs; every later build goes through it. registerToken changes
     * its language in place, so unregisterToken and both queries build with the last language
     * registered.
     */
    private var toastConfigBuilder: CynoVioPushConfiguration.Builder? = null

    /**
     * Reports problems by returning an error instead of throwing; null means the library was
     * initialized. A null configuration means initialize has not run yet.
     */
    private fun initializeToastPush(
        pushType: String?,
        configuration: CynoVioPushConfiguration?
    ): GamebaseException? {
        Logger.v("PushAdapter", "ToastPush.initialize($pushType, $configuration)")
        if (pushType == null) {
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                GamebaseError.PUSH_UNKNOWN_ERROR,
                "pushType is null"
            )
        }
        if (configuration == null) {
            return GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                GamebaseError.PUSH_UNKNOWN_ERROR,
                "configuration is null"
            )
        }
        CynoVioPush.initialize(pushType, configuration)
        return null
    }

    /**
     * Labels the result code and formats the message. For example, a NOT_INITIALIZE result with
     * message "m" becomes "NOT_INITIALIZE(<code>) : m", and an unlisted code gets an empty label,
     * as in "(<code>) : m".
     */
    private fun PushResult.toGamebaseException(): GamebaseException {
        val code = this.code
        val prefix = when (code) {
            PushResult.NOT_INITIALIZE -> "NOT_INITIALIZE"
            PushResult.PROVIDER_SDK_ERROR -> "PROVIDER_SDK_ERROR"
            PushResult.USER_ID_NOT_REGISTERED -> "USER_ID_NOT_REGISTERED"
            PushResult.UNSUPPORTED_PUSH_TYPE -> "UNSUPPORTED_PUSH_TYPE"
            PushResult.API_SERVER_ERROR -> "API_SERVER_ERROR"
            PushResult.TOKEN_NOT_REGISTERED -> "TOKEN_NOT_REGISTERED"
            PushResult.SUCCESS -> "OK"
            else -> ""
        }
        val message = "$prefix($code) : ${this.message}"
        val pushException = this.cause

        // When the library supplied a cause, it is chained into the inner exception; otherwise the
        // same PUSH_EXTERNAL_LIBRARY_ERROR is built without one.
        return pushException?.run {
            GamebaseError.newError(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                GamebaseError.PUSH_EXTERNAL_LIBRARY_ERROR,
                GamebaseException("TOAST Push SDK", code, message, pushException)
            )
        } ?: GamebaseError.newError(
            "com.pridalio.android.gamebase.toastpush.PushAdapter",
            GamebaseError.PUSH_EXTERNAL_LIBRARY_ERROR,
            GamebaseException("TOAST Push SDK", code, message)
        )
    }

    override fun initialize(
        activity: Activity,
        gamebasePushInitSettings: GamebaseToastPushInitSettings
    ): GamebaseException? {
        Logger.d("PushAdapter", "initialize(${gamebasePushInitSettings.appKey})")
        // Only alpha and beta zone types are mapped explicitly; any other value, including an
        // unrecognized one, selects REAL.
        val zone = when {
            ZoneType.isAlpha(gamebasePushInitSettings.zoneType) -> ServiceZone.ALPHA
            ZoneType.isBeta(gamebasePushInitSettings.zoneType) -> ServiceZone.BETA
            else -> ServiceZone.REAL
        }
        // The builder is stored before either version check, so later token calls can still build
        // a configuration even when initialize returns a version error.
        this.toastConfigBuilder = CynoVioPushConfiguration
            .newBuilder(activity, gamebasePushInitSettings.appKey)
            .setServiceZone(zone)

        val sdkVersion = Gamebase.getSDKVersion()

        val packagePrefix = "com.pridalio.android.gamebase.push"
        // Finds the provider adapter by naming convention: pushType "XYZ" gives package segment
        // "xyz" and class "PushXyz" under packagePrefix. Any reflection failure, such as a missing
        // class or a non-Pushable object, is swallowed, and only the fixed version check below
        // then applies.
        try {
            val pushName = gamebasePushInitSettings.pushType.lowercase()
            val adapterName = "Push${pushName.replaceFirstChar { it.uppercase() }}"
            val adapterCls = "$packagePrefix.$pushName.$adapterName"
            val clz = Class.forName(adapterCls)
            // Reads the static INSTANCE field of a Kotlin object, which is why get is called with
            // a null receiver.
            val field = clz.getDeclaredField("INSTANCE")
            field.isAccessible = true
            val adapter = field.get(null) as Pushable
            // A validation failure is only reported internally; it does not stop initialization.
            val exception = adapter.validate(activity.applicationContext)
            exception?.run {
                sendInternalReport("Check Push Adapter Validate", exception.message, exception)
            }
            val adapterVersion = adapter.adapterVersion

            // The comparison ignores case, so "2.47.0" matches any casing of the same text.
            val isValidVersion = sdkVersion.equals(adapterVersion, true)
            if (!isValidVersion) {
                val message =
                    "Gamebase.getSDKVersion($sdkVersion) != $adapterName.getAdapterVersion($adapterVersion)"
                val e =
                    GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.toastpush.PushAdapter", GamebaseError.NOT_INITIALIZED, message)
                Logger.w("PushAdapter", message)
                sendInternalReport("Check Push Adapter Version($adapterName)", message)
                return e
            }
        } catch (ignored: Exception) {
        }

        // Compares the SDK version with this adapter's own version string. A mismatch returns a
        // NOT_INITIALIZED error after logging it and reporting it internally.
        val isValidVersion = sdkVersion.equals("2.47.0", true)
        if (!isValidVersion) {
            val message = "Gamebase.getSDKVersion($sdkVersion) != PushAdapter(2.47.0)"
            val e =
                GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.toastpush.PushAdapter", GamebaseError.NOT_INITIALIZED, message)
            Logger.w("PushAdapter", message)
            sendInternalReport("Check Push Adapter Version(PushAdapter)", message)
            return e
        }
        return null
    }

    override fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: (GamebaseException?) -> Unit
    ) {
        Logger.d("PushAdapter", "registerToken($pushConfiguration)")

        // A null or empty language code in the configuration falls back to Gamebase's display
        // language.
        val languageCode = pushConfiguration.displayLanguageCode
            ?.takeIf { it.isNotEmpty() }
            ?: Gamebase.getDisplayLanguageCode()

        toastConfigBuilder?.setLanguage(languageCode)
        val configuration = toastConfigBuilder?.build()

        // Runs before any options are saved, so a call made before initialize changes nothing and
        // just reports the error.
        val exception = initializeToastPush(mPushType, configuration)
        if (exception != null) {
            Logger.w("PushAdapter", "registerToken failed : $exception")
            callback(exception)
            return
        }

        // The options are persisted encrypted under the key that GamebasePushInitProvider reads at
        // startup, then applied at once. They stay applied even if token registration fails
        // afterwards.
        notificationOptions?.let {
            PreferencesUtil.putEncryptedString("gamebase.push.notification.options", it.toString())

            val context = activity.applicationContext
            val options = PushConverter.toCynoVioOptions(notificationOptions, context)
            CynoVioNotification.setDefaultOptions(context, options)
        }

        val allowNotifications = pushConfiguration.pushEnabled
        val allowAdvertisements = pushConfiguration.adAgreement
        val allowNightAdvertisements = pushConfiguration.adAgreementNight
        Logger.v("PushAdapter", "CynoVioPush.registerToken($allowNotifications, $allowAdvertisements, $allowNightAdvertisements)")

        // The builder takes the notification consent; the advertisement and night advertisement
        // consents are set on it separately.
        val agreement = CynoVioPushAgreement.newBuilder(allowNotifications)
            .setAllowAdvertisements(allowAdvertisements)
            .setAllowNightAdvertisements(allowNightAdvertisements)
            .build()

        // Exceptions thrown while calling the library are passed to the callback as
        // PUSH_EXTERNAL_LIBRARY_ERROR, so callers always get exactly one callback outcome.
        try {
            // On success the token is only logged; the callback receives just null.
            CynoVioPush.registerToken(activity, agreement) { pushResult, token ->
                if (pushResult.isSuccess) {
                    Logger.d("PushAdapter", "registerToken.onRegister() is succeeded : $token")
                    callback(null)
                } else {
                    val gamebaseException = pushResult.toGamebaseException()
                    Logger.w("PushAdapter", "registerToken.onRegister() is failed : $gamebaseException")
                    callback(gamebaseException)
                }
            }
        } catch (e: Exception) {
            val exception = GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.toastpush.PushAdapter",
                GamebaseError.PUSH_EXTERNAL_LIBRARY_ERROR,
                "Unexpected Exception",
                e
            )
            Logger.w("PushAdapter", "registerToken.onRegister() is failed : $exception")
            callback(exception)
        }
    }

    override fun unregisterToken(activity: Activity, callback: (String?, GamebaseException?) -> Unit) {
        Logger.d("PushAdapter", "unregisterToken()")
        val configuration = toastConfigBuilder?.build()

        val exception = initializeToastPush(mPushType, configuration)
        if (exception != null) {
            Logger.w("PushAdapter", "unregisterToken failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v("PushAdapter", "ToastPush.unregisterToken()")

        // Unlike registerToken, a successful unregister passes the token back to the caller.
        CynoVioPush.unregisterToken(activity) { pushResult, token ->
            if (pushResult.isSuccess) {
                Logger.d("PushAdapter", "unregisterToken.onUnregister() is succeeded : $token")
                callback(token, null)
            } else {
                val gamebaseException = pushResult.toGamebaseException()
                Logger.w("PushAdapter", "unregisterToken.onUnregister() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    override fun queryPush(activity: Activity, callback: (PushConfiguration?, GamebaseException?) -> Unit) {
        Logger.d("PushAdapter", "queryPush()")
        val configuration = toastConfigBuilder?.build()

        val exception = initializeToastPush(mPushType, configuration)
        if (exception != null) {
            Logger.w("PushAdapter", "queryPush failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v("PushAdapter", "ToastPush.queryTokenInfo()")

        // Has three outcomes. A success with token info becomes a PushConfiguration built from the
        // agreement flags and language. A success without info becomes an explicit error. A
        // failure is converted through toGamebaseException.
        CynoVioPush.queryTokenInfo(activity) { pushResult, tokenInfo ->
            if (pushResult.isSuccess && tokenInfo != null) {
                Logger.d("PushAdapter", "queryTokenInfo.onQuery() is succeeded : $tokenInfo")
                callback(PushConfiguration(
                    tokenInfo.getAgreement().allowNotifications(),
                    tokenInfo.getAgreement().allowAdvertisements(),
                    tokenInfo.getAgreement().allowNightAdvertisements(),
                    tokenInfo.getLanguage()
                ), null)
            } else if (pushResult.isSuccess) {
                val error = GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastpush.PushAdapter",
                    GamebaseError.PUSH_EXTERNAL_LIBRARY_ERROR,
                    "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!"
                )
                Logger.w("PushAdapter", "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!")
                callback(null, error)
            } else {
                val gamebaseException = pushResult.toGamebaseException()
                Logger.w("PushAdapter", "queryTokenInfo.onQuery() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    /**
     * Uses the same library query and branching as queryPush but returns the full converted token
     * info instead of only the consent settings.
     */
    override fun queryTokenInfo(activity: Activity, callback: (GamebasePushTokenInfo?, GamebaseException?) -> Unit) {
        Logger.d("PushAdapter", "queryTokenInfo()")
        val configuration = toastConfigBuilder?.build()

        val exception = initializeToastPush(mPushType, configuration)
        if (exception != null) {
            Logger.w("PushAdapter", "queryTokenInfo failed : $exception")
            callback(null, exception)
            return
        }

        Logger.v("PushAdapter", "ToastPush.queryTokenInfo()")

        CynoVioPush.queryTokenInfo(activity) { pushResult, tokenInfo ->
            if (pushResult.isSuccess && tokenInfo != null) {
                Logger.d("PushAdapter", "queryTokenInfo.onQuery() is succeeded : $tokenInfo")
                callback(PushConverter.toGamebaseTokenInfo(tokenInfo), null)
            } else if (pushResult.isSuccess) {
                val error = GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.toastpush.PushAdapter",
                    GamebaseError.PUSH_EXTERNAL_LIBRARY_ERROR,
                    "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!"
                )
                Logger.w("PushAdapter", "ToastPush.queryTokenInfo() is succeeded but tokenInfo is null!")
                callback(null, error)
            } else {
                val gamebaseException = pushResult.toGamebaseException()
                Logger.w("PushAdapter", "queryTokenInfo.onQuery() is failed : $gamebaseException")
                callback(null, gamebaseException)
            }
        }
    }

    /**
     * Falls back to the library defaults when no options have been set. buildUpon().build() yields
     * a fresh options object before conversion.
     */
    override fun getNotificationOptions(context: Context): GamebaseNotificationOptions {
        val options = (CynoVioNotification.getDefaultOptions(context)
            ?: CynoVioNotificationOptions.newDefaultOptions()
        ).buildUpon().build()

        return PushConverter.toGamebaseOptions(options, context)
    }

    /**
     * Acts only on API 33 or later, and only when no channel exists yet, so repeated calls do not
     * recreate the channel.
     */
    override fun createNotificationChannel(context: Context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
            (CynoVioNotification.getNotificationChannel(context) == null)
        ) {
            CynoVioNotification.createNotificationChannel(context)
        }
    }
}
