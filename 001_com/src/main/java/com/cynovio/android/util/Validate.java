package com.cynovio.android.util;

/**
 * Checks of the calling context.
 */
public final class Validate {
    private Validate() {
    }

    /**
     * Throws when called on the UI thread.
     *
     * @param message the text of the exception.
     */
    public static void runningNotOnUiThread(String message) {
        if (UiThreadHelper.isOnUiThread()) {
            throw new IllegalStateException(message);
        }
    }
}
