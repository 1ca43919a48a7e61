/*
 * Carries a failure message for the login, logout and profile listeners' onFail.
 */
package com.pridalio.android.paycologin;

public class PaycoLoginError {
    private final String message;

    public PaycoLoginError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
