package com.pridalio.android.paycologin;

import java.util.Hashtable;

/**
 * Result of getMemberProfile(); called on the UI thread.
 */
public interface OnMemberProfileListener {
    void onMemberProfile(Hashtable<String, Object> profile);

    void onFail(PaycoLoginError error);
}
