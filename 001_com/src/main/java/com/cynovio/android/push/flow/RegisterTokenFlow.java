/*
 * Runs one token registration per execute call. The work happens on PushClient's worker thread,
 * and the callback receives the PushResult and, on success, the server's TokenInfo on the UI
 * thread.
 */
package com.cynovio.android.push.flow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.CynoVioPushAgreement;
import com.cynovio.android.push.CynoVioPushConfiguration;
import com.cynovio.android.push.CynoVioPushInstance;
import com.cynovio.android.push.CynoVioPushTenant;
import com.cynovio.android.push.PushResult;
import com.cynovio.android.push.RegisterTokenCallback;
import com.cynovio.android.push.TokenInfo;
import com.cynovio.android.push.internal.PushClient;

import org.json.JSONObject;

/**
 * Registers the device token with the push server: gets the token from the messaging service, then
 * sends it with the user, country, language, tenant and, when given, the agreement. Without an
 * agreement the server keeps the one it holds.
 */
public class RegisterTokenFlow {
    @NonNull
    private final Context context;
    @NonNull
    private final CynoVioPushInstance instance;
    @Nullable
    private final CynoVioPushAgreement agreement;
    @NonNull
    private final RegisterTokenCallback callback;

    public RegisterTokenFlow(@NonNull Context context, @NonNull CynoVioPushInstance instance,
                             @Nullable CynoVioPushAgreement agreement, @NonNull RegisterTokenCallback callback) {
        this.context = context;
        this.instance = instance;
        this.agreement = agreement;
        this.callback = callback;
    }

    public void execute() {
        // isActive is read on the calling thread before the task is queued, so a later change to
        // the instance does not affect this call. An inactive instance ends as NOT_INITIALIZE and
        // sends no request.
        final boolean served = instance.isActive();
        PushClient.run(() -> {
            if (!served) {
                throw new PushClient.Failure(PushResult.newNotInitialize());
            }
            CynoVioPushConfiguration configuration = instance.getConfiguration();
            CynoVioPushTenant tenant = instance.getTenant();
            // The device token is fetched first, so an unsupported push type or a token failure
            // stops the flow before anything is sent. JSONObject.put with a null value removes the
            // key, so a null user, tenant or agreement is left out of the body.
            JSONObject body = new JSONObject()
                    .put("token", PushClient.getDeviceToken(context, instance.getPushType()))
                    .put("pushType", instance.getPushType())
                    .put("userId", instance.getUserId())
                    .put("country", configuration.getCountry())
                    .put("language", configuration.getLanguage())
                    .put("tenantId", tenant == null ? null : tenant.getId())
                    .put("agreement", agreement == null ? null : agreement.toJson());
            // The reply is read as a TokenInfo; a reply without a token or agreement raises
            // JSONException, which PushClient.run reports as API_SERVER_ERROR.
            return TokenInfo.from(PushClient.send("POST", PushClient.appPath(configuration.getAppKey()) + "/tokens", body));
        }, callback::onRegister);
    }
}
