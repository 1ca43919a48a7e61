/*
 * Sends push token and user tag requests for one module setup and reports each outcome through a
 * callback. Each query, unregister and tag request reads the volatile active flag, and tag
 * requests also the user id, on the calling thread, then hands the work to PushClient.run. The
 * work first checks that snapshot, then builds the path from the app key and calls
 * PushClient.send. setActive and setUserId therefore only affect requests made after them.
 */
package com.cynovio.android.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.push.flow.RegisterTokenFlow;
import com.cynovio.android.push.internal.PushClient;
import com.cynovio.android.push.tag.UserTagCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One initialized push module: its configuration, push type, user and tenant. Only the active
 * instance (the one of the last initialize) serves requests; the others answer "not initialized".
 * A request is served when the instance was active as it was made, even if a later initialize
 * retires the instance before the worker runs it.
 */
public class CynoVioPushInstance {
    @NonNull
    private final String pushType;
    @NonNull
    private final CynoVioPushConfiguration configuration;
    @Nullable
    private volatile String userId;
    @Nullable
    private volatile CynoVioPushTenant tenant;
    /**
     * Starts false, so a new instance answers not initialized until setActive(true).
     */
    private volatile boolean active;

    private CynoVioPushInstance(@NonNull String pushType, @NonNull CynoVioPushConfiguration configuration) {
        this.pushType = pushType;
        this.configuration = configuration;
    }

    @NonNull
    public static CynoVioPushInstance newInstance(@NonNull String pushType,
                                                  @NonNull CynoVioPushConfiguration configuration) {
        return new CynoVioPushInstance(pushType, configuration);
    }

    /**
     * Activates (true) or retires (false) this instance.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    @NonNull
    public String getPushType() {
        return pushType;
    }

    @NonNull
    public CynoVioPushConfiguration getConfiguration() {
        return configuration;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    public CynoVioPushTenant getTenant() {
        return tenant;
    }

    public void setTenant(@Nullable CynoVioPushTenant tenant) {
        this.tenant = tenant;
    }

    public void registerToken(@NonNull Context context, @Nullable CynoVioPushAgreement agreement,
                              @NonNull RegisterTokenCallback callback) {
        // The token flow gets this instance and does its own work; no active snapshot is taken
        // here.
        new RegisterTokenFlow(context, this, agreement, callback).execute();
    }

    public void queryTokenInfo(@NonNull final Context context, @NonNull QueryTokenInfoCallback callback) {
        // Read now, not in the worker, so a later setActive(false) does not cancel this request.
        final boolean served = active;
        // The response object is handed to TokenInfo.from, and its result goes to onQuery.
        PushClient.run(() -> TokenInfo.from(PushClient.send("GET", tokenPath(context, served), null)), callback::onQuery);
    }

    public void unregisterToken(@NonNull final Context context, @NonNull UnregisterTokenCallback callback) {
        final boolean served = active;
        // The callback gets the token string from the DELETE response.
        PushClient.run(() -> PushClient.send("DELETE", tokenPath(context, served), null).getString("token"),
                callback::onUnregister);
    }

    public void getUserTag(@NonNull UserTagCallback callback) {
        tags("GET", null, callback);
    }

    public void setUserTag(@NonNull Set<String> tagIds, @NonNull UserTagCallback callback) {
        tags("PUT", tagIds, callback);
    }

    public void addUserTag(@NonNull Set<String> tagIds, @NonNull UserTagCallback callback) {
        tags("POST", tagIds, callback);
    }

    public void removeUserTag(@NonNull Set<String> tagIds, @NonNull UserTagCallback callback) {
        tags("DELETE", tagIds, callback);
    }

    public void removeAllUserTag(@NonNull UserTagCallback callback) {
        tags("DELETE", null, callback);
    }

    private String tokenPath(Context context, boolean served) throws PushClient.Failure {
        checkActive(served);
        // The token segment is whatever PushClient holds as registered for this context; the
        // active check runs first, so a retired instance never asks for it.
        return PushClient.appPath(configuration.getAppKey()) + "/tokens/" + PushClient.getRegisteredToken(context);
    }

    private static void checkActive(boolean served) throws PushClient.Failure {
        if (!served) {
            throw new PushClient.Failure(PushResult.newNotInitialize());
        }
    }

    /**
     * Tags belong to the user, so a request without a user id fails. A null tag set with DELETE
     * removes every tag.
     */
    private void tags(final String method, @Nullable final Set<String> tagIds, UserTagCallback callback) {
        final String user = userId;
        final boolean served = active;
        PushClient.run(() -> {
            checkActive(served);
            if (TextUtils.isEmpty(user)) {
                // The active check comes first, so a retired instance reports not initialized even
                // without a user id.
                throw new PushClient.Failure(new PushResult(PushResult.USER_ID_NOT_REGISTERED, "User id is not set.", null));
            }
            // GET and the remove-all DELETE send no body; the others send {"tagIds": [...]} built
            // from the set.
            JSONObject body = tagIds == null ? null : new JSONObject().put("tagIds", new JSONArray(tagIds));
            // URLEncoder form-encodes the id, so "a b" becomes "a+b" and "a/b" becomes "a%2Fb".
            String path = PushClient.appPath(configuration.getAppKey()) + "/users/" + URLEncoder.encode(user, "UTF-8") + "/tags";
            return toSet(PushClient.send(method, path, body).getJSONArray("tagIds"));
        }, callback::onResult);
    }

    /**
     * Keeps the server's order and drops repeats: ["x","y","x"] gives {x, y}.
     */
    private static Set<String> toSet(JSONArray array) throws JSONException {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
