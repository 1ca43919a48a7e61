package com.pridalio.android.gamebase.auth.data;

import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The sanction of a banned user, carried by the ban error (extra {@link #EXTRA_KEY}). Dates are
 * epoch ms; banType is TEMPORARY or PERMANENT.
 */
public class BanInfo extends ValueObject {
    public static final String EXTRA_KEY = "banInfo";

    public String userId;
    public String banType;
    public long beginDate;
    public long endDate;
    public String message;
    public String csInfo;
    public String csUrl;

    /**
     * @return the ban carried by the error, or null when it carries none
     */
    @Nullable
    public static BanInfo from(@Nullable GamebaseException exception) {
        Object extra = exception == null ? null : exception.getExtra(EXTRA_KEY);
        return extra == null ? null : ValueObject.fromJson(extra.toString(), BanInfo.class);
    }
}
