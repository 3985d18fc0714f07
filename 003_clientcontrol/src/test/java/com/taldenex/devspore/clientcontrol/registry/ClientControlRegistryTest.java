/*
 * Checks ClientControlRegistry against real resilience4j registries and a Spring in-memory cache
 * manager, counting how often each wrapped supplier runs. The components are created once for the
 * whole class, and the registry component keeps its registries in static fields, so every test
 * reuses them. For that reason each test uses its own instance name or cache key: a registry hands
 * back an existing instance unchanged, and cached entries stay between tests.
 */
package com.taldenex.devspore.clientcontrol.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldenex.devspore.clientcontrol.core.ClientControlCacheComponent;
import com.taldenex.devspore.clientcontrol.core.ClientControlRegistryComponent;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterConfig;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ClientControlRegistryTest {

    @BeforeAll
    static void createComponents() {
        new ClientControlRegistryComponent(
            RetryRegistry.of(Map.of("fiveTimes",
                RetryConfig.custom().maxAttempts(5).waitDuration(Duration.ofMillis(1)).build())),
            CircuitBreakerRegistry.of(Map.of("strict", CircuitBreakerConfig.custom()
                .slidingWindowSize(2).minimumNumberOfCalls(2).failureRateThreshold(50).build())),
            TimeLimiterRegistry.of(Map.of("short",
                TimeLimiterConfig.custom().timeoutDuration(Duration.ofMillis(100)).build())));
        new ClientControlCacheComponent(Map.of("local", new ConcurrentMapCacheManager()));
    }

    /**
     * The returned supplier throws for the first failures calls and returns "ok" after that,
     * counting every call in calls.
     */
    private static Supplier<String> failingTimes(AtomicInteger calls, int failures) {
        return () -> {
            if (calls.incrementAndGet() <= failures) {
                throw new IllegalStateException("down");
            }
            return "ok";
        };
    }

    @Test
    void retriesWithTheRuleOrTheDefaultConfiguration() {
        AtomicInteger calls = new AtomicInteger();
        // Two failures and then a success make three calls, within the five that "fiveTimes"
        // allows.
        assertEquals("ok", ClientControlRegistry.decorateRetrySupplier("a", "fiveTimes", failingTimes(calls, 2)).get());
        assertEquals(3, calls.get());

        // The default configuration tries 3 times, where the rule would try 5.
        AtomicInteger defaultCalls = new AtomicInteger();
        // getRightRetry takes the default configuration for an unknown rule. All of its attempts
        // fail, so the last IllegalStateException is thrown to the caller.
        Supplier<String> supplier = ClientControlRegistry.decorateRetrySupplier("b", "noSuchRule",
            failingTimes(defaultCalls, 4));
        assertThrows(IllegalStateException.class, supplier::get);
        assertEquals(3, defaultCalls.get());
    }

    @Test
    void circuitBreakerOpensAfterFailures() {
        Supplier<String> supplier = ClientControlRegistry.decorateCircuitBreakerSupplier("stock", "strict",
            failingTimes(new AtomicInteger(), 100));
        assertThrows(IllegalStateException.class, supplier::get);
        assertThrows(IllegalStateException.class, supplier::get);
        // After two recorded failures the rate is 100%, above the 50% threshold over the minimum
        // of two calls. The breaker opens, and the third call is rejected without running the
        // supplier.
        assertThrows(CallNotPermittedException.class, supplier::get);
    }

    @Test
    void timeLimiterTimesOutASlowFuture() {
        // The 2000 ms sleep outlasts the 100 ms limit of "short", so call() throws
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> ClientControlRegistry.decorateTimeLimiterFutureSupplier("slow",
            "short", () -> CompletableFuture.supplyAsync(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "late";
            })).call());
    }

    @Test
    void cacheFirstAnswersTheSecondCallFromTheCache() {
        AtomicInteger calls = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            assertEquals("user 1", ClientControlRegistry.cacheFirst("users", "r", "local", "k1", false,
                () -> "user " + calls.incrementAndGet()));
        }
        assertEquals(1, calls.get());
    }

    @Test
    void cacheFirstStoresOnly2xxResponseEntities() {
        AtomicInteger calls = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // With the flag true, a 502 ResponseEntity is not stored, so the second pass calls the
            // supplier again and the count ends at 2.
            ClientControlRegistry.cacheFirst("users", "r", "local", "k2", true, () -> {
                calls.incrementAndGet();
                return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body("bad");
            });
        }
        assertEquals(2, calls.get());
    }

    @Test
    void serviceCallFirstFallsBackToTheCacheOrRethrows() {
        AtomicInteger calls = new AtomicInteger();
        assertEquals("price 1", ClientControlRegistry.serviceCallFirst("prices", "r", "local", "k3", false,
            () -> "price " + calls.incrementAndGet()));
        // The supplier throws, so the value that the first call stored under "k3" is returned.
        assertEquals("price 1", ClientControlRegistry.serviceCallFirst("prices", "r", "local", "k3", false, () -> {
            throw new IllegalStateException("down");
        }));

        // Nothing was ever stored under "empty", so there is nothing to fall back on and the
        // supplier's own exception is thrown to the caller.
        assertThrows(IllegalStateException.class,
            () -> ClientControlRegistry.serviceCallFirst("prices", "r", "local", "empty", false, () -> {
                throw new IllegalStateException("down");
            }));
    }
}
