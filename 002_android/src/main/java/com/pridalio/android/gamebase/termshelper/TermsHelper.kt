/*
 * Guards the three terms calls and the shown-view query before they reach a GamebaseTerms
 * instance. Each call first asks notReady for an error. When one comes back, it goes to the
 * callback and the call returns; otherwise the call is forwarded to the module unchanged.
 */
package com.pridalio.android.gamebase.termshelper

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.terms.GamebaseTerms
import com.pridalio.android.gamebase.terms.GamebaseTermsConfiguration
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration

/**
 * The terms API's checks before the terms module: not initialized, or no module yet, is error 1.
 */
internal object TermsHelper {
    private const val DOMAIN = "com.pridalio.android.gamebase.termshelper.TermsHelper"

    /**
     * Initialization is checked before the module, so an uninitialized SDK reports that reason
     * even when terms is also null; both cases share the NOT_INITIALIZED code and differ only in
     * the appended message.
     */
    private fun notReady(initialized: Boolean, terms: GamebaseTerms?) = when {
        !initialized -> GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_INITIALIZED, "Gamebase is not initialized.")
        terms == null -> GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_INITIALIZED, "'terms' is null.")
        else -> null
    }

    @JvmStatic
    fun showTermsView(initialized: Boolean, terms: GamebaseTerms?, activity: Activity, configuration: GamebaseTermsConfiguration?, callback: GamebaseDataCallback<GamebaseDataContainer>?) {
        // With a null callback the error is dropped silently, and the return leaves showTermsView,
        // not only the let block.
        notReady(initialized, terms)?.let { callback?.onCallback(null, it); return }
        // terms!! holds here because notReady returns null only when terms is non-null.
        terms!!.showTermsView(activity, configuration, callback)
    }

    @JvmStatic
    fun queryTerms(initialized: Boolean, terms: GamebaseTerms?, callback: GamebaseDataCallback<GamebaseQueryTermsResult>?) {
        notReady(initialized, terms)?.let { callback?.onCallback(null, it); return }
        terms!!.queryTerms(callback)
    }

    @JvmStatic
    fun updateTerms(initialized: Boolean, terms: GamebaseTerms?, configuration: GamebaseUpdateTermsConfiguration, callback: GamebaseCallback?) {
        notReady(initialized, terms)?.let { callback?.onCallback(it); return }
        terms!!.updateTerms(configuration.termsSeq, configuration.termsVersion, configuration.contents, callback)
    }

    @JvmStatic
    fun isShowingTermsView(terms: GamebaseTerms?) = terms?.isTermsViewShown() ?: false
}
