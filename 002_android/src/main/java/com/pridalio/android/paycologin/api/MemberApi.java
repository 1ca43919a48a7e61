package com.pridalio.android.paycologin.api;

import com.pridalio.android.paycologin.env.UrlManager;
import com.pridalio.android.paycologin.http.HttpExecutor;

import org.json.JSONObject;

/**
 * Member API calls; the listener is called on a worker thread.
 */
public class MemberApi {

    /** Whether the service provider is a third party ("Y"/"N" in "thirdPartyYn"). */
    public static void getThirdPartyYn(String serviceProviderCode, String clientId,
                                       HttpExecutor.OnResponseListener<JSONObject> listener) {
        HttpExecutor.execute("GET", UrlManager.getApiGatewayBaseUrl() + "/member/thirdParty", null, listener,
                "serviceProviderCode", serviceProviderCode, "clientId", clientId);
    }

    /** Tokens for the one-time code the wallet app got for its member. */
    public static void getTokenByOnetimeCode(String serviceProviderCode, String clientId, String onetimeCode,
                                             boolean is3rdParty, HttpExecutor.OnResponseListener<JSONObject> listener) {
        HttpExecutor.execute("POST", UrlManager.getApiGatewayBaseUrl() + "/member/token/onetime", null, listener,
                "serviceProviderCode", serviceProviderCode, "clientId", clientId, "onetimeCode", onetimeCode,
                "thirdPartyYn", is3rdParty ? "Y" : "N");
    }
}
