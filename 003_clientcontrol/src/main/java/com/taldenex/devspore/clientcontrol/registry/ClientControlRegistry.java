/*
 * Wraps caller code in resilience4j time-limiter, retry or circuit-breaker behaviour, and hands
 * cached calls to ClientControlCacheComponent. Each decorate method first resolves the matching
 * resilience4j instance through ClientControlRegistryComponent from a name and a rule name. It
 * then passes that instance and the caller's function to the library's static decorator. The
 * result is a new function that does nothing until invoked, and results of different methods can
 * be nested to layer the patterns. All methods are static and keep no state of their own.
 */
package com.taldenex.devspore.clientcontrol.registry;

import com.taldenex.devspore.clientcontrol.core.ClientControlCacheComponent;
import com.taldenex.devspore.clientcontrol.core.ClientControlRegistryComponent;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.timelimiter.TimeLimiter;
import io.vavr.CheckedFunction0;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * clientControlRegistry
 */
@Data
@NoArgsConstructor
@Slf4j
public class ClientControlRegistry {

    /**
     * decorateTimeLimiterFutureSupplier
     */
    public static <T, F extends Future<T>> Callable<T> decorateTimeLimiterFutureSupplier(String timeLimiterName,
        String ruleName, Supplier<F> futureSupplier) {
        // The limiter is resolved once here, so every call of the returned Callable shares this
        // same instance.
        TimeLimiter timeLimiter = ClientControlRegistryComponent.getRightTimeLimiter(timeLimiterName, ruleName);
        // Each call of the returned Callable gets a fresh future from futureSupplier and waits on
        // it for at most the limiter's configured timeout, throwing TimeoutException when that is
        // exceeded.
        return TimeLimiter.decorateFutureSupplier(timeLimiter, futureSupplier);
    }


    /**
     * decorate retrySupplier
     */
    public static <T> Supplier<T> decorateRetrySupplier(String retryName, String ruleName, Supplier<T> supplier) {
        // Lookup by name and rule name happens at decoration time, and the returned Supplier keeps
        // this Retry for its whole life.
        Retry retry = ClientControlRegistryComponent.getRightRetry(retryName, ruleName);
        // The decorated supplier reruns the original after a failure until it succeeds or the
        // configured attempts run out, then rethrows the last exception.
        return Retry.decorateSupplier(retry, supplier);
    }


    /**
     * decorate retryCallable
     */
    public static <T> Callable<T> decorateRetryCallable(String retryName, String ruleName, Callable<T> callable) {
        // Unlike the Supplier form, the Callable form lets checked exceptions thrown by the call
        // be retried and propagated.
        Retry retry = ClientControlRegistryComponent.getRightRetry(retryName, ruleName);
        return Retry.decorateCallable(retry, callable);
    }


    /**
     * decorate retryRunnable
     */
    public static <T> Runnable decorateRetryRunnable(String retryName, String ruleName, Runnable runnable) {
        // Suits side-effecting work with no result; retries apply in the same way as the Supplier
        // form.
        Retry retry = ClientControlRegistryComponent.getRightRetry(retryName, ruleName);
        return Retry.decorateRunnable(retry, runnable);
    }


    /**
     * decorate retryCheckedSupplier
     */
    public static <T> CheckedFunction0<T> decorateRetryCheckedSupplier(String retryName, String ruleName,
        CheckedFunction0<T> checkedFunction0) {
        // CheckedFunction0 is vavr's throwing supplier, so checked exceptions reach the retry and
        // its caller without wrapping.
        Retry retry = ClientControlRegistryComponent.getRightRetry(retryName, ruleName);
        return Retry.decorateCheckedSupplier(retry, checkedFunction0);
    }


    /**
     * decorate circuitBreakerSupplier
     */
    public static <T> Supplier<T> decorateCircuitBreakerSupplier(String circuitBreakerName, String ruleName,
        Supplier<T> supplier) {
        // Resolved once per decoration, so all invocations of the result share this breaker's
        // state and failure statistics.
        CircuitBreaker circuitBreaker = ClientControlRegistryComponent.getRightCircuitBreaker(circuitBreakerName,
            ruleName);
        // While the breaker is open, the decorated supplier throws CallNotPermittedException
        // without calling the original; otherwise it runs the original and records success or
        // failure.
        return CircuitBreaker.decorateSupplier(circuitBreaker, supplier);
    }


    /**
     * decorate circuitBreakerCallable
     */
    public static <T> Callable<T> decorateCircuitBreakerCallable(String circuitBreakerName, String ruleName,
        Callable<T> callable) {
        CircuitBreaker circuitBreaker = ClientControlRegistryComponent.getRightCircuitBreaker(circuitBreakerName,
            ruleName);
        return CircuitBreaker.decorateCallable(circuitBreaker, callable);
    }


    /**
     * decorate circuitBreakerRunnable
     */
    public static <T> Runnable decorateCircuitBreakerRunnable(String circuitBreakerName, String ruleName,
        Runnable runnable) {
        CircuitBreaker circuitBreaker = ClientControlRegistryComponent.getRightCircuitBreaker(circuitBreakerName,
            ruleName);
        return CircuitBreaker.decorateRunnable(circuitBreaker, runnable);
    }


    /**
     * decorate circuitBreakerCheckedSupplier
     */
    public static <T> CheckedFunction0<T> decorateCircuitBreakerCheckedSupplier(String circuitBreakerName,
        String ruleName, CheckedFunction0<T> checkedFunction0) {
        CircuitBreaker circuitBreaker = ClientControlRegistryComponent.getRightCircuitBreaker(circuitBreakerName,
            ruleName);
        return CircuitBreaker.decorateCheckedSupplier(circuitBreaker, checkedFunction0);
    }


    /**
     * cacheFirst
     */
    public static <T> Object cacheFirst(String registryName, String ruleName, String cacheManagerName, String cacheKey,
        boolean isResponseEntity, CheckedFunction0<T> supplier) {
        // Passes every argument unchanged to the cache component and returns its result as Object,
        // so cacheKey, isResponseEntity and supplier are interpreted there.
        return ClientControlCacheComponent.registryCacheFirst(registryName, ruleName, cacheManagerName, cacheKey,
            isResponseEntity, supplier);
    }

    /**
     * serviceCallFirst
     */
    public static <T> Object serviceCallFirst(String registryName, String ruleName, String cacheManagerName,
        String cacheKey, boolean isResponseEntity, CheckedFunction0<T> supplier) {
        // Same parameters as cacheFirst, differing only in delegating to registryServiceCallFirst.
        return ClientControlCacheComponent.registryServiceCallFirst(registryName, ruleName, cacheManagerName, cacheKey,
            isResponseEntity, supplier);
    }
}
