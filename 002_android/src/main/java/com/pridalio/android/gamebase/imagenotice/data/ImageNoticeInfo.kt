package com.pridalio.android.gamebase.imagenotice.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The image notices the server gives: each page's URL is domain + path (URL-encoded).
 */
class ImageNoticeInfo(
    val domain: String,
    val footerHeight: Int,
    val pageList: List<PageInfo>,
) : ValueObject() {

    class PageInfo(
        val imageNoticeId: Long?,
        var path: String,
        var clickScheme: String?,
        val clickType: String?,
        val imageInfo: ImageInfo,
    )

    class ImageInfo(val width: Int, val height: Int)
}
