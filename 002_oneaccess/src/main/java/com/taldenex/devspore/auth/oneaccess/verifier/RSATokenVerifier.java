/*
 * Checks an RS-signed JWT against one RSA public key, then its exp, nbf and iss claims, and only
 * when all pass maps the claims into a OneAccessTokenInfo through JWTUtil. Every failed check, and
 * any exception from parsing, verification or mapping, yields null, so callers test the result for
 * null.
 */
package com.taldenex.devspore.auth.oneaccess.verifier;

import com.taldenex.devspore.auth.oneaccess.authentication.OneAccessTokenInfo;
import com.taldenex.devspore.auth.oneaccess.util.JWTUtil;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.util.DateUtils;

import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSATokenVerifier {

    private static final Logger log = LoggerFactory.getLogger(RSATokenVerifier.class);

    private final RSAPublicKey publicKey;

    public RSATokenVerifier(RSAPublicKey publicKey) {
        this.publicKey = publicKey;
    }
    public OneAccessTokenInfo verify(String token, String oneAccessIssuerUri, Map<String, String> customMappingFields){
        OneAccessTokenInfo tokenInfo = null;
        try {
            SignedJWT signedJWT = SignedJWT.parse(token);
            JWSVerifier verifier = new RSASSAVerifier(publicKey);
            // A bad signature returns null without a log line, unlike the time and issuer failures
            // below.
            if (!signedJWT.verify(verifier)) {
                return null;
            }
            JWTClaimsSet jwtClaimsSet = signedJWT.getJWTClaimsSet();
            if (!isWithinValidityPeriod(jwtClaimsSet)) {
                log.error("the token is expired or not yet valid.");
                return null;
            }
            // A token with no iss claim is rejected, and the match is exact, including case and
            // any trailing slash.
            if (jwtClaimsSet.getIssuer() != null && jwtClaimsSet.getIssuer().equals(oneAccessIssuerUri)){
                tokenInfo = JWTUtil.claimsToTokenInfo(jwtClaimsSet, customMappingFields);
            }else{
                log.error("the iss claim is not valid.");
                return null;
            }
        } catch (Exception e) {
            log.error("verify jwt signature error :" + e.getMessage());
        }
        return tokenInfo;
    }

    /**
     * A missing exp or nbf counts as valid, and each bound is widened by the library's default
     * clock skew, so with a skew of s seconds an exp up to s seconds in the past still passes.
     */
    private static boolean isWithinValidityPeriod(JWTClaimsSet claims) {
        Date now = new Date();
        long skew = DefaultJWTClaimsVerifier.DEFAULT_MAX_CLOCK_SKEW_SECONDS;
        Date exp = claims.getExpirationTime();
        if (exp != null && !DateUtils.isAfter(exp, now, skew)) {
            return false;
        }
        Date nbf = claims.getNotBeforeTime();
        return nbf == null || DateUtils.isBefore(nbf, now, skew);
    }

}
