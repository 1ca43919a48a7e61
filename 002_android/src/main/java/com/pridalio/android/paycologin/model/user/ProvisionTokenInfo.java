/*
 * Plain mutable holder of four strings, each null until its setter runs. It is Serializable so
 * PaycoLoginNavigator can put it in the Intent that opens the agreement screen. Serialization
 * copies it, so that screen works on its own instance, not the caller's.
 */
package com.pridalio.android.paycologin.model.user;

import java.io.Serializable;

/**
 * What the terms agreement screen needs, and what the second one-time code exchange needs after it.
 */
public class ProvisionTokenInfo implements Serializable {
    private String id;
    private String onetimeCode;
    private String provisionToken;
    private String extraInfo;

    public void setId(String id) {
        this.id = id;
    }

    public String getOnetimeCode() {
        return onetimeCode;
    }

    public void setOnetimeCode(String onetimeCode) {
        this.onetimeCode = onetimeCode;
    }

    public String getProvisionToken() {
        return provisionToken;
    }

    public void setProvisionToken(String provisionToken) {
        this.provisionToken = provisionToken;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
