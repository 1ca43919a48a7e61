package com.cynovio.android.iap;

/**
 * The stores that the purchase service can sell through, by the code that a configuration names.
 */
public final class IapStoreCode {
    public static final String GOOGLE_PLAY_STORE = "GG";
    public static final String ONE_STORE = "ONESTORE";
    public static final String AMAZON_APP_STORE = "AMAZON";

    private IapStoreCode() {
    }
}
