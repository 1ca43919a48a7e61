/*
 * Logs the user in with Twitter's three-step OAuth 1.0a flow. On a single background thread, login
 * fetches a request token and then starts TwitterActivity on the main thread. onActivityResult
 * hands the verifier or PIN back to that thread, where requestAccessToken exchanges it for the
 * access token, user id and screen name. The pending LoginCallback links these steps: each step
 * takes it and clears it before finishing. post signs every call with the consumer secret, plus
 * the request-token secret in the exchange. Logout only clears the local values and asks the next
 * login to clear the web session.
 */
package com.pridalio.android.gamebase.auth.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.data.AuthProviderCredential;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.validation.ValidationUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Twitter IdP (OAuth 1.0a): gets a request token, lets the user authorize it in
 * {@link TwitterActivity}, then exchanges the verifier (or PIN) for the access token. The OAuth API
 * is at the IdP setting {@code additional.oauthApiUrl}.
 */
public class AuthTwitter implements AuthProvider {
    private static final String TAG = "AuthTwitter";
    private static final String DOMAIN = "com.pridalio.android.gamebase.auth.twitter.AuthTwitter";
    /**
     * Paths are appended to this URL directly, so a configured URL needs a trailing slash. For
     * example, the default plus "oauth/request_token" gives the full endpoint.
     */
    private static final String DEFAULT_OAUTH_API_URL = "https://api.twitter.com/";
    /**
     * Sent as oauth_callback unless PIN mode is on, in which case "oob" is sent.
     */
    private static final String CALLBACK_URL = "gamebase://twitterLoginCallback";
    /**
     * onActivityResult ignores any result carrying a different request code.
     */
    static final int REQUEST_CODE = 38294;

    /**
     * One daemon thread runs all HTTP calls off the main thread, in the order they are submitted.
     * Being a daemon, it does not hold the process open.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private GamebaseException lastError;
    private String providerName;
    private String consumerKey;
    private String consumerSecret;
    private String apiUrl;
    private boolean usingPinCode;
    private boolean shouldClearSession;

    /**
     * Volatile because it is set on the main thread and then read and cleared on the executor
     * thread. Null means no login is pending.
     */
    private volatile LoginCallback<AuthProviderCredential> loginCallback;
    /**
     * These are kept between the two steps. The token goes to TwitterActivity and into the
     * exchange, and the secret signs the exchange.
     */
    private String requestToken;
    private String requestTokenSecret;

    private String accessToken;
    private String userId;
    private String screenName;

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getAdapterVersion() {
        return "2.47.0";
    }

    @Override
    public void initialize(Context applicationContext, AuthProviderConfiguration configuration) {
        providerName = configuration.getProviderName();
        consumerKey = configuration.getClientId();
        consumerSecret = configuration.getClientSecret();
        // Reports the first missing value of clientId and then clientSecret. The secret is checked
        // only when the id is present.
        lastError = ValidationUtil.checkNotNull(consumerKey, "authProviderConfiguration.clientId");
        if (lastError == null) {
            lastError = ValidationUtil.checkNotNull(consumerSecret, "authProviderConfiguration.clientSecret");
        }
        Map<String, Object> additional = configuration.getAdditionalInfo();
        Object url = additional.get("oauthApiUrl");
        apiUrl = url == null ? DEFAULT_OAUTH_API_URL : url.toString();
        // Only a Boolean true turns PIN mode on. A string "true" leaves it off.
        usingPinCode = Boolean.TRUE.equals(additional.get("isUsingPinCode"));
    }

    @Override
    public void login(Activity activity, AuthProviderConfiguration configuration, @Nullable LoginCallback<AuthProviderCredential> callback) {
        // Set before the async work starts. A second login replaces a callback that is still
        // pending.
        loginCallback = callback;
        executor.execute(() -> {
            try {
                Map<String, String> oauth = new HashMap<>();
                oauth.put("oauth_callback", usingPinCode ? "oob" : CALLBACK_URL);
                Map<String, String> answer = post("oauth/request_token", oauth, null);
                requestToken = answer.get("oauth_token");
                requestTokenSecret = answer.get("oauth_token_secret");
                Intent intent = new Intent(activity, TwitterActivity.class)
                        .putExtra("twitterLoginUrl", apiUrl + "oauth/authorize")
                        .putExtra("oAuthToken", requestToken)
                        .putExtra("isDebugMode", Gamebase.isDebugMode())
                        .putExtra("shouldClearSession", shouldClearSession)
                        .putExtra("isUsingPinCode", usingPinCode);
                // Reset once the flag has been copied into the intent, so a clear request made at
                // logout applies to the next login only.
                shouldClearSession = false;
                // This code runs on the executor thread, so the activity is started through a
                // Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(() -> activity.startActivityForResult(intent, REQUEST_CODE));
            } catch (Exception e) {
                // Any failure in this step ends the login, including a non-2xx answer that post
                // throws as an exception.
                fail(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, "request token: " + e.getMessage()));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Does nothing when no login is pending, for example after fail has already cleared the
        // callback.
        if (requestCode != REQUEST_CODE || loginCallback == null) {
            return;
        }
        // Result code 100 with data means the user authorized. A PIN extra takes precedence over
        // the verifier, and the exchange goes back to the network thread.
        if (resultCode == 100 && data != null) {
            String verifier = data.hasExtra("pinCode") ? data.getStringExtra("pinCode") : data.getStringExtra("oAuthVerifier");
            executor.execute(() -> requestAccessToken(verifier));
        } else if (resultCode == 102) {
            fail(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR,
                    data == null ? null : data.getStringExtra("error")));
        } else {
            LoginCallback<AuthProviderCredential> callback = loginCallback;
            loginCallback = null;
            callback.onCancel(null);
        }
    }

    private void requestAccessToken(String verifier) {
        try {
            Map<String, String> oauth = new HashMap<>();
            oauth.put("oauth_token", requestToken);
            oauth.put("oauth_verifier", verifier);
            // Signed with the request-token secret. The answer's oauth_token, user_id and
            // screen_name are kept for the getters.
            Map<String, String> answer = post("oauth/access_token", oauth, requestTokenSecret);
            accessToken = answer.get("oauth_token");
            userId = answer.get("user_id");
            screenName = answer.get("screen_name");

            // OAuth 1.0a requests are signed with both the token and its secret, so the secret
            // goes in extra_params beside the token.
            Map<String, Object> extraParams = new HashMap<>();
            extraParams.put("oauth_token_secret", answer.get("oauth_token_secret"));
            AuthProviderCredential credential = new AuthProviderCredential(providerName, accessToken, null);
            credential.toMap().put("extra_params", extraParams);
            // Cleared before onCompleted runs, so a later result or failure cannot call the
            // callback again. The profile is built from the screen name stored just above.
            LoginCallback<AuthProviderCredential> callback = loginCallback;
            loginCallback = null;
            callback.onCompleted(credential, getProfile());
        } catch (Exception e) {
            fail(GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, "access token: " + e.getMessage()));
        }
    }

