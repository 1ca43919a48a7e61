/*
 * Fetches the image notices with the current access token. On success it parses the answer into
 * ImageNoticeInfo and hands it to ImageNoticeHelper for display. Transport or server errors go
 * straight to the close callback, and nothing is shown. The helper's close and click-event results
 * are forwarded to the optional game callbacks, and closing is delegated to the helper.
 */
package com.pridalio.android.gamebase.modules

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.NetworkManager
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration
import com.pridalio.android.gamebase.imagenotice.ImageNoticeHelper
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo
import com.pridalio.android.gamebase.message.GamebaseRequest
import com.pridalio.android.gamebase.message.ResponseCallback

/**
 * Asks the game server for the image notices ("imageNotice"/"getImageNotices", answer field
 * "imageNoticeInfo") and shows them one page at a time.
 */
class ImageNoticeManager(private val network: NetworkManager) {

    fun showImageNotices(
        activity: Activity,
        configuration: ImageNoticeConfiguration?,
        callback: GamebaseCallback?,
        eventCallback: GamebaseDataCallback<String>?,
    ) {
        val systemInfo = GamebaseSystemInfo.getInstance()
        val request = GamebaseRequest("imageNotice", "getImageNotices", systemInfo.serverApiVersion, systemInfo.appId, Gamebase.getAccessToken())
        network.request(request, ResponseCallback { _, response, exception ->
            val error = exception ?: response!!.getError(javaClass.name, request.apiId)
            if (error != null) {
                callback?.onCallback(error)
                return@ResponseCallback
            }
            // Only the imageNoticeInfo object is serialised again and parsed, so any other fields
            // of the answer are ignored.
            val info = JsonUtil.fromJson(response!!.json.getJSONObject("imageNoticeInfo").toString(), ImageNoticeInfo::class.java)
            // Both game callbacks are optional; when one is null, the helper's result for it is
            // dropped.
            ImageNoticeHelper.show(activity, configuration, info, { e -> callback?.onCallback(e) }, { scheme, e -> eventCallback?.onCallback(scheme, e) })
        })
    }

    fun closeImageNotices(activity: Activity) {
        ImageNoticeHelper.close(null)
    }
}
