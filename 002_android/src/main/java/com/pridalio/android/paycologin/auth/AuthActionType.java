package com.pridalio.android.paycologin.auth;

/**
 * What the auth web screen opens: the login page, the join page or the terms agreement page.
 */
public enum AuthActionType {
    LOGIN,
    JOIN,
    SERVICE_AGREEMENT
}
