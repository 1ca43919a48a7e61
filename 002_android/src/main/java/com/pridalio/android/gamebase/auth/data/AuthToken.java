package com.pridalio.android.gamebase.auth.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gamebase login result: the user, the Gamebase token, the IdPs mapped to the user and, in the
 * grace period of a temporary withdrawal, its information.
 */
public class AuthToken extends ValueObject {
    private String userId;
    private AuthGamebaseToken token = new AuthGamebaseToken();
    private List<AuthMappingInfo> authMappingList = new ArrayList<>();
    private TemporaryWithdrawalInfo temporaryWithdrawal;

    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getAccessToken() {
        return token == null ? null : token.getAccessToken();
    }

    @NonNull
    public AuthGamebaseToken getGamebaseToken() {
        return token == null ? new AuthGamebaseToken() : token;
    }

    public List<AuthMappingInfo> getAuthMappingList() {
        return authMappingList;
    }

    public void setAuthMappingList(List<AuthMappingInfo> authMappingList) {
        this.authMappingList = authMappingList;
    }

    /**
     * @return the IdP codes mapped to the user
     */
    @NonNull
    public List<String> getAuthMappingInfoKeyList() {
        List<String> keys = new ArrayList<>();
        if (authMappingList != null) {
            for (AuthMappingInfo info : authMappingList) {
                keys.add(info.idPCode);
            }
        }
        return keys;
    }

    /**
     * @return the grace period information while the user has requested a temporary withdrawal
     */
    @Nullable
    public TemporaryWithdrawalInfo getTemporaryWithdrawalInfo() {
        return temporaryWithdrawal;
    }

    /**
     * One IdP account mapped to the user: the IdP code and the user's key at that IdP.
     */
    public static class AuthMappingInfo {
        public String idPCode;
        public String authKey;
    }
}
