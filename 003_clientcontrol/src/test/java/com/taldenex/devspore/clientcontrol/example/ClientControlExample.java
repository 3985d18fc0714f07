/*
 * Runs each client call control once in main and prints what it did. The static registries and
 * cache managers are set up first, then come a bounded pool with a caller-runs policy, a retry, a
 * circuit breaker, a time limiter, the two cache orders, cache keys and an advised proxy. The rule
 * names given to the decorators ("fastRetry", "strict", "short") must match the keys of the
 * registry maps; otherwise the default configuration is used.
 */
package com.taldenex.devspore.clientcontrol.example;

import com.taldenex.devspore.clientcontrol.config.ThreadPoolConfig;
import com.taldenex.devspore.clientcontrol.core.ClientControlCacheComponent;
import com.taldenex.devspore.clientcontrol.core.ClientControlCommonHandle;
import com.taldenex.devspore.clientcontrol.core.ClientControlRegistryComponent;
import com.taldenex.devspore.clientcontrol.registry.ClientControlRegistry;

import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterConfig;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

/**
 * Shows the client call controls: a business pool, retry, circuit breaker, time limiter, cache
 * first, service call first, cache keys and the method name read in an aspect.
 */
public class ClientControlExample {

    public static void main(String[] args) throws Exception {
        // The constructor stores the three registries in static fields, so the new object needs no
        // variable, and it has to run before the decorate calls below.
        new ClientControlRegistryComponent(
            RetryRegistry.of(Map.of("fastRetry",
                RetryConfig.custom().maxAttempts(3).waitDuration(Duration.ofMillis(10)).build())),
            CircuitBreakerRegistry.of(Map.of("strict", CircuitBreakerConfig.custom()
                .slidingWindowSize(4).minimumNumberOfCalls(4).failureRateThreshold(50).build())),
            TimeLimiterRegistry.of(Map.of("short",
                TimeLimiterConfig.custom().timeoutDuration(Duration.ofMillis(200)).build())));
        new ClientControlCacheComponent(Map.of("local", new ConcurrentMapCacheManager()));

        // Two threads and a two-slot queue hold four of the six 50 ms tasks at once. When task 5
        // arrives both workers are usually still sleeping, so CallerRunsPolicy runs it on the main
        // thread, as the printed thread names show.
        ThreadPoolConfig poolConfig = new ThreadPoolConfig();
        poolConfig.setCorePoolSize(2);
        poolConfig.setMaximumPoolSize(2);
        poolConfig.setKeepAliveTimeMs(1000);
        poolConfig.setWorkQueueSize(2);
        poolConfig.setRejectedExecutionHandlerClassName(ThreadPoolExecutor.CallerRunsPolicy.class.getName());
        ThreadPoolExecutor pool = ClientControlCommonHandle.getThreadPoolExecutor(poolConfig);
        for (int i = 1; i <= 6; i++) {
            int task = i;
            pool.execute(() -> {
                sleep(50);
                System.out.println("pool: task " + task + " ran on " + Thread.currentThread().getName());
            });
        }
        // shutdown lets the queued tasks finish, and awaitTermination waits up to five seconds for
        // them before the next section prints.
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);

        AtomicInteger attempts = new AtomicInteger();
        // maxAttempts 3 counts the first call: attempts 1 and 2 throw and attempt 3 returns "order
        // 42", so the output reports 3 attempts. A third failure would be thrown to the caller.
        String retried = ClientControlRegistry.decorateRetrySupplier("orderService", "fastRetry", () -> {
            if (attempts.incrementAndGet() < 3) {
                throw new IllegalStateException("attempt " + attempts.get() + " failed");
            }
            return "order 42";
        }).get();
        System.out.println("retry: got '" + retried + "' after " + attempts.get() + " attempts");

        Runnable failing = ClientControlRegistry.decorateCircuitBreakerRunnable("stockService", "strict", () -> {
            throw new IllegalStateException("stock service down");
        });
        // With a window and a minimum of four calls, calls 1 to 4 run the lambda and print
        // IllegalStateException. The failure rate is then 100%, above the 50% threshold, so the
        // breaker opens and call 5 is rejected with CallNotPermittedException.
        for (int i = 1; i <= 5; i++) {
            try {
                failing.run();
            } catch (RuntimeException e) {
                System.out.println("circuit breaker: call " + i + " -> " + e.getClass().getSimpleName());
            }
        }

        // The future sleeps 1000 ms against the 200 ms limit of "short", so call() throws before
        // "late" is produced.
        try {
            ClientControlRegistry.decorateTimeLimiterFutureSupplier("slowService", "short",
                () -> CompletableFuture.supplyAsync(() -> {
                    sleep(1000);
                    return "late";
                })).call();
        } catch (Exception e) {
            System.out.println("time limiter: " + e.getClass().getSimpleName() + " after 200 ms");
        }

        AtomicInteger userCalls = new AtomicInteger();
        // The first pass calls the supplier and stores "user 7 (call 1)" under "user:7". The
        // second pass is answered from the cache, so the count printed afterwards is 1.
        for (int i = 1; i <= 2; i++) {
            Object user = ClientControlRegistry.cacheFirst("userService", "users", "local", "user:7", false,
                () -> "user 7 (call " + userCalls.incrementAndGet() + ")");
            System.out.println("cache first: " + user);
        }
        System.out.println("cache first: service called " + userCalls.get() + " time(s)");

        AtomicInteger priceCalls = new AtomicInteger();
        // The first pass succeeds and stores "price 9.99". On the second pass the supplier throws
        // and the stored value is returned instead, so both passes print the same price.
        for (int i = 1; i <= 2; i++) {
            Object price = ClientControlRegistry.serviceCallFirst("priceService", "prices", "local", "price:7", false,
                () -> {
                    if (priceCalls.incrementAndGet() > 1) {
                        throw new IllegalStateException("price service down");
                    }
                    return "price 9.99";
                });
            System.out.println("service call first: call " + i + " -> " + price);
        }

        String key1 = ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"7", 1});
        String key2 = ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"7", 1});
        String key3 = ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"8", 1});
        System.out.println("cache key: " + key1);
        System.out.println("cache key: equal arguments give equal keys: " + key1.equals(key2)
            + ", other arguments give another key: " + !key1.equals(key3));

        AspectJProxyFactory factory = new AspectJProxyFactory(new UserService());
        factory.addAspect(MethodNameAspect.class);
        UserService proxy = factory.getProxy();
        System.out.println("aspect: the advice prefixed the method name: " + proxy.findUser("7"));
    }

    /**
     * Restores the interrupt flag instead of dropping it, so code after the sleep can still see
     * that the thread was interrupted.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static class UserService {
        public String findUser(String id) {
            return "user " + id;
        }
    }

    /**
     * Prefixes the result with the name of the method that it advises.
     */
    @Aspect
    public static class MethodNameAspect {
        /**
         * pjp.proceed() runs the real UserService method, and its result is joined to the method
         * name.
         */
        @Around("execution(* findUser(..))")
        public Object around(ProceedingJoinPoint pjp) throws Throwable {
            return ClientControlCommonHandle.getMethodNameFromPJP(pjp) + ":" + pjp.proceed();
        }
    }
}
