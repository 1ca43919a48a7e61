/*
 * Holds the library's settings in static fields that init() fills and the rest of the library
 * reads through getters. The token and provider preferences read getContext(), so init() must run
 * before them; until then the context and ids are null and the environment is REAL.
 */
package com.pridalio.android.paycologin.auth;

import android.content.Context;

import com.pridalio.android.paycologin.EnvType;
import com.pridalio.android.paycologin.LangType;

/**
 * The library's settings; init() must run before login. The server base URL is set with
 * UrlManager.setBaseUrl.
 */
public class PaycoLoginConfig {
    private static final String AUTH_REDIRECT_URI = "idlogin://auth/callback";
    private static final String AUTH_AGREEMENT_REDIRECT_URI = "idlogin://auth/agreement";

    /**
     * The application context rather than the one passed in, so an Activity given to init() is not
     * kept alive by this static field.
     */
    private static Context context;
    private static String serviceProviderCode;
    private static String clientId;
    private static String appName;
    private static EnvType envType = EnvType.REAL;
    private static boolean debugEnable;

    public static void init(Context context, String serviceProviderCode, String clientId, String appName,
                            EnvType envType, boolean debugEnable) {
        // A null context throws NullPointerException here, before any field is set.
        PaycoLoginConfig.context = context.getApplicationContext();
        PaycoLoginConfig.serviceProviderCode = serviceProviderCode;
        PaycoLoginConfig.clientId = clientId;
        PaycoLoginConfig.appName = appName;
        PaycoLoginConfig.envType = envType;
        PaycoLoginConfig.debugEnable = debugEnable;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Korean whatever the device locale; the locale-forced strings and dialogs take their language
     * from this.
     */
    public static LangType getLangType() {
        return LangType.KOREAN;
    }

    public static String getServiceProviderCode() {
        return serviceProviderCode;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getAppName() {
        return appName;
    }

    public static EnvType getEnvType() {
        return envType;
    }

    public static boolean isDebugEnable() {
        return debugEnable;
    }

    /** Where the login and join pages send the authorization code. */
    public static String getAuthRedirectUri() {
        return AUTH_REDIRECT_URI;
    }

    /** Where the terms page goes once the member has agreed. */
    public static String getAuthAgreementRedirectUri() {
        return AUTH_AGREEMENT_REDIRECT_URI;
    }
}
