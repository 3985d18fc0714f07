package com.taldenex.devspore.auth.oneaccess.util;

/**
 * OneAccessConstants.
 *
 */
public class OneAccessConstants {

    /**
     * Error code for null token.
     */
    public static final String NEW_NULL_TOKEN_CODE = "DEV.00000001";

    /**
     * Error code for invalid token.
     */
    public static final String NEW_INVALID_TOKEN_CODE = "DEV.00000002";

    /**
     * Error codes for expired tokens.
     */
    public static final String NEW_EXPIRED_TOKEN_CODE = "DEV.00000003";

    /**
     * Reason for null token.
     */
    public static final String NULL_TOKEN_REASON = "Token missing or not a bearer token.";

    /**
     * Reason for invalid token.
     */
    public static final String INVALID_TOKEN_REASON = "Token is wrong or resolve token failed.";

    /**
     * Reason for expired token.
     */
    public static final String EXPIRED_TOKEN_REASON = "Token expired.";
}
