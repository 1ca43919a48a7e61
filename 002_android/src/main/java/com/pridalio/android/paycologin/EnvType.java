package com.pridalio.android.paycologin;

/**
 * Zone of the login servers the app talks to.
 */
public enum EnvType {
    ALPHA,
    REAL
}
