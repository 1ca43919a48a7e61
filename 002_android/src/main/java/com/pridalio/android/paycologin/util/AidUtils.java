/*
 * Reports a login to the server's log endpoint; nothing waits for the answer.
 */
package com.pridalio.android.paycologin.util;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.pridalio.android.paycologin.auth.PaycoLoginConfig;
import com.pridalio.android.paycologin.auth.PaycoLoginInstance;
import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.log.Logger;

import org.json.JSONObject;

public class AidUtils {
    private static final String TAG = AidUtils.class.getSimpleName();

    /** Tells the log endpoint which app logged a member in; the answer is only logged. */
    public static void sendLogAid(Activity activity) {
        // Sent as a form POST carrying the client id, the host app's package name and a fixed SDK
        // version string, with the stored access token as bearer. With no token stored, no
        // Authorization header is sent. Results arrive on the HTTP worker thread, where they are
        // only logged.
        HttpExecutor.execute("POST", UrlManager.getApiGatewayBaseUrl() + "/log/aid",
                PaycoLoginInstance.getInstance().getAccessToken(), new HttpExecutor.OnResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                        Logger.d(TAG, "Login log sent");
                    }

                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Logger.e(TAG, "Login log not sent: " + exception.getMessage());
                    }
                }, "clientId", PaycoLoginConfig.getClientId(), "packageName", activity.getPackageName(),
                "sdkVersion", "1.5.9");
    }
}
