package com.pridalio.android.paycologin;

/**
 * Language of the login pages and of the library's own messages.
 */
public enum LangType {
    KOREAN("ko_KR", "ko");

    private final String serverCode;
    private final String code;

    LangType(String serverCode, String code) {
        this.serverCode = serverCode;
        this.code = code;
    }

    /** The value sent to the login pages. */
    public String getServerCode() {
        return serverCode;
    }

    /** The language tag, also sent to the wallet app. */
    public String getCode() {
        return code;
    }
}
