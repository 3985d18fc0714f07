/*
 * Unchecked exception whose three constructors pass a message, a cause, or both straight to
 * RuntimeException, so callers throwing it need no throws clause.
 */
package com.taldenex.devspore.clientcontrol.exception;

/**
 * ClientControlException
 */
public class ClientControlException  extends RuntimeException  {
    private static final long serialVersionUID = -5854557423364971625L;

    public ClientControlException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientControlException(String message) {
        super(message);
    }

    public ClientControlException(Throwable cause) {
        super(cause);
    }
}
