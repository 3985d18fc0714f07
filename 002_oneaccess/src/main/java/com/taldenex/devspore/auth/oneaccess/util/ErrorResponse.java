package com.taldenex.devspore.auth.oneaccess.util;

/**
 * The JSON body of a 401: an error code such as DEV.00000001, and its reason.
 */
public class ErrorResponse {

    private final String code;

    private final String reason;

    public ErrorResponse(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
