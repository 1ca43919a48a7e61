/*
 * Fetches a member profile over HTTP and reports it back on the UI thread. execute sends a GET to
 * baseUrl plus /member/profile with the access token and clientId. The response's JSON data is
 * turned into a Hashtable for onMemberProfile, and any exception becomes a PaycoLoginError for
 * onFail.
 */
package com.pridalio.android.paycologin.api.task;

import androidx.annotation.NonNull;

import com.cynovio.android.util.UiThreadHelper;
import com.pridalio.android.paycologin.OnMemberProfileListener;
import com.pridalio.android.paycologin.PaycoLoginError;
import com.pridalio.android.paycologin.http.HttpExecutor;
import com.pridalio.android.paycologin.http.api.result.ApiResult;
import com.pridalio.android.paycologin.util.JsonUtils;

import org.json.JSONObject;

/**
 * Reads the member's profile with the access token and hands it to the listener on the UI thread.
 */
public class MemberProfileTask {
    private final String clientId;
    private final String accessToken;
    private final OnMemberProfileListener listener;

    public MemberProfileTask(String clientId, String accessToken, OnMemberProfileListener listener) {
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public void execute(String baseUrl) {
        HttpExecutor.execute("GET", baseUrl + "/member/profile", accessToken, new HttpExecutor.OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(@NonNull ApiResult<JSONObject> result) {
                // The listener is switched to the UI thread because the HTTP result arrives on a
                // worker thread; the JSON is rebuilt from its string form for JsonUtils.
                UiThreadHelper.runOnUiThread(() ->
                        listener.onMemberProfile(JsonUtils.makeHashtableByJsonStr(result.getData().toString())));
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                // The exception message may be null, in which case the error carries null.
                UiThreadHelper.runOnUiThread(() -> listener.onFail(new PaycoLoginError(exception.getMessage())));
            }
        }, "clientId", clientId);
    }
}
