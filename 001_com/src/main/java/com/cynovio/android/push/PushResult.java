/*
 * Carries a request's outcome as an integer code, a message and an optional cause, and only code 0
 * counts as success. The other constants name the failure kinds that push calls report. Results
 * are immutable and are built directly or by the two factory methods.
 */
package com.cynovio.android.push;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of a push request: a code (0 is success), a message and the cause of a failure.
 */
public class PushResult {
    public static final int SUCCESS = 0;
    public static final int NOT_INITIALIZE = 100;
    public static final int PROVIDER_SDK_ERROR = 101;
    public static final int USER_ID_NOT_REGISTERED = 102;
    public static final int UNSUPPORTED_PUSH_TYPE = 103;
    public static final int API_SERVER_ERROR = 104;
    public static final int TOKEN_NOT_REGISTERED = 105;

    private final int code;
    @NonNull
    private final String message;
    @Nullable
    private final Throwable cause;

    /**
     * Nothing ties the code to the message, so any code can be given, including one outside the
     * constants.
     */
    public PushResult(int code, @NonNull String message, @Nullable Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    @NonNull
    public static PushResult newSuccess() {
        return new PushResult(SUCCESS, "Success", null);
    }

    @NonNull
    public static PushResult newNotInitialize() {
        return new PushResult(NOT_INITIALIZE, "CynoVioPush is not initialized.", null);
    }

    /**
     * This compares with SUCCESS alone, so every non-zero code, listed or not, reads as a failure.
     */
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

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    @NonNull
    @Override
    public String toString() {
        return "PushResult{code=" + code + ", message='" + message + "', cause=" + cause + '}';
    }
}
