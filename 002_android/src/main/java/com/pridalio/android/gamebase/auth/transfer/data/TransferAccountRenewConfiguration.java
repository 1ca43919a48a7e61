/*
 * Holds the values for renewing a transfer account. It can be built only through the static
 * factory, and both fields are final, so an instance never changes once it is made.
 */
package com.pridalio.android.gamebase.auth.transfer.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a renewal of the transfer account sets: the password, and the id when one is given.
 */
public class TransferAccountRenewConfiguration {
    private final String accountId;
    private final String accountPassword;

    private TransferAccountRenewConfiguration(@Nullable String accountId, String accountPassword) {
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    @Nullable
    public String getAccountId() {
        return accountId;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    /**
     * Does no checking. The annotations say that the id may be null and the password may not, but
     * a null password is still stored as given.
     */
    public static TransferAccountRenewConfiguration newManualRenewConfiguration(@Nullable String accountId, @NonNull String accountPassword) {
        return new TransferAccountRenewConfiguration(accountId, accountPassword);
    }
}
