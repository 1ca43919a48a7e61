/*
 * Claims every URL it is asked about as handled and does nothing else, so the web view does not
 * load it.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * gamebase://termsclose?... is not loaded: the terms view reads it through its scheme-event callback.
 */
class TermsCloseProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    /**
     * The companion named CREATOR is the Parcelable factory; there is no state, so reading builds
     * a new instance.
     */
    companion object CREATOR : Parcelable.Creator<TermsCloseProtocol> {
        override fun createFromParcel(source: Parcel) = TermsCloseProtocol()
        override fun newArray(size: Int) = arrayOfNulls<TermsCloseProtocol>(size)
    }
}
