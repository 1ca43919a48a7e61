package com.cynovio.android.logger;

/**
 * Versions of the logger console API; the lower-case name is the path segment.
 */
public enum ApiVersion {
    V2
}
