package com.taldenex.devspore.clientcontrol.enums;

/**
 * fallback order
 * Purpose: The retryFirst indicates that the client calls the interface according to the Retry and then the CircuitBreaker.
 * The circuitBreakerFirst indicates that the client calls the interface according to the CircuitBreaker and then the Retry.
 */
public enum FallbackOrder {
    /**
     * getValue() returns the camel-case text, such as "RetryFirst", which differs from name(),
     * such as "RETRYFIRST".
     */
    RETRYFIRST("RetryFirst"),
    CIRCUITBREAKERFIRST("CircuitBreakerFirst");

    public String value;

    FallbackOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
