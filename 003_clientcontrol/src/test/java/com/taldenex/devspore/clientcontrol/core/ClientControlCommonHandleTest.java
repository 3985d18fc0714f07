/*
 * Tests the thread pool, cache key and method name helpers of ClientControlCommonHandle by what
 * can be seen from outside: which thread ran a task, which queue and rejection handler a pool got,
 * whether two keys compare equal, and what an advised call returns. Each test builds what it needs
 * itself and shares no state with the others, and each pool it builds is shut down before the test
 * ends.
 */
package com.taldenex.devspore.clientcontrol.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.devspore.clientcontrol.config.ThreadPoolConfig;
import com.taldenex.devspore.clientcontrol.example.ClientControlExample;
import com.taldenex.devspore.clientcontrol.exception.ClientControlException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

class ClientControlCommonHandleTest {

    /**
     * One core thread, one maximum thread and a one-slot queue, so a third task sent while the
     * first still runs has nowhere to go and reaches the rejection handler. The handler is named
     * by class name, and prioritized may be null.
     */
    private static ThreadPoolConfig poolConfig(String handlerClassName, Boolean prioritized) {
        ThreadPoolConfig config = new ThreadPoolConfig();
        config.setCorePoolSize(1);
        config.setMaximumPoolSize(1);
        config.setKeepAliveTimeMs(1000);
        config.setWorkQueueSize(1);
        config.setPrioritized(prioritized);
        config.setRejectedExecutionHandlerClassName(handlerClassName);
        return config;
    }

    @Test
    void businessPoolRunsTasksAndUsesTheNamedRejectedHandler() throws Exception {
        ThreadPoolExecutor pool = ClientControlCommonHandle.getThreadPoolExecutor(
            poolConfig(ThreadPoolExecutor.CallerRunsPolicy.class.getName(), null));
        CountDownLatch release = new CountDownLatch(1);
        List<String> threads = new CopyOnWriteArrayList<>();
        String caller = Thread.currentThread().getName();
        // Only a pool thread waits on the latch. When the caller runs a rejected task itself it
        // must not wait, because the caller is the only thread that counts the latch down and
        // would otherwise stall for the full five seconds.
        Runnable task = () -> {
            threads.add(Thread.currentThread().getName());
            try {
                if (!caller.equals(Thread.currentThread().getName())) {
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        pool.execute(task);
        pool.execute(task);
        // The worker is busy and the queue full, so the caller runs the third task itself.
        pool.execute(task);
        // Releasing before shutdown lets the worker finish the first task and then the queued
        // second one, which no longer waits because the latch is already at zero. The three
        // entries are then two worker runs and one caller run.
        release.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(3, threads.size());
        assertTrue(threads.contains(caller));
        assertInstanceOf(ThreadPoolExecutor.CallerRunsPolicy.class, pool.getRejectedExecutionHandler());
    }

    @Test
    void poolQueueAndHandlerFollowTheConfig() {
        // A blank handler name is expected to give the default AbortPolicy, and prioritized true a
        // PriorityBlockingQueue.
        ThreadPoolExecutor pool = ClientControlCommonHandle.getThreadPoolExecutor(poolConfig("", true));
        assertInstanceOf(PriorityBlockingQueue.class, pool.getQueue());
        assertInstanceOf(ThreadPoolExecutor.AbortPolicy.class, pool.getRejectedExecutionHandler());
        pool.shutdown();

        // An unknown class name must fail with ClientControlException when the pool is built.
        assertThrows(ClientControlException.class,
            () -> ClientControlCommonHandle.getThreadPoolExecutor(poolConfig("com.example.NoSuchHandler", false)));
    }

    @Test
    void cacheKeysAreEqualForEqualArgumentsOnly() {
        String key = ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"7", 1});
        assertTrue(key.startsWith("UserApi:find."));
        assertEquals(key, ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"7", 1}));
        assertNotEquals(key, ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {"8", 1}));
        // The same arguments in swapped order give another key, so argument order is part of the
        // key.
        assertNotEquals(key, ClientControlCommonHandle.getCacheKey("UserApi", "find", new Object[] {1, "7"}));
    }

    @Test
    void readsTheMethodNameInAnAroundAdvice() {
        AspectJProxyFactory factory = new AspectJProxyFactory(new ClientControlExample.UserService());
        factory.addAspect(ClientControlExample.MethodNameAspect.class);
        ClientControlExample.UserService proxy = factory.getProxy();
        // The advice puts the advised method's name and a colon in front of the real result.
        assertEquals("findUser:user 7", proxy.findUser("7"));
    }
}
