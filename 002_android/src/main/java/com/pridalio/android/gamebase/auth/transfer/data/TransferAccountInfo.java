package com.pridalio.android.gamebase.auth.transfer.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The account id and password that log the user in on another device, until expirationDate (epoch
 * ms).
 */
public class TransferAccountInfo extends ValueObject {
    private String id;
    private String password;
    private long expirationDate;

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public long getExpirationDate() {
        return expirationDate;
    }
}
