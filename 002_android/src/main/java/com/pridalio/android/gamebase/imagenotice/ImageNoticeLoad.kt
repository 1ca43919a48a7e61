package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.webkit.WebView
import com.pridalio.android.gamebase.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns once the notice's web view has loaded its page.
 */
internal suspend fun waitForImageNoticeLoad(activity: Activity) = withContext(Dispatchers.Main) {
    while ((activity.findViewById<WebView>(R.id.view_image_notice_webview)?.progress ?: 0) < 100) {
        delay(100)
    }
}
