package com.pridalio.android.paycologin.util;

import com.pridalio.android.paycologin.EnvType;

public class Version {

    /** "1.5.9" for the real zone, "1.5.9-ALPHA" for the others. */
    public static String makeVersionAppendingByEnvType(String version, EnvType envType) {
        return envType == EnvType.REAL ? version : version + "-" + envType.name();
    }
}
