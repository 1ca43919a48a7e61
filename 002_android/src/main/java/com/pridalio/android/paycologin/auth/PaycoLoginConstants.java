package com.pridalio.android.paycologin.auth;

/**
 * URLs that the identity check pages open to ask the app for the device's phone number or for the
 * code of a received SMS; the query key names the page's JS function that takes the answer.
 */
public class PaycoLoginConstants {
    public static final String AUTH_SMS_INFO_BY_PHONE_NUMBER_HOST = "phonenumber";
    public static final String AUTH_SMS_INFO_BY_SMS_AUTH_NUMBER_HOST = "smsauthnumber";
    public static final String AUTH_SMS_INFO_BY_PHONE_NUMBER = "idlogin://" + AUTH_SMS_INFO_BY_PHONE_NUMBER_HOST;
    public static final String AUTH_SMS_INFO_BY_SMS_AUTH_NUMBER = "idlogin://" + AUTH_SMS_INFO_BY_SMS_AUTH_NUMBER_HOST;
    public static final String AUTH_SMS_INFO_CALLBACK_KEY = "callback";
}
