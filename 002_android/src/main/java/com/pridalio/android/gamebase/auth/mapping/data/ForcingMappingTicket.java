package com.pridalio.android.gamebase.auth.mapping.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;

/**
 * Issued with the error "already mapped to another member" (extra {@link #EXTRA_KEY}): the IdP, the
 * Gamebase token of the member that holds the IdP account, and the key that lets the current member
 * take the account over by forced mapping.
 */
public class ForcingMappingTicket extends ValueObject {
    public static final String EXTRA_KEY = "forcingMappingTicket";

    public String userId;
    public String mappedUserId;
    public String idPCode;
    public String accessToken;
    public String forcingMappingKey;
    public long expirationDate;

    /**
     * @return the ticket carried by the error, or null when it carries none
     */
    @Nullable
    public static ForcingMappingTicket from(@Nullable GamebaseException exception) {
        Object extra = exception == null ? null : exception.getExtra(EXTRA_KEY);
        return extra == null ? null : ValueObject.fromJson(extra.toString(), ForcingMappingTicket.class);
    }
}
