/*
 * Answers a user-id request by calling the page's named callback with the current Gamebase user
 * id, quoted as a JSON string. The handler has no state, so parceling writes nothing.
 */
package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.scheme.CustomSchemeHandler
import org.json.JSONObject

/**
 * gamebase://getuserid?callback=fn calls the page's fn with the logged-in user id ("" when none).
 */
class GetUserIdProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // A null url is parsed as an empty string, which has no callback parameter, so no script
        // runs.
        val callback = Uri.parse(url ?: "").getQueryParameter("callback")
        if (!callback.isNullOrEmpty()) {
            // JSONObject.quote escapes the id, so a"b is sent as "a\"b". A null id is sent as the
            // empty string "".
            view?.evaluateJavascript("javascript:$callback(${JSONObject.quote(Gamebase.getUserID() ?: "")})", null)
        }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<GetUserIdProtocol> {
        override fun createFromParcel(source: Parcel) = GetUserIdProtocol()
        override fun newArray(size: Int) = arrayOfNulls<GetUserIdProtocol>(size)
    }
}
