package com.pridalio.android.gamebase.imagenotice

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The hidden notices as they are stored: JSON, entries of older versions without time or type.
 */
class HideInfoConverter(val hideIdList: List<InnerHideIdInfo>) : ValueObject() {
    class InnerHideIdInfo(val id: Long, val hideTimeMs: Long?, val hideType: String?)
}
