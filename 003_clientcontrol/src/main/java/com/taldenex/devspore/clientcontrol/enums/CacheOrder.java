/*
 * Enumerates four call orderings, each carrying a string label that getValue returns unchanged.
 */
package com.taldenex.devspore.clientcontrol.enums;

/**
 * CacheOrder
 */
public enum CacheOrder {
    CACHEFIRST("CacheFirst"),
    SERVICECALLFIRST("ServiceCallFirst"),
    NOCACHE("NoCache"),
    RETRYONLY("RetryOnly");

    public String value;

    CacheOrder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
