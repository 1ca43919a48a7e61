/*
 * Opens the link query parameter of a web view URL in a new SDK web view. It uses the style fixed
 * when the handler was built and always reports the URL as handled.
 */
package com.pridalio.android.gamebase.webprotocol

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler

/**
 * gamebase://showwebview?link=<url> opens the link in another SDK web view of the given style
 * (0 full screen, 1 popup).
 */
class ShowWebViewProtocol(private val style: Int) : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        val link = Uri.parse(url ?: "").getQueryParameter("link")
        if (activity != null && !link.isNullOrEmpty()) {
            // Only the style is set on the configuration, and the last three showWebView arguments
            // are passed as null.
            val configuration = GamebaseWebViewConfiguration.newBuilder().setStyle(style).build()
            Gamebase.WebView.showWebView(activity, link, configuration, null, null, null)
        }
        return true
    }

    override fun describeContents() = 0

    /**
     * style is the only state; it is written as one int and read back in createFromParcel, so a
     * restored handler keeps its style.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(style)
    }

    companion object CREATOR : Parcelable.Creator<ShowWebViewProtocol> {
        override fun createFromParcel(source: Parcel) = ShowWebViewProtocol(source.readInt())
        override fun newArray(size: Int) = arrayOfNulls<ShowWebViewProtocol>(size)
    }
}
