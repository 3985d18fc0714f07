package com.taldenex.devspore.clientcontrol.core;

import com.taldenex.devspore.clientcontrol.exception.ClientControlException;

import io.vavr.CheckedFunction0;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.http.ResponseEntity;

/**
 * Cache-first and service-call-first calls. The application creates it, as a Spring bean or by
 * hand, with its cache managers by name. A call's cache is the one named
 * {@code registryName + "." + ruleName} in the cache manager named {@code cacheManagerName}.
 */
@Slf4j
public class ClientControlCacheComponent {

    private static volatile Map<String, CacheManager> cacheManagers;

    public ClientControlCacheComponent(Map<String, CacheManager> cacheManagers) {
        ClientControlCacheComponent.cacheManagers = cacheManagers;
    }

    /**
     * Answers from the cache when it holds the key, without calling the supplier; otherwise calls
     * it and stores a good result.
     */
    public static <T> Object registryCacheFirst(String registryName, String ruleName, String cacheManagerName,
        String cacheKey, boolean isResponseEntity, CheckedFunction0<T> supplier) {
        Cache cache = getCache(registryName, ruleName, cacheManagerName);
        Cache.ValueWrapper cached = cache.get(cacheKey);
        if (cached != null) {
            return cached.get();
        }
        T result;
        try {
            result = supplier.apply();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        putIfGood(cache, cacheKey, isResponseEntity, result);
        return result;
    }

    /**
     * Calls the supplier and stores a good result. When the call fails, answers from the cache;
     * when the cache holds nothing, rethrows the failure.
     */
    public static <T> Object registryServiceCallFirst(String registryName, String ruleName, String cacheManagerName,
        String cacheKey, boolean isResponseEntity, CheckedFunction0<T> supplier) {
        Cache cache = getCache(registryName, ruleName, cacheManagerName);
        T result;
        try {
            result = supplier.apply();
        } catch (Throwable e) {
            Cache.ValueWrapper cached = cache.get(cacheKey);
            if (cached == null) {
                throw rethrow(e);
            }
            log.warn("service call of {} failed, answered from the cache: {}", cacheKey, e.getMessage());
            return cached.get();
        }
        putIfGood(cache, cacheKey, isResponseEntity, result);
        return result;
    }

    /**
     * With isResponseEntity, only a ResponseEntity with a 2xx status is stored.
     */
    private static void putIfGood(Cache cache, String cacheKey, boolean isResponseEntity, Object result) {
        if (!isResponseEntity
            || (result instanceof ResponseEntity && ((ResponseEntity<?>) result).getStatusCode().is2xxSuccessful())) {
            cache.put(cacheKey, result);
        }
    }

    private static Cache getCache(String registryName, String ruleName, String cacheManagerName) {
        CacheManager cacheManager = cacheManagers.get(cacheManagerName);
        if (cacheManager == null) {
            throw new ClientControlException("no cache manager named " + cacheManagerName);
        }
        String cacheName = registryName + ClientControlCommonHandle.POINT + ruleName;
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            throw new ClientControlException("no cache " + cacheName + " in cache manager " + cacheManagerName);
        }
        return cache;
    }

    private static RuntimeException rethrow(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        return e instanceof RuntimeException ? (RuntimeException) e : new ClientControlException(e);
    }
}
