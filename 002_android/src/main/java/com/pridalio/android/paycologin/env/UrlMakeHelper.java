package com.pridalio.android.paycologin.env;

import android.net.Uri;

public class UrlMakeHelper {

    /** The terms page that a member who has not agreed yet is sent to with the provision token. */
    public static String getTermsUrl(String provisionToken, String lang) {
        return Uri.parse(UrlManager.baseUrl + "/oauth/terms").buildUpon()
                .appendQueryParameter("provisionToken", provisionToken)
                .appendQueryParameter("locale", lang)
                .build().toString();
    }
}
