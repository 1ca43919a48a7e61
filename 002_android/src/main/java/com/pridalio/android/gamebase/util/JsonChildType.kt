package com.pridalio.android.gamebase.util

/**
 * What the next segment of a JSON path walks into.
 */
internal enum class JsonChildType {
    OBJECT, ARRAY
}
