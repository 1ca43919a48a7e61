package com.pridalio.android.gamebase.q;

import com.pridalio.android.gamebase.listener.LaunchingInfoListener;

/**
 * The auth module's base: it listens to launching information updates.
 */
public abstract class AuthModule implements LaunchingInfoListener {
}
