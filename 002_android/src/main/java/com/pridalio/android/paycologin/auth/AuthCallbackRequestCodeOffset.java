package com.pridalio.android.paycologin.auth;

/**
 * Request codes of the screens the library starts for a result. The current codes fit in 16 bits,
 * so a FragmentActivity host can use them; results sent with the old numbering are still accepted.
 */
public enum AuthCallbackRequestCodeOffset {
    LOGIN(1),
    ONETIME(2),
    AGREEMENT(3),
    JOIN(4);

    private static final int BASE = 0x5a00;
    private static final int OLD_BASE = 1000;

    private final int offset;

    AuthCallbackRequestCodeOffset(int offset) {
        this.offset = offset;
    }

    public int toRequestCode() {
        return BASE + offset;
    }

    public int getOldRequestCode() {
        return OLD_BASE + offset;
    }
}
