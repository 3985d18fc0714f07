/*
 * Converts JWT claims into a OneAccessTokenInfo. buildUser fills the user fields from claims whose
 * names a caller can remap, and the standard claims are copied over with their times written as
 * UTC text.
 */
package com.taldenex.devspore.auth.oneaccess.util;

import com.taldenex.devspore.auth.oneaccess.authentication.OneAccessTokenInfo;
import com.nimbusds.jwt.JWTClaimsSet;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * jwt util.
 *
 */
public class JWTUtil {

    /**
     * Formats an instant with millisecond precision and a literal Z suffix; the suffix fits
     * because every caller below converts the instant to UTC first.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.CHINA);

    /**
     * Converting claims to OneAccessTokenInfo.
     * 
     * @param claimsSet jwt claims set
     * @param customMappingFields custom mapping fields
     * @return OneAccessTokenInfo
     */
    public static OneAccessTokenInfo claimsToTokenInfo(JWTClaimsSet claimsSet, Map<String, String> customMappingFields) {
        OneAccessTokenInfo tokenInfo = new OneAccessTokenInfo();
        OneAccessTokenInfo.User user = buildUser(claimsSet, customMappingFields);
        tokenInfo.setUser(user);

        // The issue, expiration and not-before times are all dereferenced, so a token missing any
        // of them throws NullPointerException.
        tokenInfo.setIssuedAt(claimsSet.getIssueTime().toInstant().atZone(ZoneOffset.UTC).format(FORMATTER));
        tokenInfo.setExpiresAt(claimsSet.getExpirationTime().toInstant().atZone(ZoneOffset.UTC).format(FORMATTER));
        tokenInfo.setSubject(claimsSet.getSubject());
        tokenInfo.setJwtId(claimsSet.getJWTID());
        tokenInfo.setAudience(claimsSet.getAudience());
        tokenInfo.setIssuer(claimsSet.getIssuer());
        tokenInfo.setNotBefore(claimsSet.getNotBeforeTime().toInstant().atZone(ZoneOffset.UTC).format(FORMATTER));
        return tokenInfo;
    }

    private static OneAccessTokenInfo.User buildUser(JWTClaimsSet claimsSet, Map<String, String> customMappingFields) {
        OneAccessTokenInfo.User user = new OneAccessTokenInfo.User();
        // With no mapping, each field reads the claim of the same name, and String.valueOf turns a
        // missing claim into the text "null" instead of a null field.
        if ((customMappingFields == null) || customMappingFields.isEmpty()) {
            user.setId(String.valueOf(claimsSet.getClaim("id")));
            user.setName(String.valueOf(claimsSet.getClaim("name")));
            user.setUserName(String.valueOf(claimsSet.getClaim("userName")));
            user.setMobile(String.valueOf(claimsSet.getClaim("mobile")));
            user.setEmail(String.valueOf(claimsSet.getClaim("email")));
        } else {
            // The map goes from field name to claim name, and unmapped fields keep their own name:
            // {"userName": "preferred_username"} reads userName from preferred_username and the
            // other four fields from id, name, mobile and email.
            user.setId(String.valueOf(claimsSet.getClaim(customMappingFields.getOrDefault("id", "id"))));
            user.setName(String.valueOf(claimsSet.getClaim(customMappingFields.getOrDefault("name", "name"))));
            user.setUserName(String.valueOf(claimsSet.getClaim(customMappingFields.getOrDefault("userName", "userName"))));
            user.setMobile(String.valueOf(claimsSet.getClaim(customMappingFields.getOrDefault("mobile", "mobile"))));
            user.setEmail(String.valueOf(claimsSet.getClaim(customMappingFields.getOrDefault("email", "email"))));
        }
        return user;
    }
}
