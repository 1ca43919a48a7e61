/*
 * Keeps one shared tracker that must first be given the application through register. A call to
 * addCallbacks before that does nothing and does not remember the callbacks. The set drops
 * duplicates, so the application receives one callbacks object at most once.
 */
package com.pridalio.android.gamebase;

import android.app.Application;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers the SDK's activity lifecycle callbacks with the application, each one once.
 */
public final class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    private final Set<Application.ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArraySet<>();
    private Application application;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void register(Application application) {
        this.application = application;
    }

    public void addCallbacks(Application.ActivityLifecycleCallbacks lifecycleCallbacks) {
        if (application != null && callbacks.add(lifecycleCallbacks)) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
