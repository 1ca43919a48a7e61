package com.pridalio.android.paycologin.util;

import java.util.Locale;

public class PhoneNumberUtils {

    /** A national Korean number in international form ("010..." to "+8210..."); other locales are left as they are. */
    public static String withCountryCallingCode(Locale locale, String number) {
        if (Locale.KOREA.getCountry().equals(locale.getCountry())) {
            return "+82" + number.replaceFirst("^0", "");
        }
        return number;
    }
}
