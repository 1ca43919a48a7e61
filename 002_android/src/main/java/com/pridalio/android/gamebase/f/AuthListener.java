package com.pridalio.android.gamebase.f;

/**
 * The type of every listener that the auth module keeps. Only {@link
 * com.pridalio.android.gamebase.observer.AuthTokenObserver}s are told of token changes.
 */
public interface AuthListener {
}
