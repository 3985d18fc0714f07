package com.taldenex.devspore.clientcontrol.breaker;

/**
 * A circuit breaker kept in a RedisClientControlInfo, by name.
 */
public interface Breaker {
}