    /**
     * Logs a warning and takes the pending callback once. When none is pending, the error is only
     * logged.
     */
    private void fail(GamebaseException exception) {
        Logger.w(TAG, exception.toString());
        LoginCallback<AuthProviderCredential> callback = loginCallback;
        loginCallback = null;
        if (callback != null) {
            callback.onFailure(exception);
        }
    }

    /**
     * Sends a signed OAuth 1.0a POST and reads the form-encoded answer.
     */
    private Map<String, String> post(String path, Map<String, String> oauthParams, @Nullable String tokenSecret) throws Exception {
        String url = apiUrl + path;
        // The TreeMap keeps the parameters sorted by name, which the OAuth signature base string
        // needs. These ASCII keys sort the same whether encoded or not.
        TreeMap<String, String> params = new TreeMap<>(oauthParams);
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        params.put("oauth_signature_method", "HMAC-SHA1");
        // The timestamp is in seconds. For example, 12,345 ms gives "12".
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");

        // Joins the sorted, encoded pairs as k1=v1&k2=v2. Only OAuth parameters are signed, since
        // the request sends no body or query.
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            base.append(base.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret, an ampersand, then the encoded token secret.
        // Without a token secret, as in the request-token step, the key ends in a bare ampersand.
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The parameter string is encoded a second time here, so its "&" and "=" become %26 and
        // %3D inside the base.
        String signatureBase = "POST&" + encode(url) + "&" + encode(base.toString());
        // Added only after signing, so the signature is not part of its own base but still goes
        // into the header in sorted order.
        params.put("oauth_signature", Base64.encodeToString(mac.doFinal(signatureBase.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "OAuth " is 6 characters long, so the first pair gets no separator. The rest are
            // joined as k="v" separated by ", ".
            header.append(header.length() == 6 ? "" : ", ").append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", header.toString());
            connection.setDoOutput(true);
            // The output stream is opened and closed at once, so the POST goes out with an empty
            // body.
            connection.getOutputStream().close();
            int code = connection.getResponseCode();
            // For codes of 400 and above the error stream is read instead of the input stream.
            // When it is null, read gives an empty body.
            String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Only 2xx counts as success. Any other code, 3xx included, is thrown with the code
            // and body for the caller's fail.
            if (code < 200 || code > 299) {
                throw new IllegalStateException(code + " " + body);
            }
            Map<String, String> answer = new HashMap<>();
            // Parses a form answer such as oauth_token=t&oauth_token_secret=s into a map of two
            // entries. Each pair splits at its first "=", so a value containing "=" stays whole,
            // and a pair with no "=" maps to an empty value.
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                answer.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A null stream reads as an empty string. Otherwise the stream is read to its end and closed
     * by try-with-resources.
     */
    private static String read(@Nullable InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String encode(String value) throws Exception {
        // Turns form encoding into OAuth percent-encoding. For example, "a b*~" first encodes to
        // "a+b*%7E" and then becomes "a%20b%2A~". A literal "+" in the input is already %2B at
        // that point, so the replacement does not touch it.
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Makes no call to Twitter. It clears the local token, id and name, and marks the web session
     * to be cleared at the next login.
     */
    @Override
    public void logout(@Nullable Activity activity, @Nullable LogoutCallback callback) {
        accessToken = null;
        userId = null;
        screenName = null;
        shouldClearSession = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void withdraw(Activity activity, @Nullable WithdrawCallback callback) {
        // Withdrawal is a local logout; the given callback is told it succeeded.
        logout(activity, null);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Nullable
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    @Override
    public String getProviderName() {
        return providerName;
    }

    @Nullable
    @Override
    public String getUserId() {
        return userId;
    }

    @Nullable
    @Override
    public AuthProviderProfile getProfile() {
        // A profile exists only after a token exchange in this instance and before logout, since
        // only the exchange sets the screen name.
        if (screenName == null) {
            return null;
        }
        Map<String, Object> profile = new HashMap<>();
        profile.put("screen_name", screenName);
        return new AuthProviderProfile(profile);
    }

    @Nullable
    @Override
    public GamebaseException getError() {
        return lastError;
    }
}
