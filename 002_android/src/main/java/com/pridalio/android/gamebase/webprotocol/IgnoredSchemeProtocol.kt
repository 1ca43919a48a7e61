/*
 * Swallows a web view navigation: it logs the URL at debug level and reports it as handled.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * A scheme that launching lists as ignored: the web view neither loads nor opens it.
 */
class IgnoredSchemeProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        Logger.d("IgnoredSchemeProtocol", "ignored : $url")
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android's
     * Parcelable needs; with no state, nothing is written and each read builds a fresh instance.
     */
    companion object CREATOR : Parcelable.Creator<IgnoredSchemeProtocol> {
        override fun createFromParcel(source: Parcel) = IgnoredSchemeProtocol()
        override fun newArray(size: Int) = arrayOfNulls<IgnoredSchemeProtocol>(size)
    }
}
