/*
 * Holds one shared context, set by whoever calls setContext. The field is volatile so other
 * threads see the latest value, and getContext returns null until a context is set.
 */
package com.pridalio.android.gamebase;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Holds the application context for code that is handed none.
 */
public final class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    private volatile Context context;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Nullable
    public Context getContext() {
        return context;
    }
}
