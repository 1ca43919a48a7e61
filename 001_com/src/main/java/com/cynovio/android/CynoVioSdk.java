package com.cynovio.android;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide state of the cloud SDK: the SDK version, the current user id and the optional
 * policies. A change of the user id is announced in-process with the local broadcast
 * {@link #ACTION_USER_ID_CHANGED}, which the purchase and push modules listen to.
 */
public final class CynoVioSdk {
    public static final String ACTION_USER_ID_CHANGED = "com.cynovio.core.USER_ID_CHANGED";
    private static final String SDK_VERSION = "1.0.0";

    @Nullable
    private static volatile String userId;
    private static volatile List<String> optionalPolicies = Collections.emptyList();

    private CynoVioSdk() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    @Nullable
    public static String getUserId() {
        return userId;
    }

    public static void setUserId(@Nullable String newUserId) {
        if (TextUtils.equals(userId, newUserId)) {
            return;
        }
        userId = newUserId;
        LocalBroadcastManager.getInstance(null).sendBroadcast(new Intent(ACTION_USER_ID_CHANGED));
    }

    public static List<String> getOptionalPolicies() {
        return optionalPolicies;
    }

    public static void setOptionalPolicies(@Nullable List<String> policies) {
        optionalPolicies = policies == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(policies));
    }
}
