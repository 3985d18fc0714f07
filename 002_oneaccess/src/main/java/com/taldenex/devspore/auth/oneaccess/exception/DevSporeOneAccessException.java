/*
 * Unchecked, message-only exception thrown by the JWK cache when key loading fails or returns no
 * keys.
 */
package com.taldenex.devspore.auth.oneaccess.exception;

public class DevSporeOneAccessException extends RuntimeException {

    private static final long serialVersionUID = -6075461929687159116L;

    public DevSporeOneAccessException(String msg) {
        super(msg);
    }

}
