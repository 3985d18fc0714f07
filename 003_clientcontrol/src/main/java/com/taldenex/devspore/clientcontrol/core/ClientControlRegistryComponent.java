package com.taldenex.devspore.clientcontrol.core;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiter;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

/**
 * Gives the resilience4j instances that ClientControlRegistry decorates with. The application
 * creates it, as a Spring bean or by hand, with the registries that hold its rules as named
 * configurations; the static methods then use them.
 */
public class ClientControlRegistryComponent {

    private static volatile RetryRegistry retryRegistry;

    private static volatile CircuitBreakerRegistry circuitBreakerRegistry;

    private static volatile TimeLimiterRegistry timeLimiterRegistry;

    public ClientControlRegistryComponent(RetryRegistry retryRegistry, CircuitBreakerRegistry circuitBreakerRegistry,
        TimeLimiterRegistry timeLimiterRegistry) {
        ClientControlRegistryComponent.retryRegistry = retryRegistry;
        ClientControlRegistryComponent.circuitBreakerRegistry = circuitBreakerRegistry;
        ClientControlRegistryComponent.timeLimiterRegistry = timeLimiterRegistry;
    }

    /**
     * The retry of this name, made with the rule's configuration, or with the default
     * configuration when the registry holds no such rule. An existing retry of this name is
     * returned as it is.
     */
    public static Retry getRightRetry(String name, String ruleName) {
        return retryRegistry.retry(name,
            retryRegistry.getConfiguration(ruleName).orElse(retryRegistry.getDefaultConfig()));
    }

    /**
     * The circuit breaker of this name, made like {@link #getRightRetry(String, String)}.
     */
    public static CircuitBreaker getRightCircuitBreaker(String name, String ruleName) {
        return circuitBreakerRegistry.circuitBreaker(name,
            circuitBreakerRegistry.getConfiguration(ruleName).orElse(circuitBreakerRegistry.getDefaultConfig()));
    }

    /**
     * The time limiter of this name, made like {@link #getRightRetry(String, String)}.
     */
    public static TimeLimiter getRightTimeLimiter(String name, String ruleName) {
        return timeLimiterRegistry.timeLimiter(name,
            timeLimiterRegistry.getConfiguration(ruleName).orElse(timeLimiterRegistry.getDefaultConfig()));
    }
}
