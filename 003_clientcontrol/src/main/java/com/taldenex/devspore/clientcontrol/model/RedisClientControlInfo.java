/*
 * Lombok bean holding two string-keyed maps, one of Breaker objects and one of Spring CacheManager
 * instances, with accessors and both empty and full constructors generated.
 */
package com.taldenex.devspore.clientcontrol.model;

import com.taldenex.devspore.clientcontrol.breaker.Breaker;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.cache.CacheManager;

/**
 * RedisClientControlInfo
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RedisClientControlInfo {
    private Map<String, Breaker> redisBreaks;

    private Map<String, CacheManager> redisCacheManagers;
}
