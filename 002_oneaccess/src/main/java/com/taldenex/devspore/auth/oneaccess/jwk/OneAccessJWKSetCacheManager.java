/*
 * Keeps one process-wide cached public JWK set for checking OneAccess token signatures. The first
 * getInstance call creates the instance under double-checked locking, loads the set immediately
 * and schedules a reload every four hours on a daemon thread. Later calls return that instance
 * whatever URL they pass. Each reload swaps the volatile jwkSet reference as a whole, so readers
 * see either the old set or the new one, and a failed reload leaves the previous set in use.
 */
package com.taldenex.devspore.auth.oneaccess.jwk;

import com.taldenex.devspore.auth.oneaccess.exception.DevSporeOneAccessException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * oneaccess认证服务jwkSet缓存
 * 
 */
public class OneAccessJWKSetCacheManager {
    private static final Logger log = LoggerFactory.getLogger(OneAccessJWKSetCacheManager.class);

	private static final String JWKS_ENDPOINT = "";

	// A daemon thread, so that the refresh task never keeps the JVM from exiting.
	private ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1, runnable -> {
		Thread thread = new Thread(runnable, "oneaccess-jwks-refresh");
		thread.setDaemon(true);
		return thread;
	});
    /**
     * 直接从缓存里面取jwkset来获取公钥验签, 不从oneAccess服务器重复查询, 避免频繁调用oneAccess服务.
     */
	private volatile JWKSet jwkSet;
	private static volatile OneAccessJWKSetCacheManager manager;

    /**
     * If this first load throws, the exception reaches the caller of getInstance and manager stays
     * null, so the next call tries again.
     */
    private OneAccessJWKSetCacheManager(String oneAccessUrl) {
        this.cacheJWKSet(oneAccessUrl);
		// The first reload runs four hours after construction. Failures are caught because an
		// uncaught exception would stop all later runs of a fixed-rate task.
		scheduled.scheduleAtFixedRate(() -> {
            try {
                this.cacheJWKSet(oneAccessUrl);
            } catch (Exception e) {
				log.error("failed to refresh jwk cache: " + e.getMessage());
            }
        }, 4, 4, TimeUnit.HOURS);
	}

	public static OneAccessJWKSetCacheManager getInstance(String oneAccessUrl) {
		if (manager == null) {
			synchronized (OneAccessJWKSetCacheManager.class) {
				if (manager == null) {
                    manager = new OneAccessJWKSetCacheManager(oneAccessUrl);
				}
			}
		}
		return manager;
	}

    /**
     * Makes at most two load attempts. Because the second attempt is not caught, a second failure
     * propagates. An empty or null result throws before the cache is written, and toPublicJWKSet
     * removes any private key parts.
     */
    private void cacheJWKSet(String oneAccessUrl) {
        JWKSet jwks;
        try {
            jwks = loadJWKSet(oneAccessUrl);
        } catch (Exception e) {
            log.info("try to load jwks again.");
            jwks = loadJWKSet(oneAccessUrl);
        }

        if (jwks == null || CollectionUtils.isEmpty(jwks.getKeys())) {
            throw new DevSporeOneAccessException("jwk set is null from oneAccess. do" +
                    " not cache or " +
                    "refresh jwk set.");
        }
        jwkSet = jwks.toPublicJWKSet();
    }

    private JWKSet loadJWKSet(String oneAccessUrl) {
        try {
            URL url = new URL(JWKS_ENDPOINT + oneAccessUrl);
            // Uses a 5000 ms connect timeout and a 30000 ms read timeout. Because sslIgnored is
            // false, the load always goes through the JWKSet loader.
            return EnhancedJWKSet.load(url, 5000, 30000, 0, false);
        } catch (Exception e) {
            // Any failure, including a malformed URL, is turned into DevSporeOneAccessException
            // carrying the cause's message.
            throw new DevSporeOneAccessException("load oneAccess jwks failed: " + e.getMessage());
        }
    }

    public List<JWK> getKeys() {
        return jwkSet.getKeys();
    }

    /**
     * Keys that declare no use are left out. For example, a set holding one signing key and one
     * key with no use returns only the signing key for KeyUse.SIGNATURE. If nothing matches, the
     * result is an empty list.
     */
    public List<JWK> getKeys(KeyUse keyUse) {
        List<JWK> jwks = new ArrayList<>();
        for (JWK jwk : jwkSet.getKeys()) {
            if (jwk.getKeyUse() != null && jwk.getKeyUse().equals(keyUse)) {
                jwks.add(jwk);
            }
        }
        return jwks;
    }

    public JWK getKeyByKeyId(String kid) {
        // Returns null when no cached key has that kid.
        return jwkSet.getKeyByKeyId(kid);
    }
}
