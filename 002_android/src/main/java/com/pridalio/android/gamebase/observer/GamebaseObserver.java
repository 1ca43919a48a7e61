package com.pridalio.android.gamebase.observer;

/**
 * Told of changes of the SDK's system information.
 */
public interface GamebaseObserver {
    <T> void onUpdate(T data);
}
