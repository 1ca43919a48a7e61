/*
 * Reports the outcome of a service request as a code from the constants below plus a message;
 * isSuccess is true only for SUCCESS.
 */
package com.cynovio.android.iap;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a purchase service request: a code and a message.
 */
public class IapResult {
    /**
     * StoreIapService uses these as follows: 0 on success, 1 when a payment is left unpaid, 2
     * before setup or after dispose, and 3 for a product that is not on sale.
     */
    public static final int SUCCESS = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_DISCONNECTED = 2;
    public static final int ITEM_UNAVAILABLE = 3;

    private final int code;
    @NonNull
    private final String message;

    IapResult(int code, @NonNull String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public String toJsonPrettyString() {
        try {
            // Indents by two spaces, so code 3 prints as a multi-line object holding "code": 3 and
            // the message. If building the JSON fails, the fallback is "(3) message".
            return new JSONObject().put("code", code).put("message", message).toString(2);
        } catch (JSONException e) {
            return "(" + code + ") " + message;
        }
    }
}
