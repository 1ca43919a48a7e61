/*
 * Forwards each resumed activity to every observer added here; the callbacks object only takes
 * effect once it is registered with the Application, and clear empties the observer list without
 * unregistering it.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.observer.GamebaseObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the registered observers which activity the app shows each time one comes to the front.
 */
public final class SystemInfoRegistry {
    private static final SystemInfoRegistry instance = new SystemInfoRegistry();
    /**
     * Copy-on-write, so adding the same observer twice keeps one entry and an observer added
     * during onUpdate does not disturb the running loop.
     */
    private final Set<GamebaseObserver> observers = new CopyOnWriteArraySet<>();

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Android calls this on the main thread, so every observer is told there.
            for (GamebaseObserver observer : observers) {
                observer.onUpdate(activity);
            }
        }

        // The other lifecycle events are not passed on.
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };

    private SystemInfoRegistry() {
    }

    public static SystemInfoRegistry getInstance() {
        return instance;
    }

    /**
     * The single instance to register with Application.registerActivityLifecycleCallbacks.
     */
    public Application.ActivityLifecycleCallbacks getCallbacks() {
        return callbacks;
    }

    public void add(GamebaseObserver observer) {
        observers.add(observer);
    }

    public void clear() {
        observers.clear();
    }
}
