/*
 * A read-only view of one maintenance: the page URL and page type code, the message, the begin and
 * end dates, and whether the dates are hidden. The dates come both as strings with their timezone
 * and as long values. There are no setters, and any field left unset reads as null, zero or false.
 */
package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A maintenance: its page (a URL, or the bundled page with these details), message and period.
 */
public class LaunchingMaintenanceInfo extends ValueObject {
    private String url;
    private String pageTypeCode;
    private String message;
    private String beginDate;
    private String endDate;
    private String timezone;
    private long localBeginDate;
    private long localEndDate;
    private boolean hideDate;

    public String getUrl() {
        return url;
    }

    public String getPageTypeCode() {
        return pageTypeCode;
    }

    public String getMessage() {
        return message;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getLocalBeginDate() {
        return localBeginDate;
    }

    public long getLocalEndDate() {
        return localEndDate;
    }

    public boolean isHideDate() {
        return hideDate;
    }
}
