package com.pridalio.android.gamebase.auth.transfer.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * What a renewal of the transfer account sets: the password, and the id when one is given.
 */
public class TransferAccountRenewConfiguration extends ValueObject {
    private final String accountId;
    private final String accountPassword;

    private TransferAccountRenewConfiguration(@Nullable String accountId, String accountPassword) {
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    public static TransferAccountRenewConfiguration newManualRenewConfiguration(@Nullable String accountId, @NonNull String accountPassword) {
        return new TransferAccountRenewConfiguration(accountId, accountPassword);
    }
}
