package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.coroutine.GamebaseCoroutine
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.listener.LaunchingInfoListener
import com.pridalio.android.gamebase.resource.ResourceManager
import com.pridalio.android.gamebase.util.runOnMainThread
import org.json.JSONObject
import java.util.Locale

/**
 * The language of the SDK's own texts. The texts come from the bundled file
 * Gamebase/localizedstring.json ({"en": {key: text}, ...}); a language or key it lacks falls
 * back to English.
 */
class GamebaseLanguage : LaunchingInfoListener {
    @Volatile
    private var strings: JSONObject? = null

    @Volatile
    private var displayLanguageCode: String = Locale.getDefault().language

    /**
     * Loads the texts once, off the main thread, then calls onComplete on the main thread.
     */
    fun initialize(context: Context, onComplete: () -> Unit) {
        if (strings != null) {
            runOnMainThread(onComplete)
            return
        }
        GamebaseCoroutine.launch("GamebaseLanguage.initialize") {
            val text = ResourceManager.getStringSource(GamebaseStringSourceType.FILE)
                .loadString(context, FILE_NAME, true)
            strings = try {
                JSONObject(text ?: "{}")
            } catch (e: Exception) {
                Logger.w(TAG, "'$FILE_NAME' is not JSON: $e")
                JSONObject()
            }
            runOnMainThread(onComplete)
        }
    }

    fun getDisplayLanguageCode(): String = displayLanguageCode

    /**
     * A null or empty code keeps the device's language.
     */
    fun setDisplayLanguageCode(languageCode: String?) {
        displayLanguageCode = if (languageCode.isNullOrEmpty()) Locale.getDefault().language else languageCode
    }

    fun getLocalizedStringValue(key: String): String {
        val all = strings ?: return key
        return all.optJSONObject(displayLanguageCode)?.optString(key, null)
            ?: all.optJSONObject(DEFAULT_LANGUAGE)?.optString(key, null)
            ?: key
    }

    /**
     * The texts are bundled; launching does not change them.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
    }

    companion object {
        private const val TAG = "GamebaseLanguage"
        private const val FILE_NAME = "Gamebase/localizedstring.json"
        private const val DEFAULT_LANGUAGE = "en"
    }
}
