/*
 * Mutable bean for a token's user and registered claims. It has a no-argument constructor and a
 * getter and setter for each field, so a JSON mapper can write and read it. Every field starts as
 * null and is never checked here. The times are kept as strings, so nothing here parses, compares
 * or validates them; whoever reads them back must parse them.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import java.util.List;

/**
 * What a verified OneAccess token says: its user and its registered claims, times as ISO-8601 UTC
 * text. The filter stores it in OneAccessTokenStore as JSON.
 */
public class OneAccessTokenInfo {

    private User user;

    /**
     * The iat claim as text; issuedAt, expiresAt and notBefore are never checked against each
     * other.
     */
    private String issuedAt;

    /**
     * The exp claim as text.
     */
    private String expiresAt;

    /**
     * The sub claim.
     */
    private String subject;

    /**
     * The jti claim.
     */
    private String jwtId;

    /**
     * The aud claim, a list because a token may name several audiences.
     */
    private List<String> audience;

    /**
     * The iss claim.
     */
    private String issuer;

    /**
     * The nbf claim as text.
     */
    private String notBefore;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(String issuedAt) {
        this.issuedAt = issuedAt;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getJwtId() {
        return jwtId;
    }

    public void setJwtId(String jwtId) {
        this.jwtId = jwtId;
    }

    public List<String> getAudience() {
        return audience;
    }

    public void setAudience(List<String> audience) {
        this.audience = audience;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    /**
     * The user that the token was issued for.
     */
    public static class User {

        /**
         * The example app reads id and userName back through OneAccessTokenStore for the current
         * request.
         */
        private String id;

        private String name;

        /**
         * When custom-mapping-fields.userName is set, the config test expects this value from the
         * named claim instead of the claim called userName.
         */
        private String userName;

        private String mobile;

        private String email;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
