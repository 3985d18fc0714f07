package com.taldenex.devspore.clientcontrol.config;

import lombok.Data;

/**
 * Settings of a business thread pool, read by ClientControlCommonHandle#getThreadPoolExecutor.
 */
@Data
public class ThreadPoolConfig {
    private int corePoolSize;

    private int maximumPoolSize;

    private long keepAliveTimeMs;

    private int workQueueSize;

    /**
     * True gives a priority queue, whose tasks must be comparable.
     */
    private Boolean prioritized;

    /**
     * Class of the RejectedExecutionHandler, with a no-argument constructor; empty means AbortPolicy.
     */
    private String rejectedExecutionHandlerClassName;
}
