/*
 * Holds static helpers for the client-control layer: one builds a ThreadPoolExecutor from a
 * ThreadPoolConfig, one turns a class name, method name and argument array into a cache key, and
 * one reads the intercepted method's name from an AspectJ join point. The key builder serializes
 * arguments to JSON with Jackson and takes the SHA-256 hex of it, falling back to a deep hash code
 * when serialization fails. The methods share no state beyond the logger and the two separator
 * constants.
 */
package com.taldenex.devspore.clientcontrol.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.devspore.clientcontrol.config.ThreadPoolConfig;
import com.taldenex.devspore.clientcontrol.exception.ClientControlException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientControlCommonHandle {

    private static final Logger log = LoggerFactory.getLogger(ClientControlCommonHandle.class);

    public static final String POINT = ".";

    public static final String CACHE_KEY_PREFIX = ":";

    /**
     * 获取执行器.
     *
     * @param bizPool 配置
     * @return 执行器
     */
    public static ThreadPoolExecutor getThreadPoolExecutor(ThreadPoolConfig bizPool) {
        RejectedExecutionHandler rejectedExecutionHandler;
        try {
            String rejectedExecutionHandlerClassName = bizPool.getRejectedExecutionHandlerClassName();
            // A null or empty class name falls back to AbortPolicy. Otherwise the named class
            // needs an accessible no-arg constructor, and reflective lookup or construction
            // failures are rethrown as ClientControlException.
            rejectedExecutionHandler =
                (rejectedExecutionHandlerClassName == null || "".equals(rejectedExecutionHandlerClassName)) ?
                    new ThreadPoolExecutor.AbortPolicy() :
                    (RejectedExecutionHandler)Class.forName(rejectedExecutionHandlerClassName).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new ClientControlException("biz reject handler construct fail", e);
        }
        // When prioritized is TRUE, queued tasks go into a PriorityBlockingQueue, whose capacity
        // argument is only an initial size, so the queue grows instead of filling. Otherwise they
        // go into an ArrayBlockingQueue bounded by the work queue size. A null prioritized counts
        // as false.
        return new ThreadPoolExecutor(bizPool.getCorePoolSize(),
            bizPool.getMaximumPoolSize(),
            bizPool.getKeepAliveTimeMs(),
            TimeUnit.MILLISECONDS,
            Boolean.TRUE.equals(bizPool.getPrioritized()) ?
                new PriorityBlockingQueue<Runnable>(bizPool.getWorkQueueSize()) :
                new ArrayBlockingQueue<>(bizPool.getWorkQueueSize()),
            Executors.defaultThreadFactory(),
            rejectedExecutionHandler);
    }

    /**
     * 获取缓存key.
     */
    public static String getCacheKey(String className, String methodName, Object[] args) {
        //先拼前缀 类名+方法名
        String methodPath = className + POINT + methodName;
        // With no arguments, the key is for example "Foo:bar." plus the SHA-256 hex of "Foo.bar".
        if (Objects.isNull(args) || args.length == 0) {
            return className + CACHE_KEY_PREFIX + methodName + POINT
                + DigestUtils.sha256Hex(methodPath);
        }
        int codeNum = 0;
        //参数类型名+序号作为key，值不一定是string
        Map<String, Object> paramMap = new LinkedHashMap<>(args.length);
        // Each entry key is the runtime class name plus the 1-based position. For example, args
        // ("a", null) give "java.lang.String1" -> "a" and "NULL2" -> "NULL". The LinkedHashMap
        // keeps argument order in the JSON.
        for (Object obj : args) {
            codeNum++;
            if (obj != null) {
                paramMap.put(obj.getClass().getName() + codeNum, obj);
            } else {
                paramMap.put("NULL" + codeNum, "NULL");
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        String paramJson = null;
        int argsHashCode = 0;
        try {
            paramJson = mapper.writeValueAsString(paramMap);
        } catch (JsonProcessingException e) {
            // The fallback key depends on the arguments' own hashCode implementations.
            argsHashCode = Arrays.deepHashCode(args);
            log.error("clientcontrol get normal cachekey failed,may contain parameters that cannot be serialized");
        }
        if (paramJson == null) {
            return className + CACHE_KEY_PREFIX + methodName + POINT + argsHashCode;
        }
        return className + CACHE_KEY_PREFIX + methodName + POINT + DigestUtils.sha256Hex(paramJson);
    }

    /**
     * The cast assumes the join point's signature is a MethodSignature.
     */
    public static String getMethodNameFromPJP(ProceedingJoinPoint pjpParam) {
        Method method = ((MethodSignature)pjpParam.getSignature()).getMethod();
        return method.getName();
    }
}
