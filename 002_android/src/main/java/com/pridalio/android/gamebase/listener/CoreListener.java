package com.pridalio.android.gamebase.listener;

/**
 * Told of the core's events, e.g. an initialization result.
 */
public interface CoreListener {
    <T> void onEvent(T event);
}
