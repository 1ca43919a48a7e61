/*
 * Pulls the link query parameter from a web view URL and passes it to
 * Gamebase.WebView.openWebBrowser, always claiming the URL as handled.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * gamebase://openbrowser?link=<url> opens the link in the device's browser.
 */
class OpenBrowserProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // getQueryParameter returns the value already decoded, so link=a%20b yields "a b"; a null
        // url is parsed as empty and gives no link.
        val link = Uri.parse(url ?: "").getQueryParameter("link")
        // Without an activity or a non-empty link nothing opens, but the URL still counts as
        // handled.
        if (activity != null && !link.isNullOrEmpty()) {
            Gamebase.WebView.openWebBrowser(activity, link)
        }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<OpenBrowserProtocol> {
        override fun createFromParcel(source: Parcel) = OpenBrowserProtocol()
        override fun newArray(size: Int) = arrayOfNulls<OpenBrowserProtocol>(size)
    }
}
