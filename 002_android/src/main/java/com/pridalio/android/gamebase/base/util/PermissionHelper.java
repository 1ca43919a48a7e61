/*
 * Requests runtime permissions by registering a one-shot listener with RequestResultHelper and
 * then starting GetPermissionsActivity with the permission list. The listener sends SUCCESS to
 * onPermissionGranted and any other result to onPermissionResult, with an error built from that
 * result and the passed exception. RequestResultHelper keeps a single static listener, so a second
 * request made before the first is answered replaces the first callback.
 */
package com.pridalio.android.gamebase.base.util;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.activity.GetPermissionsActivity;
import com.pridalio.android.gamebase.base.permission.RequestResultHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for runtime permissions through {@link GetPermissionsActivity}. Denied gives error
 * 5 (USER_PERMISSION), a screen closed before the answer 31 (ANDROID_ACTIVITY_DESTROYED).
 */
public class PermissionHelper {
    private static final String DOMAIN = "com.pridalio.android.gamebase.base.util.PermissionHelper";

    public interface Callback {
        void onPermissionGranted();

        void onPermissionResult(@Nullable GamebaseException exception);
    }

    public static void requestPermissions(Activity activity, List<String> permissions, Callback callback) {
        // The listener is set before the screen starts, so even a result reported right away finds
        // it waiting.
        RequestResultHelper.setListener((result, exception) -> {
            if (result == RequestResultHelper.RequestResult.SUCCESS) {
                callback.onPermissionGranted();
            } else {
                // FAIL becomes USER_PERMISSION, and DESTROY, like any other non-success result,
                // becomes ANDROID_ACTIVITY_DESTROYED.
                int code = result == RequestResultHelper.RequestResult.FAIL ? GamebaseError.USER_PERMISSION : GamebaseError.ANDROID_ACTIVITY_DESTROYED;
                callback.onPermissionResult(GamebaseError.newError(DOMAIN, code, exception));
            }
        });
        Intent intent = new Intent(activity, GetPermissionsActivity.class);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivity(intent);
    }
}
