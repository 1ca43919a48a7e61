package com.sina.weibo.sdk.common;

/**
 * Stand-in for the Weibo SDK's UiError: why an authorization failed.
 */
public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
