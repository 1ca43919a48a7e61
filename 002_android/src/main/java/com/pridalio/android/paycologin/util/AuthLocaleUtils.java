/*
 * Looks up a resource string in a chosen language without changing the app's locale.
 */
package com.pridalio.android.paycologin.util;

import android.content.Context;
import android.content.res.Configuration;

import com.pridalio.android.paycologin.LangType;

import java.util.Locale;

public class AuthLocaleUtils {

    /** The string in the library's configured language rather than the device's. */
    public static String getStringLocaleLang(Context context, LangType langType, int resId) {
        // Copies the current configuration so the app's own resources keep their locale; only the
        // derived context sees the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(langType.getCode()));
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
