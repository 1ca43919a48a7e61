package com.pridalio.android.paycologin.auth;

/**
 * Result codes, besides RESULT_OK and RESULT_CANCELED, of the auth web screen and the wallet app;
 * results sent with the old numbering are still accepted.
 */
public enum AuthCallbackResultCodeOffset {
    LOGIN_FAIL(1),
    JOIN_FAIL(2),
    ONETIME_SUCCESS(3),
    AGREEMENT_SUCCESS(4),
    JOIN_PAYCOAPP_SUCCESS(5),
    ENV_MATCH_FAIL(6);

    private static final int BASE = 0x5a00;
    private static final int OLD_BASE = 100;

    private final int offset;

    AuthCallbackResultCodeOffset(int offset) {
        this.offset = offset;
    }

    public int toResultCode() {
        return BASE + offset;
    }

    public int getOldResultCode() {
        return OLD_BASE + offset;
    }
}
