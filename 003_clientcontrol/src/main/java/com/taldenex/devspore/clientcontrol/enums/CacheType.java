/*
 * Enumerates four cache kinds, each paired with a lowercase string label exposed through getValue.
 */
package com.taldenex.devspore.clientcontrol.enums;

/**
 * cache type
 */
public enum CacheType {
    CAFFEINE("caffeine"),
    REDIS("redis"),
    CUSTOM("custom"),
    NOCACHE("nocache");

    public String value;

    CacheType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
