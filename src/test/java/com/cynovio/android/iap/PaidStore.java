package com.cynovio.android.iap;

/** Lets tests outside this package make the store stand-in's user pay. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void setPaid(boolean paid) {
        StoreBilling.paid = paid;
    }
}
