/*
 * Checks and requests runtime permissions, and picks the one needed to read the device's number.
 */
package com.pridalio.android.paycologin.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * A request code paired with the permissions to ask for; the activity's permission result
     * carries the code back, so the caller can match it.
     */
    public static class Request {
        final int requestCode;
        final String[] permissions;

        public Request(int requestCode, String... permissions) {
            this.requestCode = requestCode;
            this.permissions = permissions;
        }
    }

    /** The permission that lets the app read the device's own number. */
    public static String getPhoneNumberPermission(Context context) {
        // READ_PHONE_NUMBERS exists from Android 8.0 and is used only when both the device and the
        // app's target SDK are at that level; otherwise the older READ_PHONE_STATE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
    }

    /** Asks for the request's permissions the app lacks; true when it asked. */
    public static boolean requestPermissionsIfPermissionsAbsent(Activity activity, Request request) {
        List<String> absent = new ArrayList<>();
        for (String permission : request.permissions) {
            if (!hasPermission(activity, permission)) {
                absent.add(permission);
            }
        }
        // Before Android 6.0 permissions are granted at install, so nothing is asked and false is
        // returned even when some are missing.
        if (absent.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        activity.requestPermissions(absent.toArray(new String[0]), request.requestCode);
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
