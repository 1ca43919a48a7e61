/*
 * Hands a web view link to whatever app accepts an ACTION_VIEW intent for it, and reports the link
 * as handled either way.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * onestore:// links go to the ONE store app.
 */
class OneStoreProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        try {
            // A null activity skips the launch, and a failure such as no app handling the intent
            // is only logged.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Logger.w("OneStoreProtocol", "Can't open '$url' : ${e.message}")
        }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    /**
     * Stateless parceling: the companion named CREATOR serves Parcelable, and each read creates a
     * new instance.
     */
    companion object CREATOR : Parcelable.Creator<OneStoreProtocol> {
        override fun createFromParcel(source: Parcel) = OneStoreProtocol()
        override fun newArray(size: Int) = arrayOfNulls<OneStoreProtocol>(size)
    }
}
