/*
 * Logs an error message followed by the JSON data's text; null data logs as "null".
 */
package com.pridalio.android.paycologin.util;

import com.pridalio.android.paycologin.log.Logger;

import org.json.JSONObject;

public class PaycoLoginLoggerUtils {

    public static void printError(String tag, JSONObject data, String message) {
        Logger.e(tag, message + " " + data);
    }
}
