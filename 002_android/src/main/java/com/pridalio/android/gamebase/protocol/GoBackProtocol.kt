/*
 * Handles a go-back link: it steps back one page when the WebView has history, and otherwise
 * closes the Gamebase WebView for the activity. The handler has no state to parcel.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * gamebase://goback goes one page back, or closes the SDK web view at its first page.
 */
class GoBackProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // A null view falls through to closing, just as a view on its first page does.
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            activity?.let { Gamebase.WebView.closeWebView(it) }
        }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<GoBackProtocol> {
        override fun createFromParcel(source: Parcel) = GoBackProtocol()
        override fun newArray(size: Int) = arrayOfNulls<GoBackProtocol>(size)
    }
}
