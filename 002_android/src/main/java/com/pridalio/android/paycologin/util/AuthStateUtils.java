package com.pridalio.android.paycologin.util;

import java.util.UUID;

public class AuthStateUtils {

    /** An unguessable OAuth state value. */
    public static String generateAuthState() {
        return UUID.randomUUID().toString();
    }
}
