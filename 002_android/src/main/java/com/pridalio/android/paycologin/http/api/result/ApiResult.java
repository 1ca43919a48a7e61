/*
 * Wraps one parsed response body, which listeners read through getData().
 */
package com.pridalio.android.paycologin.http.api.result;

public class ApiResult<T> {
    private final T data;

    public ApiResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
