/*
 * Reads the thirdPartyYn flag from a JSON object; the constructor throws JSONException when the
 * key is missing.
 */
package com.pridalio.android.paycologin.model.provider;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyInfo {
    private final String thirdPartyYn;

    public ThirdPartyInfo(JSONObject json) throws JSONException {
        thirdPartyYn = json.getString("thirdPartyYn");
    }

    public String getThirdPartyYn() {
        return thirdPartyYn;
    }
}
