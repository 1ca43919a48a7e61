package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A requested temporary withdrawal: the account is deleted when the grace period ends (epoch ms).
 */
public class TemporaryWithdrawalInfo extends ValueObject {
    private long gracePeriodDate;

    public long getGracePeriodDate() {
        return gracePeriodDate;
    }
}
