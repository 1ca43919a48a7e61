package com.cynovio.android;

/**
 * The zone of the cloud services that an app key belongs to.
 */
public enum ServiceZone {
    ALPHA,
    BETA,
    REAL
}
