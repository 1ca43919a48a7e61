/*
 * Handles a dismiss link by asking Gamebase to close its WebView for the given activity. The
 * handler has no state, so parceling writes nothing and the creator makes a fresh instance.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * gamebase://dismiss closes the SDK web view that opened it.
 */
class DismissProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // A null activity skips the close, but the link still counts as handled.
        activity?.let { Gamebase.WebView.closeWebView(it) }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<DismissProtocol> {
        override fun createFromParcel(source: Parcel) = DismissProtocol()
        override fun newArray(size: Int) = arrayOfNulls<DismissProtocol>(size)
    }
}
