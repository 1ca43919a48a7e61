/*
 * Offers an emptiness test that treats null and zero-length text alike as empty.
 */
package com.cynovio.android.util;

import androidx.annotation.Nullable;

/**
 * Text helpers.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }
}
