package com.pridalio.android.gamebase.base.credential;

import com.pridalio.android.gamebase.base.data.AuthProviderCredential;

import java.util.Map;

/**
 * A credential that the game got from the IdP itself and hands to login or mapping.
 */
public class LoginCredentials extends AuthProviderCredential {
    public LoginCredentials(Map<String, Object> credential) {
        super(credential);
    }
}
