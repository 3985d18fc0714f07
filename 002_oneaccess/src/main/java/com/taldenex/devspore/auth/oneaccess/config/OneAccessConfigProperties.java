/*
 * Binds the settings under the devspore.auth.oneaccess prefix into one mutable bean: a nested Jwt
 * group, a flag for skipping SSL checks, a string of path patterns that need authentication, and a
 * map of custom mapping fields. The configurer reads authPatterns from this bean when it builds
 * the authentication filter.
 */
package com.taldenex.devspore.auth.oneaccess.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "devspore.auth.oneaccess")
public class OneAccessConfigProperties {

    /**
     * Final and created eagerly with only a getter, so the binder fills the nested Jwt fields
     * through their setters instead of replacing the object.
     */
    private final Jwt jwt = new Jwt();

    private boolean ignoreSSL;

    /**
     * Parsed by DevSporeAuthOneAccessConfigurerUtils.parsePathPatterns into the matcher that
     * decides which requests the filter authenticates.
     */
    private String authPatterns;

    /**
     * custom mapping fields
     */
    private Map<String, String> customMappingFields = new HashMap<>();

    public Map<String, String> getCustomMappingFields() {
        return customMappingFields;
    }

    public void setCustomMappingFields(Map<String, String> customMappingFields) {
        this.customMappingFields = customMappingFields;
    }

    public Jwt getJwt() {
        return jwt;
    }

    public String getAuthPatterns() {
        return authPatterns;
    }

    public void setAuthPatterns(String authPatterns) {
        this.authPatterns = authPatterns;
    }

    public boolean isIgnoreSSL() {
        return ignoreSSL;
    }

    public void setIgnoreSSL(boolean ignoreSSL) {
        this.ignoreSSL = ignoreSSL;
    }

    public static class Jwt {

        private String jwkSetUri;

        /**
         * Used when no algorithm is configured.
         */
        private String jwsAlgorithm = "RS256";

        private String issuerUri;

        public String getJwkSetUri() {
            return jwkSetUri;
        }

        public void setJwkSetUri(String jwkSetUri) {
            this.jwkSetUri = jwkSetUri;
        }

        public String getJwsAlgorithm() {
            return jwsAlgorithm;
        }

        public void setJwsAlgorithm(String jwsAlgorithm) {
            this.jwsAlgorithm = jwsAlgorithm;
        }

        public String getIssuerUri() {
            return issuerUri;
        }

        public void setIssuerUri(String issuerUri) {
            this.issuerUri = issuerUri;
        }

    }

}
