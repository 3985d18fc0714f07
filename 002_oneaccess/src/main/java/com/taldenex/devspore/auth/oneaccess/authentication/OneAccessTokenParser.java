/*
 * Verifies signed JWTs against a JWK set and judges whether they have expired. parseOneAccessToken
 * looks up the signing key by the header's kid in the OneAccessJWKSetCacheManager for the given
 * URI. It converts that key to an RSA public key and lets RSATokenVerifier check the token and
 * build its info. Callers check isTokenExpired afterwards, on that info.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import com.taldenex.devspore.auth.oneaccess.jwk.OneAccessJWKSetCacheManager;
import com.taldenex.devspore.auth.oneaccess.verifier.RSATokenVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.SignedJWT;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneAccessTokenParser {
    private static final Logger log = LoggerFactory.getLogger(OneAccessTokenParser.class);

    /**
     * Same as the four-argument form, with an empty map of custom mapping fields.
     */
    public static OneAccessTokenInfo parseOneAccessToken(String token, String oneAccessJwkSetUri, String oneAccessIssuerUri) {
        return parseOneAccessToken(token, oneAccessJwkSetUri, oneAccessIssuerUri, new HashMap<>());
    }

    /**
     * Never throws: a parse error, an unknown kid, a non-RSA key or a failed verification is
     * logged and returns null.
     */
    public static OneAccessTokenInfo parseOneAccessToken(String token, String oneAccessJwkSetUri, String oneAccessIssuerUri,
                                                         Map<String, String> customMappingFields) {
        // This stays null when any step below throws.
        OneAccessTokenInfo tokenInfo = null;
        try {
            OneAccessJWKSetCacheManager manager = OneAccessJWKSetCacheManager.getInstance(oneAccessJwkSetUri);
            SignedJWT signedJWT = SignedJWT.parse(token);

            String keyId = signedJWT.getHeader().getKeyID();
            JWK jwk = manager.getKeyByKeyId(keyId);
            if (jwk == null) {
                log.error("no jwk found for kid: {}", keyId);
                return null;
            }
            tokenInfo = new RSATokenVerifier(jwk.toRSAKey().toRSAPublicKey()).verify(token, oneAccessIssuerUri, customMappingFields);
        } catch (Exception e) {
            log.error("error occur when verify jwt signature : {}, caused by : {}", e.getMessage(), e.getCause());
        }
        return tokenInfo;
    }

    public static boolean isTokenExpired(OneAccessTokenInfo tokenInfo) {
        // A token without an expiry time is never treated as expired.
        if(tokenInfo.getExpiresAt() == null) {
            return false;
        }
        // expiresAt must be an ISO-8601 instant, such as 2030-01-01T12:00:00Z, or Instant.parse
        // throws. With that expiry, a check at 12:00:59Z gives 11:59:59Z, so the token is valid;
        // at 12:01:01Z it gives 12:00:01Z, so it is expired.
        Instant expireAt = Instant.parse(tokenInfo.getExpiresAt());
        // Expired only once more than 60 seconds have passed since the expiry time
        return Instant.now(Clock.systemUTC()).minus(Duration.of(60, ChronoUnit.SECONDS)).isAfter(expireAt);
    }
}
