package com.pridalio.android.gamebase.language

/**
 * Where the SDK reads its bundled texts from.
 */
enum class GamebaseStringSourceType {
    /** A file among the app's assets. */
    FILE
}
